/*
 * Builds the editor screen and keeps its text across launches. After the layout loads, onCreate
 * creates the paged scroll view with the editor inside it and makes the line-number column follow
 * its scroll. It then opens the file from the launching intent or, when there is none, restores
 * the buffer that onPause last wrote to SQLite. openFile reads at most PAGE_SIZE bytes; a larger
 * file becomes a read-only window that grows through onScrollEnding. The buttons reach undo and
 * redo over the editor's history lists, search, replace, go-to-line, the mode menu and scrolling.
 * The public static fields hold settings and the current mode at class level.
 */
package ru.wallst.igorsoft.simpleeditorlight;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import app.editor.EditorView;
import editor.DatabaseHelper;
import editor.DismissFocusListener;
import editor.EditorUtils;
import editor.FocusOnClickListener;
import editor.GoToLineListener;
import editor.PopupMenuItemListener;
import editor.ScrollBottomRunnable;
import editor.ScrollBottomSecondaryRunnable;
import editor.ScrollTopRunnable;
import editor.ScrollTopSecondaryRunnable;
import editor.Toaster;
import editor.scroll.PagedScrollView;
import ui.EditorActivity;

/**
 * Главная форма редактора: собирает панели, колонку номеров строк, прокрутку и редактор,
 * открывает файл из запуска и сохраняет буфер между запусками.
 */
public class MainActivity extends EditorActivity implements PagedScrollView.ScrollEndListener, View.OnClickListener {
    /**
     * Counted in bytes: it is both the read length and the end of the first window, so a
     * 200000-byte file first shows bytes 0 to 81920, while a file of exactly 81920 bytes still
     * opens editable.
     */
    public static final int PAGE_SIZE = 81920; //размер фрагмента большого файла

    /**
     * Recomputed in onCreate as screen height divided by line height with integer division, e.g.
     * 1920 px / 48 px = 40.
     */
    public static int linesPerScreen = 40; //строк на экране, для шага листания большого файла
    public static boolean autoHideToolbars = true;
    public static int selectedMenuIndex = 0; //выбранный пункт меню режимов, с 0
    /**
     * Set by applyMenuSelection to the menu order minus one.
     */
    public static int currentMode = 0; //0 - редактор, 1 - подсветка синтаксиса, 2 - только чтение
    /**
     * Stays -1 when statvfs fails in onCreate.
     */
    public static long internalFsid = -1L; //f_fsid внутреннего общего хранилища
    public static boolean syntaxHighlight = false;
    public static boolean showLineNumbers = true;
    public static String defaultCodePage = "UTF-8";
    public static boolean underlineCurrentLine = true;
    public static boolean wordWrap = true;

    public EditorView editText;
    public TextView infoTextView;
    public PagedScrollView scrollView;
    /**
     * The scroll view of the line-number column; it has no scroll listener of its own and is moved
     * to the editor's y offset.
     */
    public ScrollView secondaryScrollView;
    public DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        infoTextView = findViewById(R.id.infoTextView);
        secondaryScrollView = findViewById(R.id.secondaryScrollView);
        secondaryScrollView.setFocusable(false); //фокус всегда у редактора

        // Прокрутка ищет панели в конструкторе, поэтому создаётся после загрузки разметки
        scrollView = new PagedScrollView(this);
        // The ids let code that looks views up by id find these views, which are built in code and
        // not in the layout.
        scrollView.setId(R.id.vMyScroll);
        editText = new EditorView(this);
        editText.setId(R.id.editText);
        // WRAP_CONTENT height lets the editor grow with its text so that the scroll view has
        // something to scroll.
        scrollView.addView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewGroup container = findViewById(R.id.editorContainer);
        // Width 0 with weight 1 gives the scroll view all the width left over in the container.
        container.addView(scrollView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Reaching the end of the scroll calls onScrollEnding, which loads the next page of a big
        // file.
        scrollView.setScrollEndingListener(this);
        // колонка номеров строк следует за текстом
        scrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> secondaryScrollView.scrollTo(0, y));

