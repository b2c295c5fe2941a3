/*
 * Robolectric tests for the line-number column, the current-line underline, saving and restoring
 * the buffer across an activity restart, and two EditorUtils helpers. A restart is done by
 * pausing, stopping and destroying one activity, which runs its onPause save, and then starting
 * another without a Uri so that it restores. Files live in a temporary folder made for each test.
 */
package ru.wallst.igorsoft.simpleeditorlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Layout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.editor.EditorView;
import editor.EditorUtils;
import widgets.EditorTextView;

@RunWith(RobolectricTestRunner.class)
public class BufferAndLinesTest {

    /**
     * A fresh directory is made for each test and deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // --- line numbers and the current line

    @Test
    public void linesAreNumberedAtTheEditorsBaselines() throws Exception {
        MainActivity activity = Editors.start(null);
        activity.editText.setText("one\ntwo\nthree");

        EditorTextView numbers = Editors.numberLines(activity);

        Layout layout = activity.editText.getLayout();
        assertArrayEquals(new int[]{1, 2, 3}, numbers.arrNumLines);
        assertArrayEquals(new int[]{layout.getLineBaseline(0), layout.getLineBaseline(1), layout.getLineBaseline(2)}, numbers.arrBaseLine);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so that long lines wrap
    public void aWrappedLineGetsOneNumber() throws Exception {
        MainActivity activity = Editors.start(null);
        // 400 'x' form one logical line that wraps into several rows; only its first row gets
        // number 1, wrapped rows get 0 and "end" gets 2, e.g. [1, 0, 0, 2].
        activity.editText.setText(new String(new char[400]).replace('\0', 'x') + "\nend");

        EditorTextView numbers = Editors.numberLines(activity);

        int lines = activity.editText.getLineCount();
        assertTrue(lines > 2);
        int[] expected = new int[lines];
        expected[0] = 1;
        expected[lines - 1] = 2;
        assertArrayEquals(expected, numbers.arrNumLines);
    }

    @Test
    public void theCursorsLineIsUnderlined() {
        MainActivity activity = Editors.start(null);
        EditorView editor = activity.editText;
        editor.setText("one\ntwo\nthree");
        editor.setSelection(5);
        List<Float> underlines = new ArrayList<>();
        // Records the top of every rectangle drawn in the edit-mode colour, which is how the
        // underline is found.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getColor() == activity.getColor(R.color.editModeColor)) {
                    underlines.add(top);
                }
                super.drawRect(left, top, right, bottom, paint);
            }
        };

        editor.draw(canvas);

        assertEquals(List.of(editor.getLayout().getLineBaseline(1) + 2f), underlines);
    }

    // --- saving and restoring the buffer

    @Test
    public void anEditedBufferComesBackAfterARestart() throws Exception {
        File file = folder.newFile("notes.txt");
        Files.write(file.toPath(), "first line\n".getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        EditorView editor = controller.get().editText;
        // "first line\n" is 11 characters, so "x" goes to 11 and becomes redo data, "y" is
        // recorded at 12 and "é" at 0.
        editor.getText().append("x"); // the first change: redo data
        editor.getText().append("y");
        editor.getText().insert(0, "é");
        editor.setSelection(3);
        // Pausing runs onPause, which saves the buffer; destroy closes the database.
        controller.pause().stop().destroy();

        MainActivity activity = Editors.start(null);
        EditorView restored = activity.editText;
        // "é" checks that non-ASCII text comes back intact.
        assertEquals("éfirst line\nxy", restored.getText().toString());
        assertEquals("*notes.txt", activity.getTitleBar().getTitle().toString());
        assertEquals(file.getCanonicalPath(), restored.getFILENAME());
        assertEquals(3, restored.getSelectionEnd());
        assertEquals(2, restored.getChangeCounter());
        // The two recorded edits in order, [12, 0]; the first change is not in the history.
        assertEquals(List.of(12, 0), restored.getPosText());

        activity.findViewById(R.id.buttonUndo).performClick();
        activity.findViewById(R.id.buttonUndo).performClick();
        // Undo removes "é" at 0 and then "y" at 12, leaving the redo-only "x".
        assertEquals("first line\nx", restored.getText().toString());
    }

    @Test
    public void aSavedBigFileComesBackReadOnlyAtItsWindow() throws Exception {
        File file = folder.newFile("big.txt");
        StringBuilder text = new StringBuilder();
        // 21 characters per line gives 200004 bytes, more than twice PAGE_SIZE.
        while (text.length() < 200000) {
            text.append("some words on a line\n");
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        // Moves the window on, so the test checks a start other than 0.
        controller.get().scrollView.loadNextPage();
        long start = controller.get().editText.getStartIndexFile();
        controller.pause().stop().destroy();

        EditorView restored = Editors.start(null).editText;
        assertTrue(restored.readOnlyOneFile);
        assertTrue(restored.bigFile);
        // Read-only mode leaves the editor without a key listener.
        assertNull(restored.getKeyListener());
        assertEquals(start, restored.getStartIndexFile());
        assertEquals(text.length(), restored.getEndFile());
        // The text is ASCII, so byte offsets equal character offsets and the window is 81920
        // characters from the saved start.
        assertEquals(text.substring((int) start, (int) start + 81920), restored.getText().toString());
    }

    // --- EditorUtils

    @Test
    public void classifyVolumeTellsSdFromUsb() {
        // The number after "public:" decides the result: 179 gives "SD", 8 gives "USB", and 0
        // gives "".
        assertEquals("SD", EditorUtils.classifyVolume("/dev/block/vold/public:179,1"));
        assertEquals("USB", EditorUtils.classifyVolume("/dev/block/vold/public:8,1"));
        assertEquals("", EditorUtils.classifyVolume("/dev/block/vold/public:0,0"));
    }

    @Test
    public void resolveFilePathGivesTheCanonicalPathOfAFileUri() throws Exception {
        File file = folder.newFile("a.txt");
        // The path goes up through "sub/..", and the canonical path drops that step to name a.txt.
        Uri uri = Uri.fromFile(new File(folder.getRoot(), "sub/../a.txt"));
        assertEquals(file.getCanonicalPath(), EditorUtils.resolveFilePath(Editors.start(null), uri));
    }
}
