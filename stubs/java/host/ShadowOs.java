package host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStatVfs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Host stand-in, not part of the app: a Robolectric shadow of android.system.Os for the calls
 * that the editor makes (lseek, read, statvfs, fstatvfs). On a device libcore does this work;
 * Robolectric's own shadow only records the lseek offset, reads nothing and gives no statvfs or
 * fstatvfs. Here each call works on the real descriptor or path of this machine. Registered in
 * robolectric.properties.
 */
@Implements(Os.class)
public class ShadowOs {

    // A channel over the descriptor: its position is the descriptor's own file position.
    private static FileChannel channel(FileDescriptor fd) {
        return new FileInputStream(fd).getChannel();
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        try {
            FileChannel channel = channel(fd);
            long base = 0;
            if (whence == OsConstants.SEEK_CUR) {
                base = channel.position();
            } else if (whence == OsConstants.SEEK_END) {
                base = channel.size();
            }
            if (base + offset < 0) {
                throw new ErrnoException("lseek", OsConstants.EINVAL);
            }
            channel.position(base + offset);
            return channel.position();
        } catch (IOException e) {
            throw new ErrnoException("lseek", OsConstants.EBADF);
        }
    }

    @Implementation
    protected static int read(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        try {
            int n = channel(fd).read(ByteBuffer.wrap(bytes, byteOffset, byteCount));
            return Math.max(n, 0); // read(2) gives 0 at the end of the file
        } catch (IOException e) {
            throw new ErrnoException("read", OsConstants.EIO);
        }
    }

    @Implementation
    protected static StructStatVfs statvfs(String path) throws ErrnoException {
        try {
            Path p = Paths.get(path);
            FileStore store = Files.getFileStore(p);
            long blockSize = store.getBlockSize();
            long fsid = ((Number) Files.getAttribute(p, "unix:dev")).longValue();
            // File counts and flags are always 0 here, unlike on a device, where statvfs reports
            // the file system's own.
            return new StructStatVfs(blockSize, blockSize, store.getTotalSpace() / blockSize,
                    store.getUnallocatedSpace() / blockSize, store.getUsableSpace() / blockSize,
                    0, 0, 0, fsid, 0, 255);
        } catch (IOException | UnsupportedOperationException e) {
            // Every failure gives ENOENT here, while the real call reports the errno the system
            // returned.
            throw new ErrnoException("statvfs", OsConstants.ENOENT);
        }
    }

    @Implementation
    protected static StructStatVfs fstatvfs(FileDescriptor fd) throws ErrnoException {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            // On Linux /proc/self/fd/N links to the file that descriptor N is open on.
            Path file = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd)));
            return statvfs(file.toString());
        } catch (ReflectiveOperationException | IOException e) {
            throw new ErrnoException("fstatvfs", OsConstants.EBADF);
        }
    }
}
