/*
 * Static helpers for the editor: finding a USB mount in the mount table, turning file and content
 * URIs into file paths, reading the first bytes of a file, querying storage volumes through hidden
 * StorageVolume methods by reflection, and styling and line-numbering EditorTextView.
 * readFileBytes falls back to resolveFilePath, which uses queryColumn and findVolumePath.
 * findUsbMountPath relies on classifyVolume. The class keeps no state of its own, but
 * resolveFilePath reads the static MainActivity.internalFsid.
 */
package editor;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;
import ru.wallst.igorsoft.simpleeditorlight.R;
import widgets.EditorTextView;

/**
 * Утилиты: файловая система, URI/столбцы, байты, вьюшки, клавиатура, рефлексия.
 */
public class EditorUtils {
    /**
     * Поиск корня смонтированного USB-тома (или его имени).
     * <p>
     * Алгоритм:
     * - Сначала читаем <code>/proc/mounts</code> через {@link BufferedReader};
     * - Если не удалось, пытаемся через <code>{@link Process} mount</code>;
     * - Фильтруем строки, исключаем {@code asec}, требуем {@code block} + {@code vfat|sdfat|ntfs|exfat|fat32} + <code>rw</code>;
     * - Из устройств <code>{@code /dev/block/vold/...}</code>, классифицированных как USB (не SD), берём путь <code>{@code /mnt/...}</code>;
     * - При <code>asPath=false</code> возвращаем только имя каталога.
     *
     * @param asPath {@code true} — вернуть полный путь, {@code false} — имя каталога
     * @return путь/имя USB или пустая строка
     */
    public static String findUsbMountPath(boolean asPath) {
        // Stays null if neither source can be opened, and the method then returns an empty string.
        BufferedReader bufferedReader = null;

        // 1) Первая попытка
        File fMounts = new File("/proc/mounts");
        // A failure to open /proc/mounts is only logged; control then passes to the mount command.
        try {
            FileInputStream fis = new FileInputStream(fMounts);
            InputStreamReader ir = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(ir);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        //  Вторая попытка (если неудачно)
        if (bufferedReader == null) {
            try {
                // Error output is merged into standard output, so any error lines go through the
                // same line filter as mount entries.
                ProcessBuilder pb = new ProcessBuilder().command("mount").redirectErrorStream(true);
                Process pm = pb.start();
                // Blocks until the mount command exits, then reads its output.
                pm.waitFor();

                InputStream is = pm.getInputStream();
                InputStreamReader ir = new InputStreamReader(is);
                bufferedReader = new BufferedReader(ir);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Empty unless a matching volume is found; it is also the result when reading or parsing
        // fails.
        String result = "";

        //  Чистка mounts
        if (bufferedReader != null) {
            String s;
            ArrayList<String> ar = new ArrayList<>();
            try {
                while ((s = bufferedReader.readLine()) != null) {
                    // A line is kept only if it starts with /dev/block, has no asec in any case,
                    // and matches block, then one of the listed file system names, then rw, in
                    // that order and ignoring case. The /dev/block prefix alone satisfies the
                    // block part, e.g. /dev/block/vold/public:8,1 /mnt/media_rw/ABCD vfat rw
                    // passes.
                    if ((!s.toLowerCase(Locale.US).contains("asec")) &&
                            s.matches("(?i).*block.*(vfat|sdfat|ntfs|exfat|fat32).*rw.*") &&
                            s.toLowerCase(Locale.US).startsWith("/dev/block")) {
                        ar.add(s);
                    }
                }
                bufferedReader.close();

                //  Итерация по отобранным томам
                for (String sar : ar) {
                    // Fields are split on single spaces: field 0 is the device and field 1 is the
                    // mount point.
                    String[] arMount = sar.split(" ");
                    if (arMount.length > 1) {
                        // The first kept entry wins if its device is under /dev/block/vold, its
                        // first number classifies as USB (below 179) and its mount point starts
                        // with /mnt; later entries are not examined.
                        if (arMount[0].toLowerCase(Locale.US).startsWith("/dev/block/vold") &&
                                EditorUtils.classifyVolume(arMount[0]).equals("USB") &&
                                arMount[1].toLowerCase(Locale.US).startsWith("/mnt")) {
                            // With asPath false only the last path segment is returned, e.g.
                            // /mnt/media_rw/ABCD gives ABCD.
                            result = asPath ? arMount[1] : new File(arMount[1]).getName();
                            break;
                        }
                    }
                }
            } catch (Throwable ex) {
                // Read or parse errors, including a NumberFormatException from classifyVolume, are
                // logged and leave result unchanged.
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Чтение одной колонки из {@link Cursor} по {@link Uri}.
     *
     * @param context    контекст
     * @param uri        URI записи
     * @param columnName имя колонки (например, <code>{@code _data}</code> или <code>{@code _display_name}</code>)
     * @return значение или {@code null}
     */
    public static String queryColumn(Context context, Uri uri, String columnName) {
        // Null when the provider returns no cursor, the cursor has no rows or the value is null.
        // It is also null when the query or the column lookup throws IllegalArgumentException or
        // SecurityException.
        String columnValue = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{columnName}, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row is read; any further rows are ignored.
                    if (cursor.moveToFirst()) {
                        columnValue = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
                    }
                } finally {
                    // The finally clause closes the cursor even when getColumnIndexOrThrow throws
                    // for a missing column.
                    cursor.close();
                }
            }
        } catch (IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        }
        return columnValue;
    }

    /**
     * Чтение первых {@code numBytes} байт из файла по {@link Uri}
     * Сначала быстрый путь через {@link ContentResolver}; при исключении — fallback через {@link File}.
     *
     * @param uri      источник
     * @param context  контекст
     * @param numBytes сколько байт прочитать
     * @return массив байт или {@code null}
     */
    public static byte[] readFileBytes(Uri uri, Context context, int numBytes) {
        // Stays null on failure and when the stream is already at its end.
        byte[] byteArray = null;
        // A non-empty message is shown as a long toast at the end. It is set only when the content
        // stream throws and the path fallback does not succeed.
        String errorString = "";
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is != null) {
                BufferedInputStream bfInputStream = new BufferedInputStream(is);
                byteArray = new byte[numBytes];
                // A single read call may return fewer than numBytes bytes. The array still has
                // length numBytes, the unfilled tail stays zero, and the count read is not
                // returned.
                int bytesRead = bfInputStream.read(byteArray, 0, numBytes);
                bfInputStream.close();
                // read returns -1 only at end of stream, so an empty source gives null rather than
                // an all-zero array.
                if (bytesRead == -1) byteArray = null;
            } else {
                errorString = "";
            }
        } catch (IOException | SecurityException ex) {
            // Only IOException and SecurityException lead to the path fallback. A null stream
            // takes the else branch and yields null with no toast.
            byteArray = null;
            errorString = context.getString(R.string.msgInfoErrorOpenFile);
            // Через путь
            String sFilePath = resolveFilePath(context, uri);
            if ((sFilePath != null) && (new File(sFilePath).exists())) {
                File tempFile = new File(sFilePath);
                try (InputStream is = new FileInputStream(tempFile)) {
                    BufferedInputStream bfInputStream = new BufferedInputStream(is);
                    byteArray = new byte[numBytes];
                    int bytesRead = bfInputStream.read(byteArray, 0, numBytes);
                    bfInputStream.close();
                    if (bytesRead == -1) byteArray = null;
                    // Файл прочитан через путь — сообщение об ошибке не показываем
                    errorString = "";
                } catch (Throwable e) {
                    // Any failure here keeps the error message set, so the toast still appears.
                    byteArray = null;
                    e.printStackTrace();
                }
            }
        }

        if (!errorString.isEmpty()) Toast.makeText(context, errorString, Toast.LENGTH_LONG).show();

        return byteArray;
    }

    /**
     * Поиск или восстановление реального пути по {@link Uri}.
     */
    @SuppressLint("SdCardPath")
    public static String resolveFilePath(Context context, Uri uri) {
        // Null unless one of the strategies below produces a path. Only some of them check that
        // the file exists.
        String filePath = null;
        String uriScheme = uri.getScheme();

        // A URI with no scheme, or with a scheme other than file or content, returns null.
        if (uriScheme != null) {
            //  File
            if (uriScheme.equals("file")) {
                String path = uri.getPath();
                if (path != null) {
                    try {
                        File file = new File(path);
                        // getCanonicalPath resolves relative parts and symbolic links but does not
                        // require the file to exist.
                        filePath = file.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (uriScheme.equals("content")) {
                // Работаем через пути
                filePath = EditorUtils.queryColumn(context, uri, MediaStore.Files.FileColumns.DATA);

                if ((filePath == null) && (DocumentsContract.isDocumentUri(context, uri))) {
                    String authority = uri.getAuthority();

                    // Only documents from the Downloads provider are handled further. Other
                    // document URIs with no _data value end with null.
                    if ((authority != null) && ("com.android.providers.downloads.documents".equals(authority))) {
                        String documentId = DocumentsContract.getDocumentId(uri);
                        // A document id of the form raw: followed by a path carries the absolute
                        // path directly, e.g. raw:/x/a.txt gives /x/a.txt, which is kept only if
                        // that file exists.
                        if ((documentId.startsWith("raw:"))) {
                            filePath = documentId.replaceFirst("raw:", "");
                            if (!new File(filePath).exists()) filePath = null;
                        } else {
                            //  Для старых версий: "content://downloads/public_downloads", затем "content://downloads/my_downloads"
                            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {
                                try {
                                    // A non-numeric id throws NumberFormatException. It is logged
                                    // and leaves filePath null for the display-name attempt below.
                                    long downloadId = Long.parseLong(documentId);
                                    Uri downloadUri = ContentUris.withAppendedId(
                                            Uri.parse("content://downloads/public_downloads"),
                                            downloadId
                                    );
                                    filePath = EditorUtils.queryColumn(context, downloadUri, MediaStore.Files.FileColumns.DATA);

                                    if (filePath == null) {
                                        downloadUri = ContentUris.withAppendedId(
                                                Uri.parse("content://downloads/my_downloads"),
                                                downloadId
                                        );
                                        filePath = EditorUtils.queryColumn(context, downloadUri, MediaStore.Files.FileColumns.DATA);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                // Через _display_name в каталоге Download
                                if (filePath == null) {
                                    String fileName = EditorUtils.queryColumn(context, uri, "_display_name");
                                    if (fileName != null) {
                                        // The display name is joined to the Download folder at the
                                        // root of external storage and kept only if that file
                                        // exists.
                                        filePath = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
                                        if (!new File(filePath).exists()) filePath = null;
                                    }
                                }
                            } else if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.P)) {
                                // Android 9: через _display_name в каталоге Download
                                String fileName = EditorUtils.queryColumn(context, uri, "_display_name");
                                if (fileName != null) {
                                    filePath = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
                                    if (!new File(filePath).exists()) filePath = null;
                                }
                            } else {
                                // Через fstatvfs(): том определяется по f_fsid, путь Download — по тому и _display_name.
                                if (MainActivity.internalFsid != -1L) {
                                    try {
                                        // The descriptor is opened only to read the file system id
                                        // of the file's volume, and is closed in the finally
                                        // before any further query.
                                        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                                        if (parcelFileDescriptor != null) {
                                            StructStatVfs structStatVfs;
                                            try {
                                                structStatVfs = Os.fstatvfs(parcelFileDescriptor.getFileDescriptor());
                                            } finally {
                                                parcelFileDescriptor.close();
                                            }
                                            String fileName = EditorUtils.queryColumn(context, uri, "_display_name");
                                            if (fileName != null) {
                                                String pathUuid = null;
                                                // A file system id equal to internalFsid puts the
                                                // file on the primary volume, whose path comes from
                                                // findVolumePath with flag 0.
                                                if (structStatVfs.f_fsid == MainActivity.internalFsid) {
                                                    pathUuid = EditorUtils.findVolumePath("primary", 0, context);
                                                } else {
                                                    StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                                                    if (storageManager != null) {
                                                        boolean isFound = false;
                                                        List<StorageVolume> listVolumes = storageManager.getStorageVolumes();
                                                        // Removable volumes are searched only when more than
                                                        // one volume is listed; with a single volume
                                                        // pathUuid stays null.
                                                        if (listVolumes.size() > 1) {
                                                            @SuppressLint("PrivateApi")
                                                            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                                                            Method getPath = null;
                                                            // This branch runs only above Android 9. Android 10
                                                            // uses getPath, which returns a String; later
                                                            // versions use getDirectory, which returns a File.
                                                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                                                getPath = storageVolumeClazz.getMethod("getPath");
                                                            } else {
                                                                getPath = storageVolumeClazz.getMethod("getDirectory");
                                                            }

                                                            Method getId = storageVolumeClazz.getMethod("getId");

                                                            for (StorageVolume storageVolume : listVolumes) {
                                                                if (storageVolume.isRemovable()) {
                                                                    String path = null;
                                                                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                                                        path = (String) getPath.invoke(storageVolume);
                                                                    } else {
                                                                        Object objFile = getPath.invoke(storageVolume);
                                                                        if (objFile != null) {
                                                                            File fPathUuid = (File) objFile;
                                                                            path = fPathUuid.getPath();
                                                                        }
                                                                    }

                                                                    String idUuid = (String) getId.invoke(storageVolume);
                                                                    if ((path != null) && (idUuid != null)) {
                                                                        // The volume id is split on a colon into two parts,
                                                                        // and the second part must hold two comma-separated
                                                                        // numbers, e.g. public:179,1 gives 179 and 1.
                                                                        String[] parts = idUuid.split(":");
                                                                        if (parts.length == 2) {
                                                                            String[] part2 = parts[1].split(",");
                                                                            if (part2.length == 2) {
                                                                                // The first removable volume whose first number is
                                                                                // at least 179 supplies pathUuid and ends the
                                                                                // search, e.g. public:179,1 qualifies but public:8,1
                                                                                // does not. A non-numeric value throws, and the
                                                                                // outer catch leaves filePath null.
                                                                                if (Integer.parseInt(part2[0]) >= 179) {// SD-карты
                                                                                    pathUuid = path;
                                                                                    isFound = true;
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            if (!isFound) pathUuid = null;
                                                        }
                                                    }
                                                }
                                                if (pathUuid != null) {
                                                    // The result is the volume path plus /Download/ plus
                                                    // the display name. Unlike the Android 9 branch,
                                                    // this path is not checked for existence.
                                                    filePath = pathUuid + "/Download/" + fileName;
                                                }
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return filePath;
    }

    /**
     * Поиск данных тома по ID или UUID.
     * <p>
     * Список томов берётся через рефлексию {@code StorageManager.getVolumeList()};
     * путь тома — через {@code getPath} (до Android Q включительно) или {@code getDirectory} (новее).
     *
     * @param id      идентификатор/UUID или путь
     * @param flagsId тип поиска (по id/пути/uuid/label/state)
     * @param context контекст
     * @return путь, UUID, метка или состояние тома, если найден
     */
    @SuppressLint("PrivateApi")
    public static String findVolumePath(String id, int flagsId, Context context) {
        // A null id returns null before the storage manager is fetched.
        if (id == null) return null;
        String pathVolume = null;
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
            try {
                @SuppressLint("PrivateApi")
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                // All five hidden StorageVolume methods must be present, compared in lower case;
                // above Android 10 getdirectory replaces getpath. If any is missing, the method
                // returns null without searching.
                boolean isMethodsOK = ((Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ? EditorUtils.hasAllMethods(storageVolumeClazz, new String[]{"getdirectory", "getuuid", "getstate", "getuserlabel", "isprimary"}) :
                        EditorUtils.hasAllMethods(storageVolumeClazz, new String[]{"getpath", "getuuid", "getstate", "getuserlabel", "isprimary"}));

                if (isMethodsOK) {
                    // getVolumeList is called by reflection, and its result is walked as an array
                    // through java.lang.reflect.Array.
                    Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                    Object objVolumes = getVolumeList.invoke(storageManager);

                    if (objVolumes != null) {
                        Method getPath = null;
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            getPath = storageVolumeClazz.getMethod("getPath");
                        } else {
                            getPath = storageVolumeClazz.getMethod("getDirectory");
                        }
                        Method getUuid = storageVolumeClazz.getMethod("getUuid");
                        Method getState = storageVolumeClazz.getMethod("getState");
                        Method getUserLabel = storageVolumeClazz.getMethod("getUserLabel");
                        Method isPrimary = storageVolumeClazz.getMethod("isPrimary");

                        int len = Array.getLength(objVolumes);

                        // Volumes are scanned in list order and the first match ends the scan
                        // through isBreak. With no match the result stays null.
                        for (int i = 0; i < len; i++) {
                            Object storageVolume = Array.get(objVolumes, i);
                            if (storageVolume != null) {
                                String uuid = (String) getUuid.invoke(storageVolume);
                                Boolean isPrimaryVolume = (Boolean) isPrimary.invoke(storageVolume);
                                String path = null;
                                boolean isBreak = false;

                                // Flags 0, 1 and 3 need the volume path; volumes whose path is
                                // null are skipped. Flags 4 and 5 use the label or state instead.
                                // Flag 2 and any other value match nothing.
                                if(flagsId < 4) {
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                                        path = (String) getPath.invoke(storageVolume);
                                    } else {
                                        Object objFile = getPath.invoke(storageVolume);
                                        if (objFile != null) {
                                            File fPathUuid = (File) objFile;
                                            path = fPathUuid.getPath();
                                        }
                                    }
                                    if(path != null) {
                                        switch (flagsId) {
                                            // Flag 0 maps a UUID to its volume path, ignoring
                                            // case. The id primary matches a volume with no UUID
                                            // that reports isPrimary true, e.g.
                                            // findVolumePath("primary", 0, context) gives that
                                            // volume's path.
                                            case 0: {
                                                if (uuid != null) {
                                                    if (uuid.equalsIgnoreCase(id)) {
                                                        pathVolume = path;
                                                        isBreak = true;
                                                    }
                                                } else {
                                                    if (id.equals("primary")) {
                                                        if ((isPrimaryVolume != null) && (isPrimaryVolume)) {
                                                            pathVolume = path;
                                                            isBreak = true;
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            // Flag 1 works the other way: id is a file path, and
                                            // the first volume whose path is a plain string prefix
                                            // of it yields its UUID, or primary for a primary
                                            // volume with no UUID.
                                            case 1: {
                                                if (id.indexOf(path) == 0) {
                                                    if (uuid != null) {
                                                        pathVolume = uuid;
                                                        isBreak = true;
                                                    } else {
                                                        if ((isPrimaryVolume != null) && (isPrimaryVolume)) {
                                                            pathVolume = "primary";
                                                            isBreak = true;
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            // Flag 3 returns the part of id after the first volume
                                            // path that prefixes it, e.g.
                                            // /storage/emulated/0/Download/a.txt under
                                            // /storage/emulated/0 gives /Download/a.txt.
                                            case 3: {
                                                if (id.indexOf(path) == 0) {
                                                    pathVolume = id.substring(path.length());
                                                    isBreak = true;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Flag 4 matches volumes the same way as flag 0 and returns
                                    // the user-visible label, which may itself be null.
                                    if (flagsId == 4) {
                                        String name = (String) getUserLabel.invoke(storageVolume);
                                        if (uuid != null) {
                                            if (uuid.equalsIgnoreCase(id)) {
                                                pathVolume = name;
                                                isBreak = true;
                                            }
                                        } else {
                                            if (id.equals("primary")) {
                                                if ((isPrimaryVolume != null) && (isPrimaryVolume)) {
                                                    pathVolume = name;
                                                    isBreak = true;
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        // Flag 5 returns the volume state. A primary volume with a
                                        // null state gives the text not found, while a UUID match
                                        // with a null state is skipped and the scan goes on. The
                                        // UUID comparison here is case-sensitive, unlike flags 0
                                        // and 4.
                                        if(flagsId == 5) {
                                            String state = (String) getState.invoke(storageVolume);
                                            if (uuid == null) {
                                                if (id.equals("primary")) {
                                                    if ((isPrimaryVolume != null) && (isPrimaryVolume)) {
                                                        pathVolume = (state == null) ? "not found" : state;
                                                        isBreak = true;
                                                    }
                                                }
                                            }
                                            else {
                                                if(uuid.equals(id)) {
                                                    if (state != null) {
                                                        pathVolume = state;
                                                        isBreak = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (isBreak) break;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any reflection or cast failure is shown as a long toast with the exception text,
                // and null is returned.
                Toast.makeText(context, "Exception: " + e.toString(), Toast.LENGTH_LONG).show();
            }
        }
        return pathVolume;
    }

    /**
     * Классифицирование тома по строке идентификатора.
     * <p>
     * Извлекаем цифры/разделители и читаем первое число:
     * <br>- число ≥ 179 → <code>SD</code>
     * <br>- иначе → <code>USB</code>
     *
     * @param id строка из <code>{@code /proc/mounts}</code> или подобной таблицы
     * @return {@code "SD"}, {@code "USB"} или пустая строка
     */
    public static String classifyVolume(String id) {
        // Only the characters 1 to 9, comma, colon and underscore are collected, in order. 0 is
        // not in the class, so :179,0 collects :179, only.
        Matcher matchFlags = Pattern.compile("[1-9,:_]").matcher(id);
        StringBuilder stringBuilder = new StringBuilder();
        while (matchFlags.find()) stringBuilder.append(matchFlags.group());
        if (stringBuilder.length() > 0) {
            // Splitting on the separators and taking the first non-empty piece reads the first
            // number. For example, /dev/block/vold/public:8,1 collects :8,1 and splits into an
            // empty piece, 8 and 1; 8 is below 179, so the result is USB.
            String[] sarFlags = Pattern.compile("\\s*([,:_])\\s*").split(stringBuilder.toString());
            for (String sarFlag : sarFlags) {
                if (!sarFlag.isEmpty()) {
                    // A digit run too long for an int throws NumberFormatException to the caller.
                    return (Integer.parseInt(sarFlag) >= 179) ? "SD" : "USB";
                }
            }
        }
        // An id with none of the collected characters, or only separators, gives an empty string,
        // which findUsbMountPath does not treat as USB.
        return "";
    }

    /**
     * Скрытие soft-keyboard у текущего фокуса.
     *
     * @param editText поле ввода (ставим {@code inputType=none})
     * @param context  контекст для доступа к {@link InputMethodManager}
     */
    public static void hideKeyboard(AppCompatEditText editText, Context context) {
        // The field keeps the null input type after this call; nothing here restores it.
        editText.setInputType(InputType.TYPE_NULL);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Проверка присутствия ВСЕХ указанных методов у класса (сравнение в нижнем регистре).
     */
    public static boolean hasAllMethods(Class<?> clazz, String[] methods) {
        // Counts every public method, inherited ones included, whose lower-cased name is in the
        // list, and requires the count to equal the list length. Names in methods must be lower
        // case. Each overload counts separately, so one listed name with two public overloads adds
        // 2.
        int c = 0;
        for (Method method : clazz.getMethods()) {
            String name = method.getName().toLowerCase();
            if (Arrays.asList(methods).contains(name)) {
                c++;
            }
        }
        return c == methods.length;
    }

    /**
     * Установка стилей для {@link EditorTextView}: шрифт, размер и спейсеры.
     */
    public static void applyTextStyle(EditorTextView editTextView,
                                      String fontFamily, int fontStyle, int fontSize, int fontLineSpacing) {
        if (editTextView != null) {
            // fontStyle is a Typeface style constant, and setTextSize reads fontSize as scaled
            // pixels.
            editTextView.setTypeface(Typeface.create(fontFamily, fontStyle));
            editTextView.setTextSize(fontSize);
            // Letter spacing is always -0.1 em, slightly tightening the characters.
            editTextView.setLetterSpacing(-0.1F);
            // The line-spacing multiplier grows by 0.5 per step: 0 gives 1.0, 1 gives 1.5 and 2
            // gives 2.0, with no extra spacing added.
            editTextView.setLineSpacing(0, (float) (1.0 + 0.5 * fontLineSpacing));
        }
    }

    /**
     * Обновление числа строк в нумерационной колонке с учётом ширины числа строк
     */
    public static void updateLineNumbers(EditorTextView editTextView, int nCountLine) {
        // The view holds a column of line numbers, each ending in a newline. The width of the last
        // number is compared with the digit count of nCountLine, and on a mismatch the column is
        // reset to a single 1 padded with spaces to the new width.
        if (editTextView != null) {
            StringBuilder theNewCount = new StringBuilder();
            StringBuilder theCountLast = new StringBuilder();

            theNewCount.append(nCountLine);

            if (editTextView.getText() != null) {
                int nLenStr = editTextView.getText().toString().length();
                int lastLineStart = 0;
                // For text 1\n2\n3\n (length 6), the search for a newline from index 4 finds index
                // 3, so the last number is the text from index 4 to 5, which is 3. Text of length
                // 2 or less, or with no earlier newline, counts as width 1.
                if ((nLenStr > 2) && (lastLineStart = (editTextView.getText().toString().lastIndexOf("\n", nLenStr - 2))) > -1) {
                    theCountLast.append(editTextView.getText().toString().substring(lastLineStart + 1, nLenStr - 1));
                } else theCountLast.append("1");

                // Only widths are compared, not values. With nCountLine 10 the width 2 differs
                // from the width of 3, so the text becomes a space followed by 1 and a newline;
                // nothing is written when the widths match.
                if (theCountLast.length() != theNewCount.length()) {
                    theCountLast = new StringBuilder();
                    for (int k = 1; k < theNewCount.length(); k++) theCountLast.append(" ");
                    editTextView.setText(theCountLast.toString().concat("1\n"));
                }
            }
        }
    }

}
