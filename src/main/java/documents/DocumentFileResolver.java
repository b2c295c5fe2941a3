package documents;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Сведения о файле по его Uri: тип content:// и доступность для чтения.
 */
public class DocumentFileResolver {
    public final Context context;
    public final Uri uri;

    public DocumentFileResolver(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * Each call makes a new resolver that keeps the context and uri as given; a null uri makes
     * isDocument return false.
     */
    public static DocumentFileResolver forUri(Context context, Uri uri) {
        return new DocumentFileResolver(context, uri);
    }

    public static DocumentFileResolver fromUri(Context context, Uri uri) {
        return forUri(context, uri);
    }

    // Файл типа content://, читаемый через дескриптор поставщика
    public boolean isDocument() {
        return uri != null && "content".equals(uri.getScheme());
    }

    // Поставщик открывает файл для чтения
    public boolean canRead() {
        // Any failure to open, including a missing permission, counts as unreadable. The
        // descriptor is closed at once because it only proves that the open works.
        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            return parcelFileDescriptor != null;
        } catch (Exception e) {
            return false;
        }
    }
}
