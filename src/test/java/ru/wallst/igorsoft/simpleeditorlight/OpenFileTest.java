/*
 * Opens files in MainActivity from file and content URIs and checks what the editor shows. A small
 * file loads whole and editable, while a file of about 250 KB is shown read-only in pages of PAGE
 * characters, and the page window moves on scrolling and on search. Each test builds the activity
 * through Editors.start, which resets the static mode fields first. FileProvider and its revoked
 * subclass answer content URIs. The file they serve is a static field, so each test that registers
 * a provider sets it first. A failed open must leave the editor empty and show the error toast.
 */
package ru.wallst.igorsoft.simpleeditorlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import app.editor.EditorView;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    /**
     * Characters per page the editor is expected to hold. The big file is pure ASCII, so here
     * characters and bytes count the same and the same constant serves for file offsets.
     */
    static final int PAGE = 81920;

    /**
     * A fresh directory for each test, deleted afterwards, so newFile never meets a name left by
     * another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written by makeBigFile before every test, even those that never open it; bigText keeps the
     * same content for comparing pages.
     */
    File bigFile;
    String bigText;

    /** Serves the big file as content://files/big.txt, through a descriptor and a display name. */
    public static class FileProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. Tests assign it before
         * setupContentProvider, and it keeps its value into later tests.
         */
        static File served;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the same file whatever the URI, so any path under the registered authority
            // opens it.
            return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row holding only the display name, whatever projection is asked. In the
            // downloads test the expected file name can only come from this row, since that URI
            // ends in 42.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{served.getName()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A content provider whose read permission has been taken back. */
    public static class RevokedProvider extends FileProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Any open fails with SecurityException. Query is inherited and still answers, so only
            // reading the content fails.
            throw new SecurityException("Permission Denial");
        }
    }

    @Before
    public void makeBigFile() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each line is 12 characters, so the loop stops after 20834 lines at 250008 characters.
        // The 18-character needle line brings the total to 250026, a little over three pages, and
        // the only "needle" is in the last page.
        for (int i = 0; text.length() < 250000; i++) {
            text.append(String.format(Locale.US, "line %06d\n", i));
        }
        text.append("needle at the end\n");
        bigText = text.toString();
        bigFile = folder.newFile("big.txt");
        Files.write(bigFile.toPath(), bigText.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void smallFileOpensEditableWithItsNameAsTitle() throws Exception {
        File file = folder.newFile("notes.txt");
        Files.write(file.toPath(), "first\nsecond\n".getBytes(StandardCharsets.UTF_8));

        MainActivity activity = Editors.start(Uri.fromFile(file));

        assertEquals("first\nsecond\n", activity.editText.getText().toString());
        assertEquals("notes.txt", activity.getTitleBar().getTitle().toString());
        assertFalse(activity.editText.readOnlyOneFile);
        // Opening a small file leaves it editable, unlike the big-file case below.
        assertTrue(activity.editText.openingFile);
        assertTrue(activity.editText.getPosText().isEmpty()); // setting the text was no edit
    }

    @Test
    public void bigFilePagesThroughPath() {
        MainActivity activity = Editors.start(Uri.fromFile(bigFile));
        checkPaging(activity);
    }

    @Test
    public void bigFilePagesThroughDescriptor() {
        FileProvider.served = bigFile;
        // The authority "files" matches the URI below. served must be set first, because query and
        // openFile read it.
        Robolectric.setupContentProvider(FileProvider.class, "files");

        MainActivity activity = Editors.start(Uri.parse("content://files/big.txt"));

        assertEquals("big.txt", activity.getTitleBar().getTitle().toString());
        checkPaging(activity);
    }

    private void checkPaging(MainActivity activity) {
        EditorView editor = activity.editText;
        // A big file opens read-only with no key listener, and getEndFile gives the whole file's
        // length rather than the page's.
        assertTrue(editor.readOnlyOneFile);
        assertTrue(editor.bigFile);
        assertNull(editor.getKeyListener());
        assertEquals(bigText.length(), editor.getEndFile());
        assertEquals(bigText.substring(0, PAGE), editor.getText().toString());

        // reaching the bottom loads the next page, one screen back from the old end
        activity.scrollView.scrollTo(0, editor.getHeight());
        // The overlap in characters comes from the static lines-per-screen count and the font
        // size. For example, 20 lines at font size 30 give 20*900/30 = 600, so the next page
        // starts at 81320 and ends at 163240.
        long back = MainActivity.linesPerScreen * 30 * 30 / editor.getFontSize();
        int begin = (int) (PAGE - back);
        assertEquals(begin, editor.getStartIndexFile());
        assertEquals(begin + PAGE, editor.getEndIndexFile());
        assertEquals(bigText.substring(begin, begin + PAGE), editor.getText().toString());

        // the previous page ends one screen after the old start: here the file's start
        activity.scrollView.loadPreviousPage();
        assertEquals(0, editor.getStartIndexFile());
        assertEquals(bigText.substring(0, PAGE), editor.getText().toString());
    }

    @Test
    public void bigFileSearchShowsTheBlockOfTheMatch() throws Exception {
        MainActivity activity = Editors.start(Uri.fromFile(bigFile));
        EditorView editor = activity.editText;
        TextView label = activity.findViewById(R.id.labelOpenFile);

        search(activity, "needle");
        // The search runs off the main thread, and the test treats the labelOpenFile view leaving
        // the screen as its end.
        Editors.waitUntil(() -> label.getVisibility() != View.VISIBLE);

        String shown = editor.getText().toString();
        assertEquals("needle", shown.substring(editor.getSelectionStart(), editor.getSelectionEnd()));
        // The match is in the last block, which ends at the file's end: 250026 - 81920 = 168106.
        assertEquals(bigText.length() - PAGE, editor.getStartIndexFile());

        search(activity, "haystack");
        Editors.waitUntil(() -> label.getVisibility() != View.VISIBLE);
        // A word absent from the whole file gives only the no-matches toast.
        assertEquals(activity.getString(R.string.msgInfoNoMatches), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bigFileSearchFindsAMultibyteMatchAcrossTheBlockBoundary() throws Exception {
        // two-byte letters, with the match at bytes 81910..81922 of 101922
        String text = "ж".repeat(40955) + "привет" + "ж".repeat(10000);
        File file = folder.newFile("cyrillic.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Editors.start(Uri.fromFile(file));
        EditorView editor = activity.editText;
        TextView label = activity.findViewById(R.id.labelOpenFile);

        search(activity, "привет");
        Editors.waitUntil(() -> label.getVisibility() != View.VISIBLE);
        // 101922 - 81920 = 20002. The last block again ends at the file's end, and it covers bytes
        // 81910..81922 of the match, which straddles the first block's end at 81920.
        assertEquals(101922 - PAGE, editor.getStartIndexFile());
        assertEquals("привет", editor.getText().toString().substring(editor.getSelectionStart(), editor.getSelectionEnd()));

        // After EditingTest.searchOptions changes the options, a pattern with '.' in place of one
        // letter must select the same six letters.
        EditingTest.searchOptions(activity, false, true, false);
        search(activity, "при.ет");
        Editors.waitUntil(() -> label.getVisibility() != View.VISIBLE);
        assertEquals("привет", editor.getText().toString().substring(editor.getSelectionStart(), editor.getSelectionEnd()));
    }

    static void search(MainActivity activity, String text) {
        // The search bar is an action mode. The button opens it only when none is open, so
        // repeated calls reuse the same bar.
        if (activity.editText.actionMode == null) {
            activity.findViewById(R.id.buttonSearch).performClick();
        }
        View bar = activity.editText.actionMode.getCustomView();
        ((TextView) bar.findViewById(R.id.dialogSearchText)).setText(text);
        bar.findViewById(R.id.dialogSearchBtnStart).performClick();
    }

    @Test
    public void downloadsDocumentGetsItsPathOnThePrimaryVolume() throws Exception {
        File volume = Environment.getExternalStorageDirectory();
        File download = new File(volume, "Download");
        // mkdirs returns true only if it created the folder, so the Download folder must not exist
        // yet.
        assertTrue(download.mkdirs());
        // The file sits under the volume's Download folder, so the expected path is the volume
        // root, then Download, then the display name from query.
        FileProvider.served = new File(download, "dl-note.txt");
        Files.write(FileProvider.served.toPath(), "downloaded\n".getBytes(StandardCharsets.UTF_8));
        String authority = "com.android.providers.downloads.documents";
        Robolectric.setupContentProvider(FileProvider.class, authority);
        // DocumentsContract.isDocumentUri asks the package manager for documents providers
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = authority;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        // The primary volume is rooted at the external storage directory with no filesystem UUID.
        // The expected file name is built on this root.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", volume, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setFsUuid(null).build());

        MainActivity activity = Editors.start(Uri.parse("content://" + authority + "/document/42"));

        assertEquals("downloaded\n", activity.editText.getText().toString());
        assertEquals(volume.getPath() + "/Download/dl-note.txt", activity.editText.getFILENAME());
    }

    @Test
    public void missingFileShowsTheErrorAndOpensNothing() {
        MainActivity activity = Editors.start(Uri.fromFile(new File(folder.getRoot(), "missing.txt")));

        assertEquals(activity.getString(R.string.msgInfoErrorOpenFile), ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.editText.getText().toString());
        // A failed open must not leave a file name behind.
        assertEquals("", activity.editText.getFILENAME());

        Robolectric.setupContentProvider(RevokedProvider.class, "revoked");
        // Cleared so that the toast from the first open cannot satisfy the next assertion.
        ShadowToast.reset();
        activity = Editors.start(Uri.parse("content://revoked/recent.txt"));
        assertEquals(activity.getString(R.string.msgInfoErrorOpenFile), ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.editText.getText().toString());
    }
}
