/*
 * Robolectric tests that drive the editor as a user does: through the buttons, the dialogs they
 * open, the action-mode menu and the mode popup. They cover undo and redo history, search with its
 * options, stepwise and all-at-once replacement, go-to-line, editor, highlighting and read-only
 * modes, scrolling both views and hiding the bars on a drag. Work that finishes later is awaited
 * with Editors.waitUntil or waitDrawing, and dialog clicks are run by idling the main looper.
 */
package ru.wallst.igorsoft.simpleeditorlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.editor.EditorView;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Clears the history and counter after setText, so each test starts with no recorded edits.
     */
    private static MainActivity withText(String text) {
        MainActivity activity = Editors.start(null);
        activity.editText.setText(text);
        activity.editText.clearHistory();
        activity.editText.setChangeCounter(0);
        return activity;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button; the dialog hands the click to its listener through the looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the click that the dialog posted, so the listener has finished when press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // --- history, undo and redo

    @Test
    public void undoRevertsTheLastEditAndNothingWhenNoneIsLeft() {
        MainActivity activity = withText("");
        Editable text = activity.editText.getText();
        // Recorded as pos 0, count 3, old "".
        text.insert(0, "abc");
        // Recorded as pos 1, count 2, old "b".
        text.replace(1, 2, "XY");
        assertEquals("aXYc", text.toString());

        click(activity, R.id.buttonUndo);
        assertEquals("abc", text.toString());
        assertEquals(1, activity.editText.getPosText().size());
        click(activity, R.id.buttonUndo);
        assertEquals("", text.toString());
        // A third undo with an empty history leaves the text as it is and the counter at 0.
        click(activity, R.id.buttonUndo);
        assertEquals("", text.toString());
        assertEquals(0, activity.editText.getChangeCounter());

        // the undo itself was no edit: a new edit is recorded again
        text.insert(0, "z");
        assertEquals(1, activity.editText.getPosText().size());
    }

    @Test
    public void historyKeepsTheLastTenEdits() {
        MainActivity activity = withText("");
        // 11 single-character appends; the history holds only 10.
        for (int i = 0; i < 11; i++) {
            activity.editText.getText().append((char) ('a' + i));
        }
        assertEquals(10, activity.editText.getPosText().size());
        // The oldest edit, at 0, was dropped, so 10 undos leave its "a".
        assertEquals(1, (int) activity.editText.getPosText().get(0)); // the edit at 0 was dropped
        for (int i = 0; i < 10; i++) {
            click(activity, R.id.buttonUndo);
        }
        assertEquals("a", activity.editText.getText().toString());
    }

    @Test
    public void firstChangeAfterOpeningIsRedoneAndLaterEditsMarkTheTitle() throws Exception {
        File file = folder.newFile("notes.txt");
        Files.write(file.toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Editors.start(Uri.fromFile(file));
        EditorView editor = activity.editText;
        ImageButton redo = activity.findViewById(R.id.buttonRedo);

        // The first change after opening a file goes to redo data, not to the history.
        editor.getText().replace(6, 11, "there");
        assertTrue(editor.redoAvailable);
        assertEquals(R.drawable.ic_btn_redo_on, shadowOf(redo.getDrawable()).getCreatedFromResId());
        assertTrue(editor.getPosText().isEmpty());

        click(activity, R.id.buttonRedo);
        assertEquals("hello world", editor.getText().toString());
        assertFalse(editor.redoAvailable);
        assertEquals(R.drawable.ic_btn_redo_off, shadowOf(redo.getDrawable()).getCreatedFromResId());
        // After the redo the title shows no change mark.
        assertEquals("notes.txt", activity.getTitleBar().getTitle().toString());

        editor.getText().append("!");
        // A later edit is recorded and adds "*" to the title.
        assertEquals("*notes.txt", activity.getTitleBar().getTitle().toString());
        assertEquals(1, editor.getPosText().size());
    }

    // --- search

    private static void search(MainActivity activity, String text) {
        OpenFileTest.search(activity, text);
    }

    /**
     * Opens the options dialog from the search bar, sets match case, regular expression and
     * direction, then confirms.
     */
    static void searchOptions(MainActivity activity, boolean matchCase, boolean regEx, boolean backward) {
        activity.editText.actionMode.getCustomView().findViewById(R.id.dialogSearchBtnOptions).performClick();
        AlertDialog dialog = latestDialog();
        ((CheckBox) dialog.findViewById(R.id.dialogSearchCheckBoxMatchCase)).setChecked(matchCase);
        ((CheckBox) dialog.findViewById(R.id.dialogSearchCheckBoxRegEx)).setChecked(regEx);
        ((RadioButton) dialog.findViewById(backward ? R.id.dialogSearchRadioButtonBack : R.id.dialogSearchRadioButtonForward)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static String selected(EditorView editor) {
        return editor.getSelectionStart() + ".." + editor.getSelectionEnd();
    }

    @Test
    public void searchSelectsMatchesInEachDirectionAndMode() {
        // "Alpha" is 0..5, "alpha" 11..16, "gamma" 17..22 and "ALPHA" 23..28.
        MainActivity activity = withText("Alpha beta alpha gamma ALPHA");
        EditorView editor = activity.editText;

        search(activity, "alpha"); // match case off
        assertEquals("0..5", selected(editor));
        search(activity, "alpha");
        assertEquals("11..16", selected(editor));
        search(activity, "alpha");
        assertEquals("23..28", selected(editor));

        editor.setSelection(20);
        // Searching backward from cursor 20 finds 11..16 first and then 0..5.
        searchOptions(activity, false, false, true); // backward, from the cursor
        search(activity, "alpha");
        assertEquals("11..16", selected(editor));
        search(activity, "alpha");
        assertEquals("0..5", selected(editor));

        searchOptions(activity, true, false, false);
        editor.setSelection(0);
        // With match case on, only "ALPHA" at 23..28 matches.
        search(activity, "ALPHA");
        assertEquals("23..28", selected(editor));

        searchOptions(activity, false, true, false);
        // As a regular expression "g.mm?a" matches "gamma" at 17..22.
        search(activity, "g.mm?a");
        assertEquals("17..22", selected(editor));
    }

    @Test
    public void searchReportsNoMatchesAndAnInvalidRegEx() {
        MainActivity activity = withText("some text");

        search(activity, "missing");
        assertEquals(activity.getString(R.string.msgInfoNoMatches), ShadowToast.getTextOfLatestToast());

        searchOptions(activity, false, true, false);
        search(activity, "(");
        assertEquals(activity.getString(R.string.msgInfoErrorInvalidRegEx), ShadowToast.getTextOfLatestToast());
        // Reset so the repeated search has to show the toast again and not leave the previous one
        // as the latest.
        ShadowToast.reset();
        search(activity, "("); // the same text again
        assertEquals(activity.getString(R.string.msgInfoErrorInvalidRegEx), ShadowToast.getTextOfLatestToast());
    }

    // --- replace

    private static AlertDialog replaceDialog(MainActivity activity, String from, String to) {
        click(activity, R.id.buttonReplace);
        AlertDialog dialog = latestDialog();
        ((TextView) dialog.findViewById(R.id.dialogReplaceSearchText)).setText(from);
        ((TextView) dialog.findViewById(R.id.dialogReplaceReplacementText)).setText(to);
        return dialog;
    }

    private static void menu(MainActivity activity, int id) {
        activity.editText.actionMode.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void replaceStepByStepAndContinueLater() {
        MainActivity activity = withText("cat dog cat dog cat");
        EditorView editor = activity.editText;

        // The positive button starts stepwise replacement and selects the first match.
        press(replaceDialog(activity, "cat", "bird"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("0..3", selected(editor));
        assertNotNull(editor.actionMode);

        menu(activity, R.id.menuReplaceGo); // replace, then on to the next one
        assertEquals("bird dog cat dog cat", editor.getText().toString());
        // After "cat" becomes "bird" the next "cat" has moved to 9..12.
        assertEquals("9..12", selected(editor));
        menu(activity, R.id.menuReplaceNext); // skip
        assertEquals("17..20", selected(editor));

        // asked again, the replacement goes on from the cursor
        editor.actionMode.finish();
        editor.setSelection(9);
        click(activity, R.id.buttonReplace);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Started again, the search begins at cursor 9 and not at the start of the text.
        assertEquals("9..12", selected(editor));
        menu(activity, R.id.menuReplaceGo);
        assertEquals("bird dog bird dog cat", editor.getText().toString());

        MainActivity range = withText("x x x x x");
        // Only this selection is searched; it grows as each "x" becomes "yyy", and after its three
        // matches the action mode ends.
        range.editText.setSelection(0, 5); // "x x x"
        press(replaceDialog(range, "x", "yyy"), DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 3; i++) {
            menu(range, R.id.menuReplaceGo);
        }
        assertEquals("yyy yyy yyy x x", range.editText.getText().toString());
        assertNull(range.editText.actionMode);
    }

    @Test
    public void replaceAllCountsAndControlCharactersComeFromTheSpinner() throws Exception {
        MainActivity activity = withText("a-b-c");
        // The neutral button replaces all; the toast reports the count, 2 here, when it is done.
        press(replaceDialog(activity, "-", "+"), DialogInterface.BUTTON_NEUTRAL);
        Editors.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("a+b+c", activity.editText.getText().toString());
        assertEquals(activity.getString(R.string.msgInfoReplacementDone) + " 2", ShadowToast.getTextOfLatestToast());

        MainActivity range = withText("x x x x x");
        range.editText.setSelection(0, 5); // "x x x"
        ShadowToast.reset();
        press(replaceDialog(range, "x", "yyy"), DialogInterface.BUTTON_NEUTRAL);
        Editors.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("yyy yyy yyy x x", range.editText.getText().toString());

        MainActivity lines = withText("one\ntwo\nthree");
        AlertDialog dialog = replaceDialog(lines, "", " ");
        dialog.findViewById(R.id.radioButtonSearchSymbol).performClick();
        ((Spinner) dialog.findViewById(R.id.dialogReplaceSearchSymbol)).setSelection(1); // line feed
        ShadowToast.reset();
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        Editors.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("one two three", lines.editText.getText().toString());
    }

    // --- go to line

    private static AppCompatEditText findInput(View view) {
        // Depth-first search of the dialog's view tree for the number input.
        if (view instanceof AppCompatEditText) {
            return (AppCompatEditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AppCompatEditText found = findInput(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void goToLine(MainActivity activity, String line) {
        click(activity, R.id.buttonLine);
        AlertDialog dialog = latestDialog();
        findInput(dialog.getWindow().getDecorView()).setText(line);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void goToLinePutsTheCursorAtTheLineStart() {
        MainActivity activity = withText("a\nb\nc\nd\ne");
        goToLine(activity, "3");
        assertEquals(4, activity.editText.getSelectionStart());
        // Empty input leaves the cursor where it was.
        goToLine(activity, "");
        assertEquals(4, activity.editText.getSelectionStart());
        // Both a number past the last line and one too large for an int end at the last line's
        // start, 8.
        goToLine(activity, "99"); // past the end: the start of the last line
        assertEquals(8, activity.editText.getSelectionStart());
        activity.editText.setSelection(0);
        goToLine(activity, "99999999999"); // too large for an int
        assertEquals(8, activity.editText.getSelectionStart());
    }

    // --- modes

    private static void chooseMode(MainActivity activity, int order) throws InterruptedException {
        click(activity, R.id.buttonMode);
        // The popup has three items; the listener is called with the item at order minus one.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(3, popup.getMenu().size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(order - 1));
        Editors.waitUntil(() -> MainActivity.currentMode == order - 1 && activity.infoTextView.getVisibility() == View.GONE);
        // In highlighting mode the colour spans are built later, so the test waits until they are
        // complete.
        Editors.waitUntil(() -> activity.editText.getSpansCompleted() || order != 2);
    }

    private static int colorAt(EditorView editor, int start, int end) {
        // Returns the colour of a span covering exactly start..end, and 0 when none does.
        for (ForegroundColorSpan span : editor.getText().getSpans(start, end, ForegroundColorSpan.class)) {
            if (editor.getText().getSpanStart(span) == start && editor.getText().getSpanEnd(span) == end) {
                return span.getForegroundColor();
            }
        }
        return 0;
    }

    @Test
    public void syntaxModeColoursTagsCommentsEntitiesAndEdits() throws Exception {
        // Positions: "<a" 0..2, "href=" 3..8, "\"x\"" 8..11, ">" 11..12, the comment 21..31 and
        // "&amp;" 32..37.
        MainActivity activity = withText("<a href=\"x\">link</a> <!-- c --> &amp;");
        EditorView editor = activity.editText;

        chooseMode(activity, 2);
        assertTrue(MainActivity.syntaxHighlight);
        assertEquals(activity.getColor(R.color.cTag), colorAt(editor, 0, 2));
        assertEquals(activity.getColor(R.color.cParameter), colorAt(editor, 3, 8));
        assertEquals(activity.getColor(R.color.cString), colorAt(editor, 8, 11));
        assertEquals(activity.getColor(R.color.cTag), colorAt(editor, 11, 12));
        assertEquals(activity.getColor(R.color.cInfo), colorAt(editor, 21, 31));
        assertEquals(activity.getColor(R.color.cNames), colorAt(editor, 32, 37));

        // The 7 inserted characters put "\"y\"" at 15..18 and move ">" to 18..19, and the spans
        // are rebuilt for them.
        editor.getText().insert(11, " id=\"y\"");
        Editors.waitUntil(() -> colorAt(editor, 15, 18) != 0);
        assertEquals(activity.getColor(R.color.cString), colorAt(editor, 15, 18));
        assertEquals(activity.getColor(R.color.cTag), colorAt(editor, 18, 19));

        editor.setCursorPosText(500); // a cursor past the end of the text that comes next
        editor.openText("<b>x</b>");
        Editors.waitUntil(() -> editor.getSpansCompleted());
        assertEquals("<b>x</b>", editor.getText().toString());
    }

    private static void type(EditorView editor, int keyCode) {
        // A key down and up is sent, as one keystroke.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void readOnlyModeRefusesTypingAndEditorModeGivesItBack() throws Exception {
        MainActivity activity = withText("text");
        EditorView editor = activity.editText;
        editor.requestFocus();
        editor.setSelection(4);

        chooseMode(activity, 3);
        assertTrue(editor.readOnlyOneFile);
        assertNull(editor.getKeyListener());
        // With no key listener the keystroke changes nothing.
        type(editor, KeyEvent.KEYCODE_X);
        assertEquals("text", editor.getText().toString());

        chooseMode(activity, 1);
        assertFalse(editor.readOnlyOneFile);
        editor.setSelection(4);
        type(editor, KeyEvent.KEYCODE_X);
        assertEquals("textx", editor.getText().toString());
    }

    // --- scrolling

    @Test
    public void topAndEndMoveBothScrollViews() throws Exception {
        StringBuilder text = new StringBuilder();
        // 300 lines are enough to make the text taller than the screen, so scrolling to the end
        // gives a non-zero offset.
        for (int i = 1; i <= 300; i++) {
            text.append("line ").append(i).append('\n');
        }
        MainActivity activity = withText(text.toString());
        Editors.numberLines(activity);
        activity.editText.requestFocus(); // where the user works

        click(activity, R.id.buttonEnd);
        // the scroll views animate their scrolls from one drawn frame to the next
        Editors.waitDrawing(activity, () -> activity.scrollView.getScrollY() > 0 && activity.secondaryScrollView.getScrollY() > 0);
        click(activity, R.id.buttonTop);
        Editors.waitDrawing(activity, () -> activity.scrollView.getScrollY() == 0 && activity.secondaryScrollView.getScrollY() == 0);
    }

    @Test
    public void draggingHidesTheBarsAndATapBringsThemBack() {
        MainActivity activity = withText("some text");
        View top = activity.findViewById(R.id.toolbarLayoutActivityMain);
        View bottom = activity.findViewById(R.id.toolbarBottomLayoutActivityMain);

        // A drag from y 100 to 40 hides both bars.
        touch(activity, 100, 40);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        // Equal start and end give a tap with no move event, and it shows the bars again.
        touch(activity, 50, 50);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    private static void touch(MainActivity activity, float fromY, float toY) {
        View view = activity.scrollView;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        // A move event is sent only for a drag, so equal coordinates make a tap.
        if (fromY != toY) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, toY, 0));
    }
}