        // Every button goes to onClick, which tells them apart by id.
        int[] buttons = {R.id.buttonUndo, R.id.buttonRedo, R.id.buttonSearch, R.id.buttonReplace, R.id.buttonLine, R.id.buttonMode, R.id.buttonTop, R.id.buttonEnd};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        editText.initEditor();
        editText.applyFontSettings(editText.fontFamily, editText.fontStyle, editText.fontSize, editText.fontLetterSpacing, editText.fontLineSpacing);
        // Read after the font is applied, because the line height depends on it.
        linesPerScreen = getResources().getDisplayMetrics().heightPixels / editText.getLineHeight();

        try {
            // If statvfs throws, the error is only printed and internalFsid keeps -1.
            internalFsid = Os.statvfs(Environment.getExternalStorageDirectory().getPath()).f_fsid;
        } catch (ErrnoException e) {
            e.printStackTrace();
        }

        // Created before openFile or restoreBuffer, because restoreBuffer reads from it and
        // onPause writes to it.
        databaseHelper = new DatabaseHelper(this);
        Uri uri = getIntent().getData();
        if (uri != null) {
            openFile(uri);
        } else {
            restoreBuffer();
        }
    }

    // Открытие файла по Uri: до PAGE_SIZE байт для правки, больше - только чтение по частям
    public void openFile(Uri uri) {
        // Clears the previous file's state before anything is read, so a failed read below leaves
        // an empty, reset editor.
        editText.resetFile();
        // Stays 0 when the descriptor cannot be opened or is null; the file is then read with
        // length 0 and not treated as big.
        long size = 0;
        try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r")) {
            if (parcelFileDescriptor != null) {
                size = parcelFileDescriptor.getStatSize();
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        // The min keeps the length within int range before the cast: 200000 bytes gives 81920,
        // 1000 bytes gives 1000.
        byte[] bytes = EditorUtils.readFileBytes(uri, this, (int) Math.min(size, PAGE_SIZE));
        if (bytes == null) {
            return;
        }
        String text;
        try {
            // Bytes are decoded with the editor's current code page; an unknown one shows a toast
            // and opens nothing.
            text = new String(bytes, editText.getCodePage());
        } catch (UnsupportedEncodingException e) {
            Toaster.show(this, R.string.msgInfoErrorUnsupportedEncoding, this, Toast.LENGTH_LONG);
            return;
        }
        // A resolved path is preferred (for a file Uri it is the canonical path), then the
        // provider's display name, and "" when neither is found.
        String fileName = EditorUtils.resolveFilePath(this, uri);
        if (fileName == null) {
            fileName = EditorUtils.queryColumn(this, uri, "_display_name");
        }
        editText.setFILENAME(fileName == null ? "" : fileName);
        editText.setUriFILENAME(uri);
        // Strictly greater, so a file of exactly PAGE_SIZE bytes stays editable.
        boolean bigFile = size > PAGE_SIZE;
        if (bigFile) {
            editText.setReadOnlyOneFile(true);
            editText.setBigFile(true);
            // The window starts as bytes 0 to PAGE_SIZE of a file whose total size is kept as
            // endFile.
            editText.setEndFile(size);
            editText.setStartIndexFile(0);
            editText.setEndIndexFile(PAGE_SIZE);
        }
        editText.setCursorPosText(0);
        // The flag is raised before every text replacement this class makes itself: open, undo,
        // redo, mode change and restore.
        editText.setOpenFileFlag(true);
        editText.openText(text);
        // с фокусом у редактора прокрутка к началу не переносит курсор в конец текста
        editText.requestFocus();
        editText.setSelection(0);
        editText.openingFile = true;
        if (bigFile) {
            // Read-only mode is applied only after openText has loaded the text.
            editText.setReadOnlyMode();
        }
        showFileName();
        // The scrolls are posted so they run after the new text has been laid out, and both views
        // are moved so that the numbers stay level with the text.
        scrollView.post(new ScrollTopRunnable(this));
        secondaryScrollView.post(new ScrollTopSecondaryRunnable(this));
    }

    // Имя файла без пути в заголовке
    public void showFileName() {
        // An empty name leaves the title as it is; the part after the last '/' is shown, so
        // "/a/notes.txt" gives "notes.txt", and a name without '/' is shown whole because -1 + 1 =
        // 0.
        String fileName = editText.getFILENAME();
        if (!fileName.isEmpty()) {
            getTitleBar().setTitleText(fileName.substring(fileName.lastIndexOf('/') + 1));
        }
    }

    @Override
    public void onScrollEnding() {
        // Moves the big file's window on; restoreBuffer later brings back the new startIndexFile.
        scrollView.loadNextPage();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonUndo) {
            undo();
        } else if (id == R.id.buttonRedo) {
            redo();
        } else if (id == R.id.buttonSearch) {
            editText.startSearchMode();
        } else if (id == R.id.buttonReplace) {
            editText.showReplaceDialog();
        } else if (id == R.id.buttonLine) {
            // Digits only; GoToLineListener reads this field when OK is pressed, and Cancel gives
            // the focus back to the editor.
            AppCompatEditText input = new AppCompatEditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialogGoToLineTitle)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, new GoToLineListener(this, input, this))
                    .setNegativeButton(android.R.string.cancel, new FocusOnClickListener(this))
                    .show();
        } else if (id == R.id.buttonMode) {
            PopupMenu popupMenu = new PopupMenu(this, v);
            // Orders 1 to 3 are the values that applyMenuSelection takes.
            popupMenu.getMenu().add(Menu.NONE, Menu.NONE, 1, R.string.modeEditor);
            popupMenu.getMenu().add(Menu.NONE, Menu.NONE, 2, R.string.modeSyntaxHighlight);
            popupMenu.getMenu().add(Menu.NONE, Menu.NONE, 3, R.string.modeReadOnly);
            popupMenu.setOnMenuItemClickListener(new PopupMenuItemListener(this));
            // Gives the focus back to the editor when the menu closes, whether or not an item was
            // picked.
            popupMenu.setOnDismissListener(new DismissFocusListener(this, true));
            popupMenu.show();
        } else if (id == R.id.buttonTop) {
            scrollView.post(new ScrollTopRunnable(this));
            secondaryScrollView.post(new ScrollTopSecondaryRunnable(this));
        } else if (id == R.id.buttonEnd) {
            scrollView.post(new ScrollBottomRunnable(this));
            secondaryScrollView.post(new ScrollBottomSecondaryRunnable(this));
        }
    }

    // Отмена последней записанной правки; сама отмена правкой не записывается
    public void undo() {
        // posText, newCountText and oldText are parallel lists: one index is one edit, and the
        // last index is the newest.
        int last = editText.posText.size() - 1;
        // With an empty history nothing happens and changeCounter is not lowered, so it never goes
        // below the number of recorded edits.
        if (last < 0 || editText.getText() == null) {
            return;
        }
        int pos = editText.posText.remove(last);
        int newCount = editText.newCountText.remove(last);
        String old = editText.oldText.remove(last);
        // Lowered together with the removal, so the counter matches the edits still held.
        editText.changeCounter--;
        editText.setOpenFileFlag(true);
        // Puts the old text back over the inserted span: "abc" edited by replace(1, 2, "XY") is
        // recorded as pos 1, count 2, old "b", so 1..3 becomes "b" and gives "abc" again.
        editText.getText().replace(pos, pos + newCount, old);
    }

    // Возврат текста, заменённого первой правкой после открытия файла
    public void redo() {
        // Only one change is held for redo, in undoPos, undoSpanPos and undoText, and it can be
        // used only once.
        if (!editText.redoAvailable || editText.getText() == null) {
            return;
        }
        editText.setOpenFileFlag(true);
        // E.g. "hello world" changed by replace(6, 11, "there") holds 6, 5 and "world", so 6..11
        // becomes "world" again.
        editText.getText().replace(editText.undoPos, editText.undoPos + editText.undoSpanPos, editText.undoText);
        editText.redoAvailable = false;
        editText.resetRedoData();
        editText.updateRedoButton();
    }

    // Применение режима из меню (order с 1): редактор, подсветка синтаксиса, только чтение
    public void applyMenuSelection(int order) {
        // Order 1 gives mode 0 (editor), 2 gives 1 (syntax highlight) and 3 gives 2 (read only).
        currentMode = order - 1;
        syntaxHighlight = currentMode == 1;
        if (currentMode == 2) {
            editText.setReadOnlyOneFile(true);
            editText.setReadOnlyMode();
        } else if (!editText.bigFile) {
            editText.setReadOnlyOneFile(false);
            // The key listener kept on the editor is put back, since read-only mode leaves the
            // editor without one.
            editText.setKeyListener(editText.keyListener);
            editText.setCursorVisible(true);
            editText.setTextColor(getColor(R.color.editModeColor));
        }
        // The text is opened again with the cursor at the selection end, so that it is redrawn
        // under the new mode.
        String text = editText.getText() == null ? "" : editText.getText().toString();
        editText.setCursorPosText(editText.getSelectionEnd());
        editText.setOpenFileFlag(true);
        editText.openText(text);
        infoTextView.setVisibility(View.GONE);
    }

    // Сохранение буфера: одна запись editText и по записи revert на каждую правку истории
    @Override
    protected void onPause() {
        super.onPause();
        // The cursor is taken from the selection end so that restoreBuffer can put it back.
        editText.setCursorPosText(editText.getSelectionEnd());
        Uri uri = editText.getUriFILENAME();
        ContentValues values = new ContentValues();
        values.put("fileName", editText.getFILENAME());
        // A missing Uri is stored as "", and restoreBuffer turns "" back into null.
        values.put("uriFileName", uri == null ? "" : uri.toString());
        values.put("isReadOnlyFile", editText.readOnlyOneFile ? 1 : 0);
        values.put("isBigFile", editText.bigFile ? 1 : 0);
        values.put("codePage", editText.getCodePage());
        values.put("fontFamily", editText.getFontFamily());
        values.put("fontSize", editText.getFontSize());
        values.put("fontStyle", editText.getFontStyle());
        values.put("fontLetterSpacing", editText.getFontLetterSpacing());
        values.put("fontLineSpacing", editText.getFontLineSpacing());
        values.put("startIndexFile", editText.getStartIndexFile());
        values.put("endIndexFile", editText.getEndIndexFile());
        values.put("endFile", editText.getEndFile());
        values.put("cursorPosText", editText.getCursorPosText());
        values.put("isTextChanged", editText.getTextChanged() ? 1 : 0);
        values.put("changeCounter", editText.getChangeCounter());
        values.put("changeCounterAll", editText.getChangeCounterAll());
        // The lists are stored joined with commas, e.g. "12,0", but restoreBuffer rebuilds the
        // history from the revert rows.
        values.put("posText", TextUtils.join(",", editText.getPosText()));
        values.put("newCountText", TextUtils.join(",", editText.getNewCountText()));
        values.put("editTextFile", editText.getText() == null ? "" : editText.getText().toString());
        // restoreBuffer looks only for a row with this value set to 1.
        values.put("currentEditText", 1);
        values.put("lastCountLines", editText.getLastCountLines());

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Both tables are cleared first, so only the latest buffer and its history exist; in
            // the transaction a failure part-way leaves the earlier save in place.
            db.delete("editText", null, null);
            db.delete("revert", null, null);
            db.insert("editText", null, values);
            // One revert row for each history index, inserted in list order; restoreBuffer reads
            // them back ordered by id.
            for (int i = 0; i < editText.getOldText().size(); i++) {
                ContentValues revert = new ContentValues();
                revert.put("posText", editText.getPosText().get(i));
                revert.put("newCountText", editText.getNewCountText().get(i));
                // Stored as UTF-8 bytes and decoded as UTF-8 on restore.
                revert.put("oldText", editText.getOldText().get(i).getBytes(StandardCharsets.UTF_8));
                db.insert("revert", null, revert);
            }
            // Without this call endTransaction rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy; onPause has already written the buffer.
        databaseHelper.close();
        super.onDestroy();
    }

    // Восстановление сохранённого буфера; без записи остаётся пустой редактор
    public void restoreBuffer() {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Without a saved row the method returns here, before the revert rows, and leaves an empty
        // editor.
        try (Cursor c = db.query("editText", null, "currentEditText = ?", new String[]{"1"}, null, null, null)) {
            if (!c.moveToFirst()) {
                return;
            }
            String uri = c.getString(c.getColumnIndexOrThrow("uriFileName"));
            editText.setFILENAME(c.getString(c.getColumnIndexOrThrow("fileName")));
            editText.setUriFILENAME(uri.isEmpty() ? null : Uri.parse(uri));
            editText.setReadOnlyOneFile(c.getInt(c.getColumnIndexOrThrow("isReadOnlyFile")) == 1);
            editText.setBigFile(c.getInt(c.getColumnIndexOrThrow("isBigFile")) == 1);
            editText.setCodePage(c.getString(c.getColumnIndexOrThrow("codePage")));
            // Arguments go in the order family, style, size, letter spacing, line spacing, which
            // differs from the order of the saved columns.
            editText.applyFontSettings(c.getString(c.getColumnIndexOrThrow("fontFamily")),
                    c.getInt(c.getColumnIndexOrThrow("fontStyle")),
                    c.getInt(c.getColumnIndexOrThrow("fontSize")),
                    c.getInt(c.getColumnIndexOrThrow("fontLetterSpacing")),
                    c.getInt(c.getColumnIndexOrThrow("fontLineSpacing")));
            editText.setStartIndexFile(c.getLong(c.getColumnIndexOrThrow("startIndexFile")));
            editText.setEndIndexFile(c.getLong(c.getColumnIndexOrThrow("endIndexFile")));
            editText.setEndFile(c.getLong(c.getColumnIndexOrThrow("endFile")));
            int cursor = c.getInt(c.getColumnIndexOrThrow("cursorPosText"));
            editText.setCursorPosText(cursor);
            editText.setOpenFileFlag(true);
            // The flag is raised before the text is opened, as in openFile.
            editText.openText(c.getString(c.getColumnIndexOrThrow("editTextFile")));
            // Read-only mode is applied after the text is opened, as in openFile.
            if (editText.readOnlyOneFile) {
                editText.setReadOnlyMode();
            }
            editText.requestFocus();
            // The saved cursor is clamped to the text length, e.g. 500 on a 10-character text
            // gives 10.
            editText.setSelection(Math.min(cursor, editText.length()));
            showFileName();
            editText.setTextChanged(c.getInt(c.getColumnIndexOrThrow("isTextChanged")) == 1);
            editText.setChangeCounter(c.getInt(c.getColumnIndexOrThrow("changeCounter")));
            editText.setChangeCounterAll(c.getInt(c.getColumnIndexOrThrow("changeCounterAll")));
            editText.setLastCountLines(c.getInt(c.getColumnIndexOrThrow("lastCountLines")));
        }
        // Rows are appended to the editor's history lists, so the oldest edit comes first and undo
        // takes the last row first.
        try (Cursor c = db.query("revert", null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                editText.getPosText().add(c.getInt(c.getColumnIndexOrThrow("posText")));
                editText.getNewCountText().add(c.getInt(c.getColumnIndexOrThrow("newCountText")));
                editText.getOldText().add(new String(c.getBlob(c.getColumnIndexOrThrow("oldText")), StandardCharsets.UTF_8));
            }
        }
    }
}
