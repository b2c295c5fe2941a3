/*
 * Implements a single-field markup text editor built on an AppCompatEditText. A TextWatcher
 * records each edit into a capped undo history and recolours only the region around the edit.
 * HighlightTask colours tags, attributes, quoted values, comments and entities for the whole text
 * or for one fragment. Search and replace run through action-mode bars and dialogs; for a large
 * file opened read-only, SearchTask reads the file page by page and loads the page holding a
 * match. LineNumberTask fills a separate line-number view from the layout. The parts share state
 * through public fields, and initEditor must run first because it attaches the watcher and creates
 * the paint and colours that drawing and highlighting read.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import documents.DocumentFileResolver;
import editor.BackgroundTask;
import editor.EditorUtils;
import widgets.EditorTextView;
import editor.scroll.PagedScrollView;
import ui.EditorActivity;
import ui.TitleBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;
import ru.wallst.igorsoft.simpleeditorlight.R;

/**
 * Several methods cast the constructor's context to Activity or EditorActivity, so the view must
 * be created with an EditorActivity as its context.
 */
public class EditorView extends AppCompatEditText {
    /**
     * Passed as the flags argument of every setSpan call in HighlightTask, so the colour spans
     * carry no Spanned flag bits.
     */
    public static final int NO_FLAGS = 0;

    /**
     * Holds whichever bar is open, search or replace. startSearchMode and replaceNext create a bar
     * only while this is null, and each bar's onDestroyActionMode sets it back to null so that a
     * later call can open a new one.
     */
    public ActionMode actionMode; //режим Замена/Поиск

    public boolean readOnlyOneFile = false; //режим только для чтения
    /**
     * Set together with readOnlyOneFile for paged reading. The editor then holds one page of the
     * file, and startIndexFile and endIndexFile give that page's byte range.
     */
    public boolean bigFile = false; //режим для чтения больших файлов частями (поиск)
    public String fileName = ""; //открываемый файл
    public Uri fileUri = null; //uri открываемого файла
    public String codePage = "UTF-8"; //кодировка файла

    /**
     * HighlightTask.onPostExecute puts the cursor here after it replaces the whole text with the
     * coloured copy; a value past the end of the new text is cut to the text length.
     */
    public int cursorPosText = 0; //позиция курсора в тексте последней правки. Восстанавливается в режиме подсветки кода

    public String fontFamily = "monospace"; //семейство, тип и размер шрифта: по умолчанию
    public int fontStyle = 0; //обычный
    public int fontSize = 15;
    /**
     * Both spacings are stored as small integer steps. applyFontSettings turns the letter step
     * into ems as step times 0.05, and the line step into a multiplier of 1 plus step times 0.5.
     */
    public int fontLetterSpacing = 0;
    public int fontLineSpacing = 0;

    /**
     * Compiled by the find button of the search bar with CASE_INSENSITIVE unless matchCase is set.
     * It stays null after a compile error, and every regex search path returns early in that case.
     */
    public Pattern searchPattern = null; //паттерн регулярного выражения для поиска
    /**
     * Shared between calls: findNextRegEx continues from this matcher's position, and SearchTask
     * replaces it with a matcher over each block it reads, so onPostExecute can read the match
     * bounds from it.
     */
    public Matcher searchMatcher = null; //результат поиска
    /**
     * Byte offsets of the page now in the editor. SearchTask sets them to fileOffset and
     * fileOffset plus one page when it finds a match; the find button sets them to 0 and one page
     * when it reloads the start of the file.
     */
    public long startIndexFile; //индекс начала текущего фрагмента открываемого файла (режим для чтения больших файлов частями - поиск)
    public long endIndexFile; //индекс конца текущего фрагмента открываемого файла (режим для чтения больших файлов частями - поиск)
    public long endFile; //размер открываемого файла (режим для чтения больших файлов частями - поиск)
    /**
     * Byte offset of the page in which the last match was found. findNext searches the loaded text
     * directly only when this equals startIndexFile, meaning the shown page is still that page.
     */
    public long currentFileOffset; //сдвиг текущего фрагмента открываемого файла (режим для чтения больших файлов частями - поиск)
    public String searchText; //текст поиска
    /**
     * Start of the last match in the editor text, or -1 after resetSearch. The find button
     * overwrites it with the value each search method returns, and SearchTask.onPostExecute sets
     * it again when it finds a match.
     */
    public int searchPos;
    /**
     * 1 searches forward and -1 backward. resetSearch sets it to 1, and the options dialog's radio
     * buttons set it as soon as one is chosen.
     */
    public int searchDirection;
    public boolean matchCase = false; //учитывать регистр
    public boolean regExSearch = false; //поиск с регулярным выражением
    public boolean loopSearch = false; //сбрасывать параметры поиска при неудачном поиске
    public boolean searchFromSelection = false; //искать с позиции курсора, или с первого символа
    /**
     * While true, findNext skips the loaded page and starts a SearchTask, which clears the flag
     * and reads from byte 0. resetSearch and every new big-file search set it.
     */
    public boolean restartSearch; //начать поиск сначала - с начала файла (режим для чтения больших файлов частями)
    public boolean searchOptionsChanged = false; //флаг смены параметров поиска - давать новую команду поиска, даже если критерий поиска не изменился

    /**
     * Index at which replaceNext looks for the next match. The replace bar advances it past the
     * current match, and it is -1 after a failed search.
     */
    public int replaceCursor; //позиция поиска при замене
    /**
     * Bounds of the replace range. Only matches that begin at or before replaceSelEnd are taken,
     * so a match may begin at the last position and reach past it.
     */
    public int replaceSelStart; //позиция начала области замены
    public int replaceSelEnd; //позиция окончания области замены
    public String replaceFromText;
    public String replaceToText;

    public boolean redoAvailable = false; //признак доступности повторения восстановления ранее удалённого текста, для иконки кнопки

    public boolean textChanged = false; //флаг изменения текста, для заголовка

    // Количество запоминаемых изменений (ограничение буфера истории правок)
    public final Integer undoLimit = 10;
    /**
     * Number of entries in the history lists. onTextChanged raises it after beforeTextChanged has
     * added an entry, and beforeTextChanged drops the oldest entry once it reaches undoLimit.
     * Integer.equals compares by value, so the limit check works on boxed values.
     */
    public Integer changeCounter = 0;
    /**
     * Raised once for every edit that beforeTextChanged records and never lowered here; unlike
     * changeCounter it is not capped by undoLimit.
     */
    public int changeCounterAll = 0;
    /**
     * Passes between the two watcher callbacks: set when beforeTextChanged adds a history entry,
     * consumed by the next onTextChanged, so the counter changes only after the entry is stored.
     */
    public boolean pendingCountIncrement = false;
    /**
     * When true, the next recorded change goes into the redo fields undoText, undoPos and
     * undoSpanPos instead of the history lists, and the flag clears itself.
     */
    public boolean openingFile = false;
    /**
     * Suppresses history, line-number refresh and incremental highlighting for one text change.
     * onTextChanged clears it at its end, so it covers exactly the next change only.
     */
    public boolean openFileFlag = false;

    /**
     * Parallel history lists: the entry at one index in oldText, posText and newCountText
     * describes one edit (the replaced text, where it started, and how many characters replaced
     * it). Trimming removes index 0 from all three together, so their sizes must stay equal.
     */
    public List<String> oldText = new ArrayList<>();
    public List<Integer> posText = new ArrayList<>();
    public List<Integer> newCountText = new ArrayList<>();

    public String undoText = "";
    public Integer undoPos;
    /**
     * The chained assignment sets both undoPos and undoSpanPos to -1, the same state resetRedoData
     * restores.
     */
    public Integer undoSpanPos = undoPos = -1;
    /**
     * Becomes true once a HighlightTask has applied at least one span. beforeTextChanged only
     * prepares incremental recolouring while it is true, and openText clears it before a new full
     * pass.
     */
    public boolean spansCompleted = false; //для инициализации ручного вызова обновления подсветки кода

    /**
     * Captured in the constructor before any change. setReadOnlyMode sets the view's listener to
     * null, and this field still holds the one the view started with.
     */
    public final KeyListener keyListener;

    /**
     * Requests a LineNumberTask; onDraw serves the request on the second draw after it is made,
     * using lineNumbersTicks to skip the first.
     */
    public boolean drawLineNumbers = true;
    public int lineNumbersTicks = 0;
    /**
     * Line count last seen by the watcher. onTextChanged refreshes the line numbers only when the
     * layout's count differs from it.
     */
    public int lastLineCount = 0;
    /**
     * Count of numbered lines that LineNumberTask computed; with word wrap it counts text lines,
     * not screen lines.
     */
    public int lastCountLines = 1;
    /**
     * Set by openText so that the next onDraw takes the line count of the freshly opened text as
     * the base for later comparisons.
     */
    public boolean layoutPending = false;

    /**
     * The order is shared with the spinners of the replace dialog and with the controlCharacter
     * string array: index 0 is tab, 1 line feed, 2 form feed, 3 carriage return and 4 the
     * two-character CR LF pair.
     */
    public final String[] controlCharacters = {"\t", "\n", "\f", "\r", "\r\n"};

    public final Context context;

    /**
     * These colours are read from resources in initEditor and used by HighlightTask when it
     * records spans; they hold 0 until initEditor runs.
     */
    public int tagColor;
    public int parameterColor;
    public int stringColor;
    public int infoColor;
    public int exclamationColor;
    public int namesColor;

    /**
     * Paint used by onDraw for the underline of the current line; created in initEditor, so onDraw
     * must not reach the underline code before that.
     */
    public Paint cursorPaint;

    public EditorView(Context context) {
        // A null attribute set means the view takes its look only from code and the default style,
        // not from XML attributes.
        super(context, null);
        this.context = context;
        keyListener = getKeyListener();
    }

    // Функция инициализации редактора
    public void initEditor() {
        // Puts the view in editing mode and attaches the watcher. It must run before text is
        // loaded, since the history, highlighting and line numbers all come from textWatcher, and
        // cursorPaint and the colours are created only here.
        setReadOnlyOneFile(false);
        //Обновить параметры поиска
        resetSearch();
        // Multi-line plain text without suggestions; sentence capitalisation affects only soft
        // keyboards that honour it.
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent motionEvent) {
                // Returning false leaves generic motion events, such as mouse or trackpad input,
                // to the view's default handling.
                return false;
            }
        });
        //слушатель изменения текста в редакторе
        this.addTextChangedListener(textWatcher);
        //установить вертикальный отступ внутри поля текста
        this.setPadding(0, 0, 0, 0);
        // обновить кнопку Повтор
        updateRedoButton();

        //Стиль для режима редактирования стандартным редактором (отрисовка линии под текстом)
        cursorPaint = new Paint(getPaint()); //текущий цвет текста основной
        // The copy keeps the text paint's settings and only changes colour and fill style for the
        // underline drawn in onDraw.
        cursorPaint.setColor(context.getColor(R.color.editModeColor));
        cursorPaint.setStyle(Paint.Style.FILL); //отрисовка заливкой

        //Стиль для режима подсветки синтаксиса (тэги, теги, цвета значений параметров)
        tagColor = context.getColor(R.color.cTag);  //цвет для тэгов
        parameterColor = context.getColor(R.color.cParameter);  //цвет для аттрибутов тэгов
        stringColor = context.getColor(R.color.cString);  //цвет для значений параметров тэгов
        infoColor = context.getColor(R.color.cInfo);  //цвет для комментариев
        exclamationColor = context.getColor(R.color.cExclamation);   //цвет для специальных тэгов вида <!...>
        namesColor = context.getColor(R.color.cNames);  //цвет для мнемоник вида &...;
    }

    // Функция для открытия файла или отображения нового закладыша
    public boolean openText(String content) {
        // Returns false only when waiting for the highlight worker is interrupted or when setText
        // runs out of memory. In highlight mode the text is never set here:
        // HighlightTask.onPostExecute sets the coloured copy and shows the editor itself.
        boolean result = true;
        // Makes the next onDraw take the line count of the new text as its base, and clearing
        // spansCompleted keeps the watcher from recolouring piecemeal until the full pass has
        // applied its spans.
        layoutPending = true;
        spansCompleted = false;
        if (!readOnlyOneFile && MainActivity.syntaxHighlight) { //режим редактирования через подсветку синтаксиса
            TextView label = ((Activity) context).findViewById(R.id.labelOpenFile);
            boolean showEditor = true; //задача подсветки сама показывает редактор, если дождались её окончания
            if (!content.isEmpty()) {
                // Built with one string only, so inPlace stays false and offset stays 0, and
                // onPostExecute replaces the whole editor text with the coloured copy.
                BackgroundTask task = new HighlightTask(context, content);
                if (task.isAttached()) {
                    task.execute();
                    // join blocks the calling thread until the worker finishes, so openText
                    // returns only after the spans are computed. When the task has no thread there
                    // is nothing to wait for, and the editor is shown below.
                    Thread t = task.thread;
                    if (t != null) {
                        try {
                            t.join();
                            showEditor = false;
                        } catch (InterruptedException e) { //ошибка
                            e.printStackTrace();
                            result = false;
                        }
                    }
                }
            }
            // Reached for empty content, for a task that could not attach, or when no thread was
            // joined. The editor is then enabled and focused with the cursor at the start.
            if (showEditor) {
                if (label != null && label.getVisibility() == View.VISIBLE) {
                    label.setVisibility(View.INVISIBLE);
                }
                setEnabled(true);
                requestFocus();
                setSelection(0);
            }
        } else { // обычный режим с использованием стандартного редактора
            try {
                // Plain mode shows the text without spans. If it does not fit in memory, a
                // collection is requested and a toast shown instead, and the method reports
                // failure.
                setText(content);
            } catch (OutOfMemoryError | IllegalStateException e) {
                System.gc();
                Toast.makeText(context, R.string.msgOutOfMemory, Toast.LENGTH_LONG).show();
                result = false;
            }
        }
        return result;
    }

    // Функция отображения диалога замены текста
    public void showReplaceDialog() {
        // With nothing left to continue (replaceFromText empty), a full dialog collects the search
        // and replacement; otherwise a short dialog asks whether to go on from the cursor or start
        // over. Both paths lead to replaceNext, which selects matches one by one, or to the timed
        // replace-all of the neutral button.
        Editable text = getText();
        if (text == null) {
            return;
        }
        int selectionEnd;
        // A selection of at least one character limits replacing to it; otherwise the range is the
        // whole text. For "abcdef" with no selection, replaceSelStart is 0 and replaceSelEnd is 5;
        // for empty text the end is -1, so no match can qualify.
        if (getSelectionEnd() > getSelectionStart()) {
            replaceSelStart = getSelectionStart();
            selectionEnd = getSelectionEnd();
        } else {
            replaceSelStart = 0;
            selectionEnd = getText().toString().length() - 1;
        }
        replaceSelEnd = selectionEnd;

        // Focus leaves the editor while the dialog is open; every button path requests it back,
        // directly or through replaceNext.
        clearFocus();
        //При вызове диалога с продолжением предыдущей замены, не обнуляем искомый текст
        if (replaceFromText == null) {
            replaceFromText = "";
        }

        // Если искомый текст не задан, показываем диалог замены (иначе - продолжение замены с предыдущей позиции)
        if (replaceFromText.isEmpty()) {
            // Failures while building the dialog are caught by the catch at the end of this block
            // and only printed, so the dialog simply does not appear.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View dialogView = inflater.inflate(R.layout.dialog_replace, null, false);
                if (dialogView != null) {
                    try {
                        // Each side of the dialog offers typed text or a control character from a
                        // spinner; the radio groups choose which of the two widgets is visible.
                        RadioGroup searchRadioGroup = dialogView.findViewById(R.id.radioButtonContainerSearch);
                        AppCompatRadioButton searchTextRB = dialogView.findViewById(R.id.radioButtonSearchText);
                        AppCompatRadioButton searchSymbolRB = dialogView.findViewById(R.id.radioButtonSearchSymbol);

                        RadioGroup replaceRadioGroup = dialogView.findViewById(R.id.radioButtonContainerReplace);
                        AppCompatRadioButton replaceTextRB = dialogView.findViewById(R.id.radioButtonReplaceText);
                        AppCompatRadioButton replaceSymbolRB = dialogView.findViewById(R.id.radioButtonReplaceSymbol);

                        AppCompatEditText dialogEditTextSearch = dialogView.findViewById(R.id.dialogReplaceSearchText);
                        AppCompatEditText dialogEditTextReplaceText = dialogView.findViewById(R.id.dialogReplaceReplacementText);

                        AppCompatTextView dialogEditTextSearchDivider = dialogView.findViewById(R.id.dialogReplaceDividerSearch);
                        AppCompatTextView dialogEditTextReplaceDivider = dialogView.findViewById(R.id.dialogReplaceDividerReplace);

                        AppCompatSpinner dialogSpinnerSearch = dialogView.findViewById(R.id.dialogReplaceSearchSymbol);
                        AppCompatSpinner dialogSpinnerReplace = dialogView.findViewById(R.id.dialogReplaceReplaceSymbol);

                        AppCompatCheckBox checkBoxMatchCase = dialogView.findViewById(R.id.dialogReplaceCheckBox);
                        checkBoxMatchCase.setChecked(matchCase);

                        // Text mode shows the edit field; symbol mode shows the spinner together
                        // with its divider label.
                        searchRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if (checkedId == R.id.radioButtonSearchText) {
                                    dialogEditTextSearch.setVisibility(View.VISIBLE);
                                    dialogSpinnerSearch.setVisibility(View.GONE);
                                    dialogEditTextSearchDivider.setVisibility(View.GONE);
                                } else {
                                    dialogEditTextSearch.setVisibility(View.GONE);
                                    dialogSpinnerSearch.setVisibility(View.VISIBLE);
                                    dialogEditTextSearchDivider.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // Set after the listener is attached so that the change of check state
                        // reaches it and sets the initial visibility of the search widgets.
                        searchTextRB.setChecked(true);

                        replaceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if (checkedId == R.id.radioButtonReplaceText) {
                                    dialogEditTextReplaceText.setVisibility(View.VISIBLE);
                                    dialogSpinnerReplace.setVisibility(View.GONE);
                                    dialogEditTextReplaceDivider.setVisibility(View.GONE);
                                } else {
                                    dialogEditTextReplaceText.setVisibility(View.GONE);
                                    dialogSpinnerReplace.setVisibility(View.VISIBLE);
                                    dialogEditTextReplaceDivider.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // As for the search side, the replace side starts in text mode with its
                        // edit field visible.
                        replaceTextRB.setChecked(true);

                        dialogEditTextSearch.requestFocus();
                        AlertDialog.Builder d = new AlertDialog.Builder(context);
                        d.setView(dialogView);
                        // Not cancelable, so only its three buttons close the dialog and each
                        // leaves the replace fields in a known state.
                        d.setCancelable(false);
                        d.setTitle(R.string.dialogReplaceTitle);
                        // Step mode: reads both texts, then replaceNext selects the first match
                        // from the start of the range and opens the replace bar, where each match
                        // is replaced or skipped by hand.
                        d.setPositiveButton(context.getText(R.string.dialogReplaceBtnPos), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                EditorUtils.hideKeyboard(dialogEditTextSearch, context);

                                // The spinner position indexes controlCharacters directly, so
                                // position 4 picks the two-character CR LF pair; the spinner must
                                // list entries in that order and have no more than five.
                                replaceFromText = "";
                                matchCase = checkBoxMatchCase.isChecked();

                                if (searchTextRB.isChecked()) {

                                    if (dialogEditTextSearch.getText() != null) {
                                        replaceFromText = dialogEditTextSearch.getText().toString();
                                    }

                                } else if (searchSymbolRB.isChecked()) {

                                    int selectedItemPosition = dialogSpinnerSearch.getSelectedItemPosition();
                                    if (selectedItemPosition >= 0) {
                                        replaceFromText = controlCharacters[selectedItemPosition];
                                    }
                                }

                                // With no search text nothing else happens and the dialog just
                                // closes.
                                if (!replaceFromText.isEmpty()) {

                                    replaceToText = "";
                                    if (replaceTextRB.isChecked()) {

                                        if (dialogEditTextReplaceText.getText() != null) {
                                            replaceToText = dialogEditTextReplaceText.getText().toString();
                                        }

                                    } else if (replaceSymbolRB.isChecked()) {

                                        int selectedItemPosition = dialogSpinnerReplace.getSelectedItemPosition();
                                        if (selectedItemPosition >= 0) {
                                            replaceToText = controlCharacters[selectedItemPosition];
                                        }
                                    }

                                    // Matching starts at the beginning of the range worked out
                                    // when the dialog opened.
                                    replaceCursor = replaceSelStart;
                                    replaceNext(EditorView.this);
                                }
                            }
                        });
                        CharSequence neutralText = context.getText(R.string.dialogReplaceBtnNeutral);
                        // Replace-all mode: reads the texts the same way as the positive button,
                        // then replaces every match in the range in one pass.
                        DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                EditorUtils.hideKeyboard(dialogEditTextSearch, context);

                                replaceFromText = "";
                                matchCase = checkBoxMatchCase.isChecked();

                                if (searchTextRB.isChecked()) {

                                    if (dialogEditTextSearch.getText() != null) {
                                        replaceFromText = dialogEditTextSearch.getText().toString();
                                    }

                                } else if (searchSymbolRB.isChecked()) {

                                    int selectedItemPosition = dialogSpinnerSearch.getSelectedItemPosition();
                                    if (selectedItemPosition >= 0) {
                                        replaceFromText = controlCharacters[selectedItemPosition];
                                    }
                                }

                                if (!replaceFromText.isEmpty()) {

                                    replaceToText = "";
                                    if (replaceTextRB.isChecked()) {

                                        if (dialogEditTextReplaceText.getText() != null) {
                                            replaceToText = dialogEditTextReplaceText.getText().toString();
                                        }

                                    } else if (replaceSymbolRB.isChecked()) {

                                        int selectedItemPosition = dialogSpinnerReplace.getSelectedItemPosition();
                                        if (selectedItemPosition >= 0) {
                                            replaceToText = controlCharacters[selectedItemPosition];
                                        }
                                    }

                                    replaceCursor = replaceSelStart;

                                    //делаем задержку, чтобы диалог замены успел закрыться до начала замены всех вхождений
                                    EditorActivity activity = (EditorActivity) context;
                                    // The label tells the user the work is under way; it is hidden
                                    // again at the end of the pass, whether or not anything
                                    // matched.
                                    TextView label = activity.findViewById(R.id.labelOpenFile);
                                    if (label != null) {
                                        label.setText(context.getString(R.string.msgSearchText));
                                        label.setVisibility(View.VISIBLE);
                                    }
                                    // A Timer runs its task on its own thread, so the work is
                                    // posted back with runOnUiThread because the Editable may only
                                    // change on the UI thread. Cancelling the timer afterwards
                                    // ends that thread after its single use.
                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            activity.runOnUiThread(() -> {
                                                EditorView editor = EditorView.this;
                                                int countReplacement = 0;
                                                int selStart = -1;
                                                int selEnd = -1;
                                                if (editor.getText() != null) {
                                                    boolean isEnd = false;
                                                    // For a case-insensitive replace both the text copy
                                                    // and the search string are lowercased, and the
                                                    // positions found in the copy are used on the real
                                                    // text.
                                                    String editorText = editor.getText().toString();
                                                    String replaceFrom;
                                                    if (editor.matchCase) {
                                                        replaceFrom = editor.replaceFromText;
                                                    } else {
                                                        editorText = editorText.toLowerCase();
                                                        replaceFrom = editor.replaceFromText.toLowerCase();
                                                    }
                                                    // The first match is looked for from the start of
                                                    // the range; only when it begins at or before
                                                    // replaceSelEnd does the loop run, otherwise the
                                                    // no-match toast is shown.
                                                    editor.replaceCursor = editorText.indexOf(replaceFrom, editor.replaceSelStart);
                                                    if (editor.replaceCursor > -1 && editor.replaceCursor <= editor.replaceSelEnd) {
                                                        while (!isEnd) {
                                                            if (editor.replaceCursor > -1 && editor.replaceCursor <= editor.replaceSelEnd) {
                                                                // Each replacement rebuilds the searchable copy and
                                                                // moves the range end by the length difference:
                                                                // replacing "cat" with "tiger" in a range ending at
                                                                // 10 moves the end to 12.
                                                                editor.getText().replace(editor.replaceCursor, editor.replaceCursor + replaceFrom.length(), editor.replaceToText);
                                                                editorText = editor.getText().toString();
                                                                if (!editor.matchCase) {
                                                                    editorText = editorText.toLowerCase();
                                                                }
                                                                countReplacement++;
                                                                // The range end moves with the text that follows it.
                                                                editor.replaceSelEnd += editor.replaceToText.length() - replaceFrom.length();
                                                                // selStart and selEnd follow the last replacement,
                                                                // so the final selection covers the text inserted
                                                                // last.
                                                                selStart = editor.replaceCursor;
                                                                selEnd = editor.replaceCursor + editor.replaceToText.length();
                                                                // The next search starts after the inserted text, so
                                                                // a replacement that contains the search text is not
                                                                // matched again: replacing "a" with "aa" in "a a"
                                                                // gives "aa a", resumes at 2, and next finds the "a"
                                                                // at 3.
                                                                editor.replaceCursor = editor.replaceCursor + editor.replaceToText.length();
                                                                editor.replaceCursor = editorText.indexOf(replaceFrom, editor.replaceCursor);
                                                            } else {
                                                                isEnd = true;
                                                            }
                                                        }
                                                        // Reaching this branch means at least one
                                                        // replacement happened. Clearing replaceFromText
                                                        // makes the next showReplaceDialog open the full
                                                        // dialog instead of the continue prompt.
                                                        if (countReplacement > 0) {
                                                            Toast.makeText(context.getApplicationContext(), context.getText(R.string.msgInfoReplacementDone) + " " + countReplacement, Toast.LENGTH_LONG).show();
                                                            editor.replaceFromText = "";
                                                        }
                                                        editor.requestFocus();
                                                        editor.setSelection(selStart, selEnd);
                                                    } else {
                                                        // No match began inside the range: the text is
                                                        // untouched and the search text is cleared.
                                                        Toast.makeText(context.getApplicationContext(), context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
                                                        editor.replaceFromText = "";
                                                    }
                                                }
                                                if (label != null) {
                                                    label.setVisibility(View.INVISIBLE);
                                                }
                                            });
                                            timer.cancel();
                                        }
                                    }, 200);
                                }
                            }
                        };
                        d.setNeutralButton(neutralText, neutralListener);
                        d.setNegativeButton(context.getText(R.string.dialogReplaceBtnNeg), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling resets the search, the replacement and the range, so
                                // the next call starts again with a fresh dialog.
                                EditorUtils.hideKeyboard(dialogEditTextSearch, context);

                                replaceFromText = "";
                                replaceToText = "";
                                replaceSelStart = 0;
                                replaceSelEnd = 0;
                                if (!isFocused()) {
                                    requestFocus();
                                }
                            }
                        });
                        d.show();

                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }

        } else { //продолжить замену с текущей позиции курсора или начать новую

            // Reached when a stepped replace was left unfinished. The cursor is read when the
            // prompt is built, so continuing resumes from where the selection ended at that
            // moment.
            int cursor = getSelectionEnd();
            AlertDialog.Builder d = new AlertDialog.Builder(context);
            d.setTitle(context.getText(R.string.dialogContinueReplacementTitle));
            d.setMessage(context.getText(R.string.dialogContinueReplacementMsg));
            d.setPositiveButton(context.getText(R.string.dialogContinueReplacementBtnPos), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    replaceCursor = cursor;
                    // The range and both texts kept from the earlier dialog are reused unchanged;
                    // only the starting point moves.
                    replaceNext(EditorView.this);
                }
            });
            d.setNegativeButton(context.getText(R.string.dialogContinueReplacementBtnNeg), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the search text before the recursive call makes it open the full
                    // replace dialog.
                    replaceFromText = "";
                    replaceCursor = 0; //сбрасываем позицию, с которой продолжать поиск
                    showReplaceDialog();
                }
            });
            d.show();
        }
    }

    // Функция обновления состояния кнопки Повтор
    public void updateRedoButton() {
        // Only the icon changes; redoAvailable is set and cleared by the watcher, clearHistory and
        // code outside this class.
        AppCompatImageButton buttonRedo = ((EditorActivity) context).findViewById(R.id.buttonRedo);
        if (buttonRedo != null) {
            if (redoAvailable) {
                buttonRedo.setImageDrawable(context.getDrawable(R.drawable.ic_btn_redo_on));
            } else {
                buttonRedo.setImageDrawable(context.getDrawable(R.drawable.ic_btn_redo_off));
            }
        }
    }

    // Функция применения настроек шрифта
    public void applyFontSettings(String fontFamily, int fontStyle, int fontSize, int fontLetterSpacing, int fontLineSpacing) {
        // The line-number view is restyled only when a value differs from the stored one. The
        // comparison must come before the fields are overwritten further down, or it would always
        // find no change.
        if (!readOnlyOneFile && MainActivity.showLineNumbers) {
            boolean needUpdate = !fontFamily.equals(this.fontFamily) || fontStyle != this.fontStyle || fontSize != this.fontSize || fontLineSpacing != this.fontLineSpacing || fontLetterSpacing != this.fontLetterSpacing;
            if (needUpdate) {
                EditorTextView lineNumbers = ((EditorActivity) context).findViewById(R.id.viewLineNumbers);
                if (lineNumbers != null) {
                    EditorUtils.applyTextStyle(lineNumbers, fontFamily, fontStyle, fontSize, fontLineSpacing);
                }
                // A font change moves the baselines, so the line numbers are recomputed on the
                // second draw from now.
                setDrawLineNumbers(true);
            }
        }

        setTypeface(Typeface.create(fontFamily, fontStyle));
        setTextSize(fontSize);
        // Letter step 2 gives 0.1 em; line step 1 gives a multiplier of 1.5 with no extra spacing
        // added.
        setLetterSpacing((float) (fontLetterSpacing * 0.05));
        setLineSpacing(0.0f, (float) (1 + (fontLineSpacing * 0.5)));
        this.fontFamily = fontFamily;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
        this.fontLetterSpacing = fontLetterSpacing;
        this.fontLineSpacing = fontLineSpacing;

        // При чтении большого файла по частям прокручиваем ScrollView с учётом нового размера шрифта
        if (readOnlyOneFile && bigFile && getStartIndexFile() > 0) {
            ViewParent viewParent = getParent();
            if (viewParent instanceof PagedScrollView) {
                PagedScrollView scrollView = (PagedScrollView) viewParent;
                scrollView.setScrollAvailable(false);
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, getFontSize() * 30);
                    }
                }, 250);
            }
        }
    }

    // Функция установки режима 'Только чтение'
    public void setReadOnlyMode() {
        // Without a key listener the view takes no typed input. The keyListener field still holds
        // the original, and the text turns to the read-only colour.
        setKeyListener(null);
        setCursorVisible(false); //скрыть курсор
        setTextColor(context.getColor(R.color.readOnlyModeColor)); //цвет текста в режиме просмотра
    }

    // Подсветка фрагмента текста, начинающегося с позиции offsetPos
    public void highlightSpans(String editorString, String offsetPos) {
        // offsetPos must be a decimal integer, since HighlightTask parses it. With inPlace set,
        // the spans found in the fragment are shifted by that offset and added to the current text
        // instead of replacing it.
        HighlightTask task = new HighlightTask(context, editorString, offsetPos);
        if (task.isAttached()) {
            task.inPlace = true;
            task.execute();
        }
    }

    // Поиск в большом файле, читаемом по частям
    public static int findNext(EditorView editor, int positionStart) {
        // Searches a big file opened in pages. On restart, or when the shown page holds no further
        // match and is not the last one, it starts a SearchTask and returns positionStart
        // unchanged; the task moves the selection itself when it succeeds. Otherwise it returns
        // the start of the match it selected in the shown page.
        BackgroundTask task;
        if (editor.restartSearch) {
            editor.currentFileOffset = 0;
            task = editor.new SearchTask(editor.context);
            if (!task.isAttached()) {
                return positionStart;
            }
        } else {
            boolean findedNext = false;
            //ищем в загруженном фрагменте, если он тот же, что и при прошлом поиске
            if (editor.getText() != null && editor.currentFileOffset == editor.startIndexFile) {
                int pos;
                if (editor.regExSearch) {
                    // In regex mode positionStart is ignored: find continues after the previous
                    // match of searchMatcher, which must already exist.
                    if (editor.searchMatcher.find()) {
                        pos = editor.searchMatcher.start();
                    } else {
                        pos = -1;
                    }
                } else {
                    String editorText = editor.getText().toString();
                    String findText;
                    if (editor.matchCase) {
                        findText = editor.searchText;
                    } else {
                        editorText = editorText.toLowerCase();
                        findText = editor.searchText.toLowerCase();
                    }
                    pos = editorText.indexOf(findText, positionStart);
                }
                if (pos > -1) {
                    int positionEnd;
                    if (editor.regExSearch) {
                        positionEnd = editor.searchMatcher.end();
                    } else {
                        positionEnd = pos + editor.searchText.length();
                    }
                    editor.requestFocus();
                    editor.setSelection(pos, positionEnd);
                    positionStart = pos;
                    findedNext = true;
                }
            }
            if (findedNext) {
                return positionStart;
            }
            // The shown page ends at or next to the file's end and is the last match's page, so
            // there is nothing further to read. With endFile 1000, an endIndexFile of 999 or more
            // ends the search with the no-match toast.
            if (editor.endIndexFile >= (editor.getEndFile() - 1) && editor.currentFileOffset >= editor.startIndexFile) {
                Toast.makeText(editor.context.getApplicationContext(), editor.context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
                if (editor.loopSearch) {
                    editor.searchText = "";
                }
                return positionStart;
            }
            // Otherwise a SearchTask reads on past this page, starting slightly before its end so
            // that a match crossing the page edge is not lost.
            task = editor.new SearchTask(editor.context);
            if (!task.isAttached()) {
                return positionStart;
            }
        }
        task.execute();
        return positionStart;
    }

    public static int findNextRegEx(EditorView editor, int positionStart) {
        // A start of 0 or less continues from the matcher's current position. A positive start
        // uses find(int), which resets the matcher and searches from that index, so the find
        // button passes -1 to move on from the last match.
        boolean searchNext = positionStart <= 0 ? editor.searchMatcher.find() : editor.searchMatcher.find(positionStart);
        if (searchNext) {
            // On success the match is selected and its start returned. On failure the value passed
            // in is returned unchanged, so a failed call does not move the search position.
            positionStart = editor.searchMatcher.start();
            int positionEnd = editor.searchMatcher.end();
            editor.requestFocus();
            editor.setSelection(positionStart, positionEnd);
        } else {
            Toast.makeText(editor.context.getApplicationContext(), editor.context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
            if (editor.loopSearch) {
                editor.searchText = "";
            }
        }
        return positionStart;
    }

    // Функция поиска текста в заданном направлении
    public static int findPrevious(EditorView editor, int positionStart) {
        // The direction field decides the search: forward uses indexOf from positionStart;
        // backward uses lastIndexOf, which finds a match starting at or before positionStart. In
        // "abcabc", searching "abc" backward from 2 finds 0.
        if (editor.getText() != null) {
            String editorText = editor.getText().toString();
            String findText;
            if (editor.matchCase) {
                findText = editor.searchText;
            } else {
                editorText = editorText.toLowerCase();
                findText = editor.searchText.toLowerCase();
            }
            int pos;
            if (editor.searchDirection > 0) {
                pos = editorText.indexOf(findText, positionStart);
            } else {
                pos = editorText.lastIndexOf(findText, positionStart);
            }
            if (pos > -1) {
                // The selection ends at the match start plus the original search text's length,
                // which is also the length used for a lowercased search.
                int positionEnd = pos + editor.searchText.length();
                editor.requestFocus();
                editor.setSelection(pos, positionEnd);
                positionStart = pos;
            } else {
                // On failure positionStart comes back unchanged, and with loop search the search
                // text is cleared so the next press starts a new search.
                Toast.makeText(editor.context, editor.context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
                if (editor.loopSearch) {
                    editor.searchText = "";
                }
            }
        }
        return positionStart;
    }

    // Функция поиска следующего вхождения заменяемого текста
    public static void replaceNext(EditorView editor) {
        // Finds the next match at or after replaceCursor and accepts it only if it begins at or
        // before replaceSelEnd. On success the match is selected and the replace bar is opened if
        // not already open; on failure the bar closes, a toast is shown and the search text is
        // cleared.
        int positionStart;
        if (editor.getText() != null) {
            String findText;
            String editorText = editor.getText().toString();
            if (editor.matchCase) {
                findText = editor.replaceFromText;
            } else {
                editorText = editorText.toLowerCase();
                findText = editor.replaceFromText.toLowerCase();
            }
            // indexOf treats a negative start as 0, so a replaceCursor of -1 searches from the
            // beginning of the text.
            editor.replaceCursor = editorText.indexOf(findText, editor.replaceCursor);
            if (editor.replaceCursor > -1 && editor.replaceCursor <= editor.replaceSelEnd) {
                positionStart = editor.replaceCursor;
                int positionEnd = editor.replaceCursor + findText.length();
                editor.requestFocus();
                boolean found = false;
                // Control characters are not visible when selected, so for them the cursor is
                // placed just after the match instead of selecting it; the length check keeps that
                // position inside the text.
                for (String controlCharacter : editor.controlCharacters) {
                    if (findText.equals(controlCharacter)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    editor.setSelection(positionStart, positionEnd);
                } else if (positionEnd <= editorText.length()) {
                    editor.setSelection(positionEnd);
                }
                // An open bar is reused; its title still shows the texts it was created with.
                if (editor.actionMode == null) {
                    editor.actionMode = editor.getReplaceActionMode();
                }
            } else {
                if (editor.actionMode != null) {
                    // Finishing the bar runs onDestroyActionMode, which clears actionMode and
                    // requests focus, so focus is only requested directly when no bar was open.
                    editor.actionMode.finish();
                } else {
                    editor.requestFocus();
                }
                Toast.makeText(editor.context, editor.context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
                editor.replaceFromText = "";
            }
        }
    }

    /**
     * Builds the bar used for stepping through matches; its two actions are both handled in
     * onActionItemClicked, one replacing the current match and one skipping it.
     */
    private ActionMode getReplaceActionMode() {
        return startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater menuInflater = actionMode.getMenuInflater();
                menuInflater.inflate(R.menu.menu_replace, menu);
                String[] arrayControlCharacters = context.getResources().getStringArray(R.array.controlCharacter);
                String sSearchText = replaceFromText;
                // Labels replace the raw characters only when the resource array has exactly as
                // many entries as controlCharacters, which keeps index k of one pointing at entry
                // k of the other.
                if (arrayControlCharacters.length == controlCharacters.length) { //подпись спецсимвола вместо самого символа для искомого текста
                    int k = 0;
                    for (String controlCharacter : controlCharacters) {
                        if (replaceFromText.equals(controlCharacter)) {
                            sSearchText = arrayControlCharacters[k];
                            break;
                        }
                        k++;
                    }
                }
                String sReplaceText = replaceToText;
                if (arrayControlCharacters.length == controlCharacters.length) { //подпись спецсимвола вместо самого символа для текста замены
                    int k = 0;
                    for (String controlCharacter : controlCharacters) {
                        if (replaceToText.equals(controlCharacter)) {
                            sReplaceText = arrayControlCharacters[k];
                            break;
                        }
                        k++;
                    }
                }
                sSearchText = context.getText(R.string.dialogReplaceSearchText) + ": " + sSearchText;
                actionMode.setTitleOptionalHint(false);
                actionMode.setTitle(sSearchText);
                sReplaceText = context.getText(R.string.dialogReplaceNewText) + ": " + sReplaceText;
                actionMode.setSubtitle(sReplaceText);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // The replace action has no break, so it falls into the skip case. Replacing moves
                // replaceCursor past the new text and skipping moves it past the match: from a
                // match "cat" at 4 replaced by "tiger", replacing resumes at 9 and skipping at 7.
                int countReplace = 0;
                switch (menuItem.getItemId()) {
                    case R.id.menuReplaceGo:
                        if (getText() != null) {
                            // Depends on replaceCursor still pointing at the match that
                            // replaceNext selected; the range end is shifted by the length
                            // difference just as in replace-all.
                            getText().replace(replaceCursor, replaceCursor + replaceFromText.length(), replaceToText);
                            replaceSelEnd += replaceToText.length() - replaceFromText.length();
                            setSelection(replaceCursor, replaceCursor + replaceToText.length());
                            countReplace = replaceToText.length();
                        } else {
                            return false;
                        }
                    case R.id.menuReplaceNext:
                        if (menuItem.getItemId() == R.id.menuReplaceNext) {
                            countReplace = replaceFromText.length();
                        }
                        replaceCursor += countReplace;
                        replaceNext(EditorView.this);
                        break;
                    default:
                        return false;
                }
                // Returning false leaves the bar open after each action, so the user can step
                // through all matches.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clearing the field lets replaceNext or startSearchMode open a new bar later.
                EditorView.this.actionMode = null;
                requestFocus();
            }
        });
    }

    /**
     * The bar's custom view holds the search field, a find button and an options button. Pressing
     * find with the same text and unchanged options continues the last search; anything else
     * starts a new one.
     */
    private ActionMode getSearchActionMode() {
        return startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View dialogView = inflater.inflate(R.layout.dialog_search, null, false);
                    if (dialogView != null) {
                        try {
                            AppCompatEditText searchEdit = dialogView.findViewById(R.id.dialogSearchText);
                            ImageButton buttonFind = dialogView.findViewById(R.id.dialogSearchBtnStart);
                            // Each time the bar opens, the first search starts from the beginning
                            // again rather than at the cursor.
                            searchFromSelection = false;
                            buttonFind.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    String chapterText = "";
                                    String textEdit;
                                    if (searchEdit.getText() != null) {
                                        textEdit = searchEdit.getText().toString();
                                    } else {
                                        textEdit = "";
                                    }
                                    int newSearchPos;
                                    // Continuing: big files go through findNext, regex through
                                    // findNextRegEx, and plain text through findPrevious with a
                                    // start just past the current match (forward) or just before
                                    // it (backward).
                                    if (searchText != null && searchText.equals(textEdit) && !searchOptionsChanged) { //продолжение поиска с прежним условием
                                        if (searchText.isEmpty()) {
                                            return;
                                        }
                                        if (readOnlyOneFile && bigFile) {
                                            if (regExSearch) {
                                                // If the last regex match did not reach the end of
                                                // the page, the search goes on from the match's end;
                                                // otherwise it starts from 0 of the next page.
                                                int startPos = !searchMatcher.hitEnd() ? searchMatcher.end() : 0;
                                                newSearchPos = findNext(EditorView.this, startPos);
                                            } else {
                                                // With searchPos 10 and the text "foo", the next
                                                // search in the page starts at 13.
                                                newSearchPos = findNext(EditorView.this, searchPos + searchText.length());
                                            }
                                        } else if (regExSearch) {
                                            newSearchPos = findNextRegEx(EditorView.this, -1);
                                        } else if (getSearchDirection() > 0) {
                                            newSearchPos = findPrevious(EditorView.this, searchPos + searchText.length());
                                        } else {
                                            // With loop search, a backward search that has reached
                                            // the start wraps to the end of the text. For a text
                                            // of 50 characters searchPos becomes 50 and
                                            // lastIndexOf runs from 49.
                                            if (loopSearch && getSearchDirection() < 0) {
                                                if (searchPos < 1 && getText() != null) {
                                                    searchPos = getText().toString().length();
                                                }
                                            }
                                            newSearchPos = findPrevious(EditorView.this, searchPos - 1);
                                        }
                                    } else { //новое условие поиска
                                        // New search: the position and the compiled pattern are
                                        // dropped, and the options-changed flag is cleared so the
                                        // next press with the same text continues.
                                        searchText = textEdit;
                                        searchPos = 0;
                                        searchPattern = null;
                                        searchMatcher = null;
                                        if (searchOptionsChanged) {
                                            searchOptionsChanged = false;
                                        }
                                        // An empty search text stops here, having left searchText
                                        // empty, so the next press starts a new search again.
                                        if (textEdit.isEmpty()) {
                                            return;
                                        }
                                        // Big files always start at the file's beginning.
                                        // Otherwise a forward search starts at the selection end
                                        // and a backward one just before the selection start.
                                        if (!(readOnlyOneFile && bigFile) && searchFromSelection) { //если задано начать поиск с позиции курсора
                                            searchFromSelection = false;
                                            if (getSearchDirection() > 0) {
                                                searchPos = getSelectionEnd();
                                            } else {
                                                searchPos = getSelectionStart() - 1;
                                            }
                                        }
                                        if (regExSearch) {
                                            int options = matchCase ? 0 : Pattern.CASE_INSENSITIVE;
                                            try {
                                                searchPattern = Pattern.compile(searchText, options);
                                            } catch (Throwable e) {
                                                // With no pattern there is nothing to continue, so the
                                                // same text starts a new search next time.
                                                searchText = "";
                                                Toast.makeText(context, context.getString(R.string.msgInfoErrorInvalidRegEx), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        // A new search in a big file begins at byte 0. If a later
                                        // page is shown, the first page is read and shown before
                                        // the search starts.
                                        if (readOnlyOneFile && bigFile) {
                                            if (startIndexFile > 0) { //если показан не первый фрагмент файла, возвращаемся к началу файла
                                                PagedScrollView scrollView = ((Activity) context).findViewById(R.id.vMyScroll);
                                                if (scrollView != null) {
                                                    Uri u = getUriFILENAME();
                                                    String scheme = u.getScheme();
                                                    if (scheme != null) {
                                                        if (scheme.equals("content")) {
                                                            if (DocumentFileResolver.fromUri(context, u).canRead()) {
                                                                try {
                                                                    // The content scheme is read through a file
                                                                    // descriptor from the content resolver, taking at
                                                                    // most one page from the start of the file and
                                                                    // decoding it with the file's code page.
                                                                    ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(u, "r");
                                                                    if (parcelFileDescriptor != null) {
                                                                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                                                        long fileSize = parcelFileDescriptor.getStatSize();
                                                                        if (fileSize > 0) {
                                                                            int blockSize;
                                                                            // Reads are capped at one page, the size also set as
                                                                            // the fragment end below.
                                                                            if (fileSize > MainActivity.PAGE_SIZE) {
                                                                                blockSize = MainActivity.PAGE_SIZE;
                                                                            } else {
                                                                                blockSize = (int) fileSize;
                                                                            }
                                                                            try {
                                                                                byte[] block = new byte[blockSize];
                                                                                Os.read(fileDescriptor, block, 0, blockSize);
                                                                                chapterText = new String(block, getCodePage());
                                                                            } catch (UnsupportedEncodingException | ErrnoException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                        parcelFileDescriptor.close();
                                                                    }
                                                                } catch (Throwable e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        } else if (scheme.equals("file")) {
                                                            // File URIs are read from the resolved path; when
                                                            // the file reports no size, the whole stream is read
                                                            // in 1024-byte pieces instead.
                                                            String path = EditorUtils.resolveFilePath(context, u);
                                                            if (path != null) {
                                                                File file = new File(path);
                                                                if (file.exists()) {
                                                                    try {
                                                                        FileInputStream fis = new FileInputStream(file);
                                                                        FileDescriptor fileDescr = fis.getFD();
                                                                        long fileSize = file.length();
                                                                        try {
                                                                            if (fileSize <= 0) { //читаем поток до конца по частям, если размер файла неизвестен
                                                                                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                                                                byte[] b = new byte[1024];
                                                                                int bytesRead;
                                                                                while ((bytesRead = fis.read(b, 0, 1024)) != -1) {
                                                                                    bo.write(b, 0, bytesRead);
                                                                                }
                                                                                bo.flush();
                                                                                chapterText = bo.toString(getCodePage());
                                                                            } else {
                                                                                int blockSize;
                                                                                if (fileSize > MainActivity.PAGE_SIZE) {
                                                                                    blockSize = MainActivity.PAGE_SIZE;
                                                                                } else {
                                                                                    blockSize = (int) fileSize;
                                                                                }
                                                                                byte[] block = new byte[blockSize];
                                                                                Os.read(fileDescr, block, 0, blockSize);
                                                                                chapterText = new String(block, getCodePage());
                                                                            }
                                                                        } catch (UnsupportedEncodingException | ErrnoException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        fis.close();
                                                                    } catch (IOException | SecurityException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // The page indexes are reset only when some text was
                                                        // read; on any read failure chapterText stays empty
                                                        // and the shown page is kept.
                                                        if (!chapterText.isEmpty()) {
                                                            setStartIndexFile(0);
                                                            setEndIndexFile(MainActivity.PAGE_SIZE);
                                                        }
                                                    }
                                                    if (!chapterText.isEmpty()) {
                                                        // The first page is shown with scrolling disabled,
                                                        // and the scroll to the top is posted so it runs
                                                        // after the new text has been laid out.
                                                        scrollView.setScrollAvailable(false);
                                                        openText(chapterText);
                                                        requestFocus();
                                                        setSelection(0);
                                                        scrollView.post(new Runnable() {
                                                            public void run() {
                                                                scrollView.fullScroll(View.FOCUS_UP);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                            // Makes findNext ignore the shown page and start a
                                            // SearchTask from byte 0. The regex matcher built here
                                            // covers the shown text, and SearchTask replaces it
                                            // for every block it reads.
                                            restartSearch = true;
                                            if (regExSearch) {
                                                if (searchPattern == null || getText() == null) {
                                                    return;
                                                }
                                                searchMatcher = searchPattern.matcher(getText().toString());
                                            }
                                            newSearchPos = findNext(EditorView.this, searchPos);
                                        } else if (regExSearch) {
                                            // A failed compile leaves searchPattern null, so the
                                            // search ends here without a result.
                                            if (searchPattern == null || getText() == null) {
                                                return;
                                            }
                                            searchMatcher = searchPattern.matcher(getText().toString());
                                            newSearchPos = findNextRegEx(EditorView.this, searchPos);
                                        } else {
                                            if (loopSearch && getSearchDirection() < 0) {
                                                if (searchPos < 1 && getText() != null) {
                                                    // A backward new search with loop search starts at
                                                    // the last character; for 50 characters searchPos
                                                    // becomes 49.
                                                    searchPos = getText().toString().length() - 1;
                                                }
                                            }
                                            newSearchPos = findPrevious(EditorView.this, searchPos);
                                        }
                                    }
                                    // The returned position becomes the base for the next press.
                                    // When findNext started a SearchTask, it returns the unchanged
                                    // start, and the task's onPostExecute sets searchPos again if
                                    // it finds a match.
                                    searchPos = newSearchPos;
                                }
                            });
                            // Opens a dialog of search options. The direction radio buttons change
                            // searchDirection at once, so the direction captured before the dialog
                            // opened is kept in oldSearchDirection for comparison.
                            AppCompatImageButton buttonOptions = dialogView.findViewById(R.id.dialogSearchBtnOptions);
                            buttonOptions.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    if (inflater != null) {
                                        View dialogView = inflater.inflate(R.layout.dialog_search_options, null, false);
                                        if (dialogView != null) {
                                            AppCompatCheckBox checkBoxMatchCase = dialogView.findViewById(R.id.dialogSearchCheckBoxMatchCase);
                                            checkBoxMatchCase.setChecked(matchCase);
                                            AppCompatCheckBox checkBoxRegEx = dialogView.findViewById(R.id.dialogSearchCheckBoxRegEx);
                                            checkBoxRegEx.setChecked(regExSearch);
                                            AppCompatCheckBox checkBoxLoop = dialogView.findViewById(R.id.dialogSearchCheckBoxLoopSearch);
                                            checkBoxLoop.setChecked(loopSearch);
                                            AppCompatCheckBox checkBoxPosition = dialogView.findViewById(R.id.dialogSearchCheckBoxPosition);
                                            RadioGroup radioGroup = dialogView.findViewById(R.id.dialogSearchRadioGroup);
                                            int oldSearchDirection = getSearchDirection();
                                            // Big files can only be searched forward from the
                                            // start, so the direction and position controls stay
                                            // hidden for them.
                                            if (!(readOnlyOneFile && bigFile)) {
                                                RadioButton radioButtonForward = dialogView.findViewById(R.id.dialogSearchRadioButtonForward);
                                                RadioButton radioButtonBack = dialogView.findViewById(R.id.dialogSearchRadioButtonBack);

                                                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                    @SuppressLint("NonConstantResourceId")
                                                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                        switch (checkedId) {
                                                            case R.id.dialogSearchRadioButtonForward:
                                                                setSearchDirection(1);
                                                                // Choosing a direction also ticks "from cursor", so
                                                                // a direction change normally starts the next search
                                                                // at the selection.
                                                                checkBoxPosition.setChecked(true);
                                                                break;
                                                            case R.id.dialogSearchRadioButtonBack:
                                                                setSearchDirection(-1);
                                                                checkBoxPosition.setChecked(true);
                                                                break;
                                                        }
                                                    }
                                                });
                                                // Regex search has no backward mode; the group is
                                                // shown only for plain search, and the regex box
                                                // hides or shows it as it is toggled.
                                                if (!regExSearch) {
                                                    radioGroup.setVisibility(View.VISIBLE);
                                                }
                                                if (getSearchDirection() > 0) {
                                                    if (radioButtonForward != null) {
                                                        radioButtonForward.toggle();
                                                    }
                                                } else if (getSearchDirection() < 0) {
                                                    if (radioButtonBack != null) {
                                                        radioButtonBack.toggle();
                                                    }
                                                }
                                                checkBoxRegEx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        radioGroup.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                                                    }
                                                });
                                                checkBoxPosition.setVisibility(View.VISIBLE);
                                                // Runs after the toggle above, whose listener has
                                                // just ticked this box, so the dialog always opens
                                                // with it cleared.
                                                checkBoxPosition.setChecked(false); //всегда сбрасываем позицию поиска
                                            }
                                            AlertDialog.Builder b = new AlertDialog.Builder(context);
                                            // The selection is saved before focus is cleared, so
                                            // that the OK handler can move the cursor back if it
                                            // shifted.
                                            int selStart = getSelectionStart();
                                            int selEnd = getSelectionEnd();

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { //скрываем курсор без вывода клавиатуры
                                                if (readOnlyOneFile) {
                                                    clearFocus();
                                                }
                                            }
                                            b.setTitle(context.getText(R.string.dialogSearchOptionsTitle));
                                            b.setCancelable(false);
                                            b.setView(dialogView);
                                            b.setPositiveButton(context.getText(R.string.dialogSearchOptionsBtn), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialoginterface, int i) {
                                                    // Computed before the fields are overwritten, since
                                                    // it compares old values with the boxes. Loop search
                                                    // is not part of it, so changing only that option
                                                    // does not force a new search.
                                                    searchOptionsChanged = matchCase != checkBoxMatchCase.isChecked() || regExSearch != checkBoxRegEx.isChecked() || searchFromSelection != checkBoxPosition.isChecked() || oldSearchDirection != getSearchDirection();
                                                    matchCase = checkBoxMatchCase.isChecked();
                                                    regExSearch = checkBoxRegEx.isChecked();
                                                    loopSearch = checkBoxLoop.isChecked();
                                                    // For big files searchFromSelection keeps its value,
                                                    // since the box is hidden for them.
                                                    if (!(readOnlyOneFile && bigFile)) {
                                                        searchFromSelection = checkBoxPosition.isChecked();
                                                    }
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { //возвращаем курсор, если он сместился
                                                        if (readOnlyOneFile) {
                                                            requestFocus();
                                                            // When the cursor moved while the dialog was open, a
                                                            // forward search puts it back at the old selection
                                                            // end and a backward one at the old selection start.
                                                            if (getSearchDirection() > 0) {
                                                                if (getSelectionEnd() == selEnd) {
                                                                    return;
                                                                }
                                                                setSelection(selEnd);
                                                            } else {
                                                                if (getSelectionStart() == selStart) {
                                                                    return;
                                                                }
                                                                setSelection(selStart);
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                            b.show();
                                        }
                                    }
                                }
                            });
                            // The inflated layout becomes the bar's content; a failure while
                            // building it is only printed, leaving the bar empty.
                            actionMode.setCustomView(dialogView);
                            searchEdit.requestFocus();
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                }
                // Returning true lets the bar appear even when building its view failed.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                requestFocus();
                // Clearing the search text makes the next bar begin a new search instead of
                // continuing.
                searchText = "";
                EditorView.this.actionMode = null;
            }
        });
    }

    private int getSearchDirection() {
        return searchDirection;
    }

    private void setSearchDirection(int searchDirection) {
        this.searchDirection = searchDirection;
    }

    // Функция сброса режима при создании или отображении файла
    public void resetFile() {
        // setTextChanged(false) runs while fileName still holds the old name, so the title loses
        // its change mark before the name is cleared; with the name already empty the title would
        // not be updated.
        clearHistory();
        resetSearch();
        setReadOnlyOneFile(false);
        setTextChanged(false);
        setBigFile(false);
        setFILENAME("");
        setUriFILENAME(null);
        setCodePage(MainActivity.defaultCodePage);
    }

    // Сброс данных для повтора удалённого текста
    public final void resetRedoData() {
        // The same cleared state as the field initialisers: no text, and -1 for both positions.
        undoText = "";
        undoSpanPos = undoPos = -1;
    }

    // Функция сброса параметров поиска и замены
    public void resetSearch() {
        // Restores the search defaults: no text, no position (-1), forward direction, and a
        // restart from the file's first byte for big files.
        searchText = "";
        searchPos = -1;
        replaceFromText = "";
        replaceToText = "";
        replaceCursor = -1;
        currentFileOffset = 0;
        restartSearch = true;
        setSearchDirection(1); //направление поиска - вперёд
    }

    // Функция очистки буферов истории редактирования
    public void clearHistory() {
        // The three lists are cleared together, keeping them parallel. The redo icon is only
        // refreshed when redo was available.
        posText.clear();
        oldText.clear();
        newCountText.clear();
        if (redoAvailable) {
            redoAvailable = false;
            resetRedoData();
            updateRedoButton();
        }
    }

    // Функция запуска панели управления Поиском в файле
    public void startSearchMode() {
        // Does nothing while another bar, search or replace, is open.
        if (actionMode == null) {
            actionMode = getSearchActionMode();
        }
    }

    // Функция отрисовки на холсте
    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // The underline and line numbers are only for editing mode; read-only views draw nothing
        // extra.
        super.onDraw(canvas);

        //Если включен режим стандартного редактора, отрисовываем линию под строкой с курсором
        if (!readOnlyOneFile && MainActivity.underlineCurrentLine && getBaseline() > 0) {

            // The underline follows the line of the selection end and is one pixel tall, two
            // pixels below that line's baseline, across the full layout width.
            Layout layout = getLayout();
            int endSelectLine = layout.getLineForOffset(getSelectionEnd());
            int baseline = layout.getLineBaseline(endSelectLine); //базовая линия строки с символом позиции курсора

            int paddingLeft = getPaddingLeft();
            canvas.drawRect(paddingLeft, baseline + 2, paddingLeft + layout.getWidth(), baseline + 3, cursorPaint);
        }

        // Отображение нумерации строк
        if (!readOnlyOneFile && MainActivity.showLineNumbers) {
            // Takes the line count of text opened since the last draw, so the watcher only
            // refreshes the numbers when the count later changes.
            if (layoutPending) {
                layoutPending = false;
                lastLineCount = getLayout().getLineCount();
            }
            if (drawLineNumbers) {
                // The request is served one draw late: the first onDraw after it only raises the
                // tick, and the second clears the flag and starts LineNumberTask.
                if (lineNumbersTicks < 1) { //пропускаем одну отрисовку перед нумерацией
                    lineNumbersTicks++;
                } else {
                    lineNumbersTicks = 0;
                    drawLineNumbers = false;
                    BackgroundTask task = new LineNumberTask(context);
                    if (task.isAttached()) {
                        task.execute();
                    }
                }
            }
        }
    }

    // Функции получения актуальных данных
    public String getFILENAME() {
        return fileName;
    }
    public Uri getUriFILENAME() {
        return fileUri;
    }
    public String getCodePage() {
        return codePage;
    }
    public ActionMode getActionMode() {
        return actionMode;
    }
    public int getCursorPosText() {
        return cursorPosText;
    }
    public String getFontFamily() {
        return fontFamily;
    }
    public int getFontStyle() {
        return fontStyle;
    }
    public int getFontSize() {
        return fontSize;
    }
    public int getFontLetterSpacing() {
        return fontLetterSpacing;
    }
    public int getFontLineSpacing() {
        return fontLineSpacing;
    }
    public long getStartIndexFile() {
        return startIndexFile;
    }
    public long getEndIndexFile() {
        return endIndexFile;
    }
    public long getEndFile() {
        return endFile;
    }
    public boolean getSpansCompleted() {
        return spansCompleted;
    }
    public int getChangeCounter() {
        return changeCounter;
    }
    public int getChangeCounterAll() {
        return changeCounterAll;
    }
    /**
     * These getters return the live history lists, not copies, so a change through them changes
     * the editor's history.
     */
    public List<Integer> getNewCountText() {
        return newCountText;
    }
    public List<Integer> getPosText() {
        return posText;
    }
    public List<String> getOldText() {
        return oldText;
    }
    public int getLastCountLines() {
        return lastCountLines;
    }

    public Boolean getTextChanged() {
        return textChanged;
    }

    // Функции установки значений
    public void setFILENAME(String newFileName) {
        fileName = newFileName;
    }
    public void setUriFILENAME(Uri newFileUri) {
        fileUri = newFileUri;
    }
    public void setCodePage(String currentCodePage) {
        codePage = currentCodePage;
    }
    public void setReadOnlyOneFile(boolean currentReadOnly) {
        readOnlyOneFile = currentReadOnly;
    }
    public void setBigFile(boolean bigFile) {
        this.bigFile = bigFile;
    }
    public void setCursorPosText(int cursorPosText) {
        this.cursorPosText = cursorPosText;
    }
    public void setStartIndexFile(long currentStartIndexFile) {
        startIndexFile = currentStartIndexFile;
    }
    public void setEndIndexFile(long currentEndIndexFile) {
        endIndexFile = currentEndIndexFile;
    }
    public void setEndFile(long endFile) {
        this.endFile = endFile;
    }
    public void setSpansCompleted(boolean spansCompleted) {
        this.spansCompleted = spansCompleted;
    }
    public void setChangeCounter(int changeCounter) {
        this.changeCounter = changeCounter;
    }
    public void setChangeCounterAll(int changeCounter) {
        this.changeCounterAll = changeCounter;
    }
    /**
     * The setters replace whole lists, so callers must keep the three lists the same length.
     */
    public void setNewCountText(List<Integer> newCountText) {
        this.newCountText = newCountText;
    }
    public void setPosText(List<Integer> posText) {
        this.posText = posText;
    }
    public void setOldText(List<String> oldText) {
        this.oldText = oldText;
    }
    public void setOpenFileFlag(Boolean openFileFlag) {
        this.openFileFlag = openFileFlag;
    }
    public void setDrawLineNumbers(boolean drawLineNumbers) {
        // Resetting the tick ensures that every new request waits one draw before numbering
        // starts.
        this.drawLineNumbers = drawLineNumbers;
        this.lineNumbersTicks = 0;
    }
    public void setLastCountLines(int lastCountLines) {
        this.lastCountLines = lastCountLines;
    }

    public void setTextChanged(Boolean textChanged) {
        // Only a real change of the flag updates the title: the part of fileName after its last
        // slash, prefixed with "*" while there are unsaved changes, so "docs/note.txt" shows as
        // "*note.txt". With an empty name or a finishing activity, only the flag changes.
        if (this.textChanged != textChanged) {
            String fileName = getFILENAME();
            if (!fileName.isEmpty()) {
                EditorActivity activity = (EditorActivity) context;
                if (!activity.isFinishing()) {
                    TitleBar actionBar = activity.getTitleBar();
                    if (actionBar != null) {
                        String modFlag;
                        String lastChar;
                        int indexShowChar = fileName.lastIndexOf('/');
                        if (indexShowChar >= 0) {
                            lastChar = fileName.substring(indexShowChar + 1);
                        } else {
                            lastChar = fileName;
                        }
                        modFlag = textChanged ? "*" : "";
                        actionBar.setTitleText(modFlag + lastChar);
                    }
                }
            }
            this.textChanged = textChanged;
        }
    }

    /**
     * Both callbacks run in order for each change. beforeTextChanged records the edit in the
     * history and strips colour spans from the region about to change; onTextChanged refreshes
     * line numbers, completes the counter update and recolours the affected tag, script block or
     * word. The private fields carry state from one callback to the other.
     */
    public final TextWatcher textWatcher = new TextWatcher() {
        private Editable spanText;
        private int spanStart;
        private int spanEnd;
        private int scriptOpen;
        private int scriptOpenEnd;
        private int scriptClose;
        private int scriptCloseEnd;
        private int scriptBodyStart;
        private int scriptTagEnd;
        private int lengthDelta;
        // Separators used to find a word's boundaries and a tag name's end; delimiterPositions has
        // one slot per separator and is reused by each search.
        private final String[] whitespaces = {" ", "\t", "\n", "\r", "\f"};
        private final int[] delimiterPositions = new int[whitespaces.length];
        private int wordStart;
        private int wordEnd;
        private String lowerText;
        private String scriptTag;
        private boolean insideScript;
        private boolean scriptEdited;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //выполнение действий только в режиме редактирования
            if (!readOnlyOneFile) {

                // False only for a call with empty text and zero start, count and after, such as
                // setting empty text on an empty editor; such calls leave history and redo data
                // alone.
                boolean isInit = !s.toString().isEmpty() || count != 0 || start != 0 || after != 0;
                if (isInit && !openFileFlag) {
                    // The first change after openingFile is set is kept as redo data: the replaced
                    // text, its start, and the length of what replaced it.
                    if (openingFile) {
                        openingFile = false;
                        if (getText() != null) { //запоминаем заменяемый текст для возможности его восстановления
                            undoPos = start;
                            undoText = getText().toString().substring(start, start + count);
                            undoSpanPos = after;
                            redoAvailable = true;
                            updateRedoButton();
                        }
                    } else {
                        // At the limit the oldest entry is dropped from all three lists, so with
                        // undoLimit 10 the lists shrink to 9 and grow back to 10 with the entry
                        // added below.
                        if (changeCounter.equals(undoLimit)) {
                            if (posText.size() > 0 && oldText.size() > 0 && newCountText.size() > 0) {
                                posText.remove(0);
                                oldText.remove(0);
                                newCountText.remove(0);
                                changeCounter--;
                            }
                        }
                        if (getText() != null) {
                            posText.add(start);
                            String text = getText().toString();
                            oldText.add(text.substring(start, start + count));
                            newCountText.add(after);
                            pendingCountIncrement = true;
                            setTextChanged(true);
                            changeCounterAll++;

                            // Any new edit discards pending redo data.
                            if (redoAvailable) {
                                redoAvailable = false;
                                resetRedoData();
                                updateRedoButton();
                            }
                        }
                    }
                }

                //подготовка к обновлению подсветки тэгов
                if (MainActivity.syntaxHighlight) {
                    // Incremental recolouring needs a completed full pass, and is skipped for the
                    // change that opens a file.
                    if (!openFileFlag && spansCompleted) {
                        lowerText = s.toString().toLowerCase();
                        scriptEdited = false;
                        scriptBodyStart = -1;
                        scriptTag = "";
                        // Finds the nearest "<script" that begins before the edit. With start 0,
                        // fromIndex -1 finds nothing, and the generic tag branch runs instead.
                        scriptOpen = lowerText.lastIndexOf("<script", start - 1);
                        if (scriptOpen != -1) {
                            scriptOpenEnd = lowerText.indexOf(">", scriptOpen + 1);
                        } else {
                            scriptOpenEnd = -1;
                        }
                        scriptClose = lowerText.lastIndexOf("</script>", start - 1);
                        if (scriptOpen != -1) {
                            // When the last "</script>" before the edit closes an older block, the
                            // close that belongs to this block is looked for after it.
                            if (scriptClose == -1 || scriptClose < scriptOpen) {
                                scriptClose = lowerText.indexOf("</script>", scriptOpen + 1);
                            }
                        }
                        if (scriptClose != -1) {
                            scriptCloseEnd = lowerText.indexOf(">", scriptClose + 1);
                        } else {
                            scriptCloseEnd = -1;
                        }
                        spanStart = -1;
                        if (scriptOpen != -1) { //если перед позицией правки есть тэг script
                            // The edit lies inside the opening script tag itself, so that tag's
                            // text is kept in scriptTag for the name check in onTextChanged.
                            if (start <= scriptOpenEnd) { //если редактируем сам тэг <script>, готовим его строку для корректировки цвета тэгов и параметров
                                spanStart = scriptOpen;
                                spanEnd = lowerText.indexOf(">", scriptOpen + 1) + 1;
                                if (spanStart != -1 && spanEnd > 0) {
                                    scriptTag = lowerText.substring(spanStart, spanEnd);
                                }
                                //если изменение идёт в имени тэга script, перекрашиваем весь блок скрипта
                                scriptEdited = start <= scriptOpen + 7;
                                if (scriptEdited) {
                                    scriptBodyStart = spanStart;
                                    spanEnd = lowerText.indexOf("</script", scriptBodyStart + 1);
                                    if (spanEnd == -1) {
                                        spanEnd = lowerText.length();
                                    }
                                }
                            } else { //если редактируем после первого <script>
                                // Inside the block only an edit reaching the closing tag matters;
                                // edits to script code keep their colours as they are.
                                if (scriptClose != -1 && (start + count) > scriptClose) {
                                    if (start <= scriptCloseEnd) { //если редактируем </script>, готовим его строку для корректировки цвета
                                        spanStart = scriptClose;
                                        spanEnd = lowerText.indexOf("</script>", scriptCloseEnd);
                                        if (spanEnd == -1) {
                                            spanEnd = lowerText.length();
                                        }
                                        scriptEdited = true;
                                    } else {
                                        //готовим обычный тэг после скрипта
                                        spanStart = lowerText.lastIndexOf("<", start);
                                        spanEnd = lowerText.indexOf(">", start) + 1;
                                        // An edit strictly inside an HTML comment clears nothing.
                                        // For "<!-- x -->" the span is 0 to 10, and an edit at 6
                                        // lies after position 3 and ends by 7, so it is skipped.
                                        if (lowerText.startsWith("<!--", spanStart) && lowerText.startsWith("-->", spanEnd - 3) && start > spanStart + 3 && (start + count) <= spanEnd - 3) {
                                            spanStart = -1;
                                            spanEnd = 0;
                                        }
                                        if (spanStart != -1 && spanEnd > 0) {
                                            scriptTag = lowerText.substring(spanStart, spanEnd);
                                        }
                                    }
                                }
                            }
                        } else { //ищем ближайший тэг и готовим его к корректировке цвета тэгов и параметров
                            // The nearest "<" at or before the edit and the next ">" after it
                            // bound the tag that is cleared and recoloured.
                            if (start > 0) {
                                spanStart = lowerText.lastIndexOf("<", start);
                            } else {
                                spanStart = 0;
                            }
                            spanEnd = lowerText.indexOf(">", start) + 1;
                            if (lowerText.startsWith("<!--", spanStart) && lowerText.startsWith("-->", spanEnd - 3) && start > spanStart + 3 && (start + count) <= spanEnd - 3) {
                                spanStart = -1;
                                spanEnd = 0;
                            }
                            if (spanStart != -1 && spanEnd > 0) {
                                scriptTag = lowerText.substring(spanStart, spanEnd);
                            }
                        }
                        if (getText() != null) {
                            // Spans are removed from the old text before it changes, so the
                            // recolouring in onTextChanged starts from plain text.
                            if (spanStart != -1 && spanEnd > 0) { //снимаем подсветку с изменяемого фрагмента
                                Editable span = getText();
                                ForegroundColorSpan[] foreSpans = span.getSpans(spanStart, spanEnd, ForegroundColorSpan.class);
                                for (ForegroundColorSpan foreSpan : foreSpans) {
                                    span.removeSpan(foreSpan);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!readOnlyOneFile) {
                //показать нумерацию строк
                if (MainActivity.showLineNumbers && getLayout() != null) {
                    int currentLineCount = getLayout().getLineCount();
                    if (currentLineCount != lastLineCount) {
                        lastLineCount = getLayout().getLineCount();
                        if (!openFileFlag) {
                            setDrawLineNumbers(true);
                            EditorTextView lineNumberView = ((EditorActivity) context).findViewById(R.id.viewLineNumbers);
                            if (lineNumberView != null) {
                                EditorUtils.updateLineNumbers(lineNumberView, lastCountLines);
                                EditorUtils.applyTextStyle(lineNumberView, fontFamily, fontStyle, fontSize, fontLineSpacing);
                            }
                        }
                    }
                }

                // счётчик правок текста увеличиваем после записи правки в историю
                if (pendingCountIncrement) {
                    // Completes the counter update that beforeTextChanged prepared, so
                    // changeCounter matches the number of entries added.
                    changeCounter++;
                    pendingCountIncrement = false;
                }

                if (MainActivity.syntaxHighlight) { //если режим с подсветкой
                    if (!openFileFlag) {

                        // Positive for insertions and negative for deletions; it decides how far
                        // the tag search looks for the closing ">".
                        lengthDelta = count - before;
                        //снимаем подсветку со вставленного текста
                        if (count > 1) {
                            if (getText() != null) {
                                ForegroundColorSpan[] foreSpans;
                                spanText = getText();
                                foreSpans = spanText.getSpans(start, start + count, ForegroundColorSpan.class);
                                for (ForegroundColorSpan foreSpan : foreSpans) {
                                    spanText.removeSpan(foreSpan);
                                }
                            }
                        }
                        lowerText = s.toString().toLowerCase();
                        // An edited script name or closing tag recolours from the recorded start
                        // up to the ">" after "</script", or to the end of the text.
                        if (scriptEdited) {
                            scriptEdited = false;
                            if (scriptBodyStart != -1) {
                                scriptTagEnd = lowerText.indexOf("</script", scriptBodyStart + 1); //учитываем пробел перед треугольной скобкой
                                if (scriptTagEnd != -1) {
                                    scriptTagEnd = lowerText.indexOf(">", scriptTagEnd + 1);
                                }
                                if (scriptTagEnd == -1) {
                                    scriptTagEnd = lowerText.length() - 1;
                                }
                                highlightSpans(lowerText.substring(scriptBodyStart, scriptTagEnd + 1), String.valueOf(scriptBodyStart));
                            }
                        } else {
                            // The last ">" before the edit is found first, and the "<script"
                            // before it marks a possible script block around the edit.
                            scriptOpen = lowerText.lastIndexOf(">", start - 1);
                            if (scriptOpen != -1) { //если есть тэг, ищем позицию начала блока script
                                scriptOpen = lowerText.lastIndexOf("<script", scriptOpen);
                                if (scriptOpen != -1) {
                                    scriptOpenEnd = lowerText.indexOf(">", scriptOpen + 1);
                                } else {
                                    scriptOpenEnd = -1;
                                }
                            }
                            insideScript = false;
                            if (scriptOpen != -1) { //проверяем, не находимся ли между <script> и </script>
                                scriptClose = lowerText.lastIndexOf("</script>", start - 1);
                                if (scriptClose == -1) {
                                    scriptClose = lowerText.indexOf("</script>", start);
                                    if (scriptClose != -1) {
                                        scriptCloseEnd = lowerText.indexOf(">", scriptClose + 1);
                                    } else {
                                        scriptCloseEnd = -1;
                                    }
                                } else {
                                    scriptCloseEnd = lowerText.indexOf(">", scriptClose + 1);
                                }
                                // The edit counts as inside script when it lies after the opening
                                // tag's ">" and not beyond the closing tag's ">", or when no
                                // closing tag exists.
                                if (scriptOpenEnd != -1 && (start > scriptOpenEnd)) {
                                    if (scriptClose != -1) { //если есть блок /script
                                        if (scriptCloseEnd != -1 && start <= scriptCloseEnd) {
                                            insideScript = true;
                                        }
                                    } else {
                                        insideScript = true;
                                    }
                                }
                            }
                            if (insideScript) {
                                // Inside script only an edit that reaches "</script>" is
                                // recoloured, from that tag to the next "</script>" plus its 9
                                // characters, or to the end of the text.
                                if (scriptClose != -1 && (start + count - 1) >= scriptClose) { //правка дошла до </script>
                                    spanStart = scriptClose;
                                    spanEnd = lowerText.indexOf("</script>", scriptCloseEnd);
                                    if (spanEnd == -1) {
                                        spanEnd = lowerText.length();
                                    } else {
                                        spanEnd += 9;
                                    }
                                    highlightSpans(lowerText.substring(spanStart, spanEnd), String.valueOf(spanStart));
                                }
                            } else { //правка текста вне блока script: ищем открывающий тэг до позиции курсора
                                if (start > 0) {
                                    // Inserted text containing a closing script tag is recoloured
                                    // from that tag; otherwise from the nearest "<" before the
                                    // edit.
                                    if (lowerText.substring(start, start + count).contains("</script>")) {
                                        spanStart = lowerText.indexOf("</script>", start);
                                    } else {
                                        spanStart = lowerText.lastIndexOf("<", start - 1);
                                    }
                                } else {
                                    spanStart = 0;
                                }
                                spanEnd = 0;
                                // For an insertion the tag end is looked for after the inserted
                                // text; for a deletion right after the edit point.
                                if (lengthDelta > 0) { //если делаем вставку
                                    spanEnd = lowerText.indexOf(">", start + count) + 1;
                                } else if (start > 0) { //если делаем удаление
                                    spanEnd = lowerText.indexOf(">", start) + 1;
                                }
                                // Without an enclosing tag the word around the edit is recoloured,
                                // so entities such as "&amp;" regain their colour.
                                if (spanStart == -1 || spanEnd <= 0) { //тэг не найден - подсвечиваем слово вокруг правки
                                    if (!lowerText.isEmpty()) {
                                        int k = 0;
                                        for (String ch : whitespaces) {
                                            delimiterPositions[k++] = lowerText.lastIndexOf(ch, start);
                                        }
                                        // After sorting, the last slot is the nearest separator
                                        // before the edit, or -1 when there is none, in which case
                                        // the word starts at 0.
                                        Arrays.sort(delimiterPositions);
                                        wordStart = delimiterPositions[whitespaces.length - 1];
                                        if (wordStart == -1) {
                                            wordStart = 0;
                                        }
                                        k = 0;
                                        for (String ch : whitespaces) {
                                            delimiterPositions[k++] = lowerText.indexOf(ch, start + count);
                                        }
                                        // After sorting ascending, the first non-negative slot is
                                        // the nearest separator after the edit; with none the word
                                        // runs to the end.
                                        Arrays.sort(delimiterPositions);
                                        wordEnd = -1;
                                        for (int delimiterPosition : delimiterPositions) {
                                            if (delimiterPosition > -1) {
                                                wordEnd = delimiterPosition;
                                                break;
                                            }
                                        }
                                        if (wordEnd == -1) {
                                            wordEnd = lowerText.length();
                                        }
                                        // Fragments of 2 characters or fewer are not recoloured.
                                        // In "a &lt; b" with an edit inside "&lt;", the fragment "
                                        // &lt;" runs from the space before it to the space after
                                        // it and is recoloured.
                                        if ((wordEnd - wordStart) > 2) {
                                            highlightSpans(lowerText.substring(wordStart, wordEnd), String.valueOf(wordStart));
                                        }
                                    }
                                } else {
                                    // An edit to a "<script" name uses the tag text that
                                    // beforeTextChanged stored in scriptTag, taking the name up to
                                    // the first separator or up to the character before the last.
                                    if (lowerText.startsWith("<script", spanStart) && start < (spanStart + 7)) { //если правка текста в имени тэга "<script"
                                        int k = 0;
                                        for (String ch : whitespaces) {
                                            delimiterPositions[k++] = scriptTag.indexOf(ch);
                                        }
                                        Arrays.sort(delimiterPositions);
                                        int pos = -1;
                                        for (int delimiterPosition : delimiterPositions) {
                                            if (delimiterPosition > -1) {
                                                pos = delimiterPosition;
                                                break;
                                            }
                                        }
                                        String tagName;
                                        if (pos == -1) {
                                            tagName = scriptTag.substring(1, scriptTag.length() - 1);
                                        } else {
                                            tagName = scriptTag.substring(1, pos);
                                        }
                                        // A name other than "script" means the block loses its
                                        // script status, so its spans are removed up to the end of
                                        // the next "</script>", or to the end of the text.
                                        if (!tagName.equals("script")) { //тэг script был изменён - снимаем подсветку до конца бывшего блока скрипта
                                            scriptClose = lowerText.indexOf("</script>", start);
                                            if (scriptClose != -1) {
                                                spanEnd = lowerText.indexOf(">", scriptClose + 1) + 1;
                                            } else {
                                                spanEnd = lowerText.length() - 1 + 1;
                                            }
                                            if (getText() != null) {
                                                ForegroundColorSpan[] foreSpans;
                                                spanText = getText();
                                                foreSpans = spanText.getSpans(spanStart, spanEnd, ForegroundColorSpan.class);
                                                for (ForegroundColorSpan foreSpan : foreSpans) {
                                                    spanText.removeSpan(foreSpan);
                                                }
                                            }
                                        }
                                    }
                                    highlightSpans(lowerText.substring(spanStart, spanEnd), String.valueOf(spanStart));
                                }
                            }
                        }
                    }
                }
            }
            // Cleared at the end of every call, so the flag covers a single change.
            if (openFileFlag) {
                openFileFlag = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Scans text one character at a time, recording colour, start and end of each span in three
     * parallel lists, with positions relative to text. onPostExecute applies them with offset
     * added, either to the current text in place or to a fresh copy that replaces it.
     */
    public class HighlightTask extends BackgroundTask {
        public boolean inPlace = false;
        public final String[] separators = {" ", "\t", "\n", "\r", "\f"};
        public final ArrayList<Integer> spanColors = new ArrayList<>();
        public final ArrayList<Integer> spanStarts = new ArrayList<>();
        public final ArrayList<Integer> spanEnds = new ArrayList<>();
        public int offset = 0;
        public String text = "";

        public HighlightTask(Context context, String... strings) {
            super(context);
            // A first string is the text; a second, present only when exactly two are given, is a
            // decimal offset parsed with Integer.parseInt.
            if (strings.length > 0) {
                text = strings[0];
                if (strings.length == 2) {
                    offset = Integer.parseInt(strings[1]);
                }
            }
        }

        @Override
        public void doInBackground() { //подсветка кода в фоновом потоке
            if (text != null) {
                ArrayList<Integer> quotesStarts = new ArrayList<>();
                ArrayList<Integer> quotesEnds = new ArrayList<>();
                int[] delimiterPositions = new int[separators.length];
                int entityStart = -1;
                int spanStart = -1;
                int i = 0;
                boolean isInScript = false;
                while (i < text.length()) {
                    int next = i + 1;
                    String sChar = text.substring(i, next);
                    switch (sChar) {
                        case "&":
                            // "&" starts a possible entity; a later "&" restarts it, and "<" and
                            // ">" cancel it.
                            entityStart = i;
                            break;
                        case ";":
                            if (entityStart != -1) {
                                int entityLength = next - entityStart;
                                // Entity length counts both "&" and ";". Only lengths 4 to 9 are
                                // coloured. For example "&amp;" is 5 and is coloured, while "&a;"
                                // is 3 and is not.
                                if (entityLength >= 4 && entityLength < 10) {
                                    spanColors.add(namesColor);
                                    spanStarts.add(entityStart);
                                    spanEnds.add(next);
                                } else {
                                    i = next;
                                }
                                entityStart = -1;
                                continue;
                            }
                            break;
                        case "<": {
                            int commentStart = text.indexOf("<!--", i);
                            // A comment runs from "<!--" through the next "-->" and is skipped as
                            // a whole; inside a script block it is skipped without colour. An
                            // unterminated "<!--" just skips its four characters.
                            if (commentStart == i) { //для комментариев
                                int commentEnd = text.indexOf("-->", commentStart + 4);
                                if (commentEnd != -1) {
                                    if (!isInScript) {
                                        spanColors.add(infoColor);
                                        spanStarts.add(commentStart);
                                        spanEnds.add(commentEnd + 3);
                                    }
                                    i = commentEnd + 3;
                                } else {
                                    i += 4;
                                }
                                entityStart = -1;
                                continue;
                            }
                            // A plain "<" only remembers where a possible tag begins; colouring
                            // happens when its ">" is reached.
                            spanStart = i;
                            i = next;
                            entityStart = -1;
                            continue;
                        }
                        case ">": {
                            if (spanStart >= 0) {
                                String nameTag = text.substring(spanStart, next);
                                // The last two characters show whether the tag ends with "/>" or
                                // "?>", which makes the closing span two characters long.
                                String twoEndNameTag = nameTag.substring(nameTag.length() - 2);
                                int k = 0;
                                // The first separator inside the tag ends its name. In "<div
                                // class=x>" that is the space at 4, so the name is "div" and the
                                // parameters start at 5.
                                for (String delim : separators) {
                                    delimiterPositions[k++] = nameTag.indexOf(delim);
                                }
                                Arrays.sort(delimiterPositions);
                                int nameTagEndPos = -1;
                                for (int delimiterPosition : delimiterPositions) {
                                    if (delimiterPosition > -1) {
                                        nameTagEndPos = delimiterPosition;
                                        break;
                                    }
                                }
                                boolean ok = false;
                                int paramsStart = -1; //позиция начала параметров тэга
                                if (nameTagEndPos != -1) {
                                    // A name is accepted when it is 1 to 100 characters long,
                                    // contains no quotes, and starts with "!", "?", "/" or a
                                    // letter, with a letter required right after "!".
                                    if (nameTagEndPos > 1 && nameTagEndPos - 1 <= 100) {
                                        boolean isCorrectSymbols = !nameTag.substring(1, nameTagEndPos).contains("\"");
                                        if (isCorrectSymbols) {
                                            isCorrectSymbols = !nameTag.substring(1, nameTagEndPos).contains("'");
                                        }
                                        if (isCorrectSymbols) {
                                            ok = "!?/abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(nameTag.substring(1, 2));
                                            if (ok && nameTag.indexOf("!") == 1) {
                                                ok = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(nameTag.substring(2, 3));
                                            }
                                        }
                                        if (ok) {
                                            paramsStart = nameTagEndPos + 1;
                                        }
                                    }
                                } else {
                                    // Without a separator the whole tag is the name, and the same
                                    // rules are applied to it.
                                    if (nameTag.length() - 2 <= 100) {
                                        boolean isCorrectSymbols = !nameTag.contains("\"");
                                        if (isCorrectSymbols) {
                                            isCorrectSymbols = !nameTag.contains("'");
                                        }
                                        if (isCorrectSymbols) {
                                            ok = "!?/abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(nameTag.substring(1, 2));
                                            if (ok && nameTag.indexOf("!") == 1) {
                                                ok = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(nameTag.substring(2, 3));
                                            }
                                        }
                                    }
                                }
                                // Inside a script block a valid tag is coloured only when it is
                                // "</script>", which also ends the block.
                                if (ok && isInScript) { //внутри скрипта подсвечиваем только закрывающий тэг </script>
                                    if (nameTagEndPos != -1) {
                                        isInScript = !nameTag.substring(1, nameTagEndPos).equalsIgnoreCase("/script");
                                    } else {
                                        isInScript = !nameTag.substring(1, nameTag.length() - 1).equalsIgnoreCase("/script");
                                    }
                                    if (isInScript) {
                                        ok = false;
                                    }
                                }
                                if (ok) {
                                    // "<!" followed by a letter, as in "<!doctype html>", gets the
                                    // exclamation colour instead of the tag colour.
                                    boolean isSpecialTagName = nameTag.indexOf("!") == 1;
                                    if (isSpecialTagName) {
                                        isSpecialTagName = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(nameTag.substring(2, 3));
                                    }
                                    // Without quotes a tag with parameters gets three spans. For
                                    // "<a href=x>" they are 0 to 2 for "<a", 3 to 9 for "href=x"
                                    // and 9 to 10 for ">", and the space at 2 stays uncoloured.
                                    if (paramsStart > 0) {
                                        boolean isCorrectSymbols = !nameTag.contains("'");
                                        if (isCorrectSymbols) {
                                            isCorrectSymbols = !nameTag.contains("\"");
                                        }
                                        if (isCorrectSymbols) { //если нет кавычек одинарных и двойных, подсвечиваем тэг и параметры
                                            spanColors.add(isSpecialTagName ? exclamationColor : tagColor);
                                            spanStarts.add(spanStart);
                                            spanEnds.add(spanStart + paramsStart - 1);
                                            // "<?...?>" and tags ending in "/>" get a
                                            // two-character closing span; all others get one
                                            // character.
                                            boolean isClosedSpan = nameTag.indexOf("<?") == 0 && twoEndNameTag.equals("?>") || (twoEndNameTag.equals("/>"));
                                            spanColors.add(parameterColor);
                                            spanStarts.add(spanStart + paramsStart);
                                            spanEnds.add(next - (isClosedSpan ? 2 : 1));
                                            spanColors.add(isSpecialTagName ? exclamationColor : tagColor);
                                            spanStarts.add(next - (isClosedSpan ? 2 : 1));
                                            spanEnds.add(next);
                                        } else { //подсвечиваем значения в кавычках отдельно
                                            // Quoted values are coloured only when both quote
                                            // kinds occur an even number of times; otherwise the
                                            // tag stays uncoloured and the scan moves on.
                                            int singlesQuotes = 0;
                                            int doublesQuotes = 0;
                                            //проверяем парность кавычек
                                            int sSinglesQuotesPos = nameTag.indexOf("'", 0);
                                            if (sSinglesQuotesPos != -1) {
                                                singlesQuotes = nameTag.length() - nameTag.replace("'", "").length();
                                            }
                                            int sDoublesQuotesPos = nameTag.indexOf("\"", 0);
                                            if (sDoublesQuotesPos != -1) {
                                                doublesQuotes = nameTag.length() - nameTag.replace("\"", "").length();
                                            }
                                            if (singlesQuotes % 2 == 0 && doublesQuotes % 2 == 0) {
                                                //собираем позиции значений в кавычках
                                                int searchFrom;
                                                while (sSinglesQuotesPos != -1 || sDoublesQuotesPos != -1) {
                                                    //если апостроф раньше двойных кавычек или двойных кавычек нет, берём одинарные кавычки
                                                    if (sSinglesQuotesPos != -1 && (sDoublesQuotesPos == -1 || sDoublesQuotesPos >= sSinglesQuotesPos)) {
                                                        searchFrom = sSinglesQuotesPos + 1;
                                                        int endPos = nameTag.indexOf("'", searchFrom);
                                                        if (endPos != -1) {
                                                            searchFrom = endPos + 1;
                                                            quotesStarts.add(sSinglesQuotesPos + spanStart);
                                                            quotesEnds.add(spanStart + searchFrom);
                                                        }
                                                    } else {
                                                        searchFrom = sDoublesQuotesPos + 1;
                                                        int endPos = nameTag.indexOf("\"", searchFrom);
                                                        if (endPos != -1) {
                                                            searchFrom = endPos + 1;
                                                            quotesStarts.add(sDoublesQuotesPos + spanStart);
                                                            quotesEnds.add(spanStart + searchFrom);
                                                        }
                                                    }
                                                    sSinglesQuotesPos = nameTag.indexOf("'", searchFrom);
                                                    sDoublesQuotesPos = nameTag.indexOf("\"", searchFrom);
                                                }
                                                spanColors.add(isSpecialTagName ? exclamationColor : tagColor);
                                                spanStarts.add(spanStart);
                                                spanEnds.add(spanStart + paramsStart - 1);
                                                int startPos = spanStart + paramsStart;
                                                // Parameter and string spans alternate. A parameter
                                                // span appears only where text lies between the
                                                // previous value's end and the next value's start,
                                                // so adjacent values produce no empty spans.
                                                for (int j = 0; j < quotesStarts.size(); j++) { // параметр между концом предыдущего значения и началом следующего
                                                    if (startPos < quotesStarts.get(j)) {
                                                        spanColors.add(parameterColor);
                                                        spanStarts.add(startPos);
                                                        spanEnds.add(quotesStarts.get(j));
                                                    }
                                                    spanColors.add(stringColor);
                                                    spanStarts.add(quotesStarts.get(j));
                                                    spanEnds.add(quotesEnds.get(j));
                                                    startPos = quotesEnds.get(j);
                                                }
                                                boolean isClosedSpan = nameTag.indexOf("<?") == 0 && twoEndNameTag.equals("?>") || (twoEndNameTag.equals("/>"));
                                                if (startPos < next - (isClosedSpan ? 2 : 1)) {
                                                    spanColors.add(parameterColor);
                                                    spanStarts.add(startPos);
                                                    spanEnds.add(next - (isClosedSpan ? 2 : 1));
                                                }
                                                spanColors.add(isSpecialTagName ? exclamationColor : tagColor);
                                                spanStarts.add(next - (isClosedSpan ? 2 : 1));
                                                spanEnds.add(next);
                                                quotesStarts.clear();
                                                quotesEnds.clear();
                                            } else {
                                                i = next;
                                            }
                                        }
                                    } else {
                                        // A tag without parameters starting with "<?" is coloured
                                        // only when it ends in "?>"; any other valid tag is
                                        // coloured whole.
                                        if (nameTag.indexOf("<?") == 0) {
                                            if (twoEndNameTag.equals("?>")) {
                                                spanColors.add(tagColor);
                                                spanStarts.add(spanStart);
                                                spanEnds.add(next);
                                            }
                                        } else {
                                            spanColors.add(isSpecialTagName ? exclamationColor : tagColor);
                                            spanStarts.add(spanStart);
                                            spanEnds.add(next);
                                        }
                                    }
                                    // Every valid tag updates the script state: true after an
                                    // opening "script" tag and false after any other tag name.
                                    isInScript = nameTagEndPos != -1 ? nameTag.substring(1, nameTagEndPos).equalsIgnoreCase("script") : nameTag.substring(1, nameTag.length() - 1).equalsIgnoreCase("script");
                                }
                                i++;
                                entityStart = -1;
                                spanStart = -1;
                                continue;
                            }
                            i = next;
                            entityStart = -1;
                            continue;
                        }
                        default:
                            break;
                    }
                    i = next;
                }
            }
        }

        @Override
        public void onPostExecute() {
            // In-place results are added to the current text without removing anything; this path
            // relies on beforeTextChanged and onTextChanged having cleared old spans in the
            // region.
            if (inPlace) {
                Editable builder = getText();
                if (spanStarts.size() > 0 && builder != null) {
                    for (int i = 0; i < spanStarts.size(); i++) {
                        ForegroundColorSpan span = new ForegroundColorSpan(spanColors.get(i));
                        builder.setSpan(span, offset + spanStarts.get(i), spanEnds.get(i) + offset, NO_FLAGS);
                    }
                    // Only a pass that found spans marks highlighting complete; until then the
                    // watcher does no incremental recolouring.
                    spansCompleted = true;
                }
            } else {
                // For a full pass, a new spannable copy of the text replaces the editor content.
                // The cursor is then restored to cursorPosText, or to the end of a shorter text.
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                if (spanStarts.size() > 0) {
                    for (int i = 0; i < spanStarts.size(); i++) {
                        ForegroundColorSpan span = new ForegroundColorSpan(spanColors.get(i));
                        builder.setSpan(span, offset + spanStarts.get(i), spanEnds.get(i) + offset, NO_FLAGS);
                    }
                    spansCompleted = true;
                }
                try {
                    // Requests new line numbers, since replacing the whole text rebuilds the
                    // layout.
                    drawLineNumbers = true;
                    setText(builder);
                    setSelection(Math.min(getCursorPosText(), builder.length()));
                } catch (OutOfMemoryError error) {
                    System.gc();
                    Toast.makeText(context, R.string.msgOutOfMemory, Toast.LENGTH_LONG).show();
                }
                setEnabled(true);
                requestFocus();
                // The second selection is applied only when cursorPosText lies within the final
                // text.
                if (getText() != null && cursorPosText >= 0 && cursorPosText <= getText().toString().length()) {
                    setSelection(cursorPosText);
                }
                TextView label = ((Activity) context).findViewById(R.id.labelOpenFile);
                if (label != null && label.getVisibility() == View.VISIBLE) {
                    label.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Reads the file named by fileUri in blocks of one page, decodes each with codePage and
     * searches it, stopping at the first match. onPostExecute then shows that block as the editor
     * text and selects the match, or reports no match or a read error.
     */
    public class SearchTask extends BackgroundTask {
        public String foundText = "";
        public String errorMessage = "";
        public long fileOffset = 0;
        public long fileSize = 0;
        public int searchPosition = -1;
        /**
         * Evaluated when the task is created: true when the shown page is no longer the page of
         * the last match.
         */
        public final boolean offsetChanged = !(currentFileOffset == startIndexFile);
        public int blockStartPos = 0; //позиция начала поиска в прочитанном блоке
        public TextView label;

        public SearchTask(Context context) {
            super(context);
            if (isAttached()) {
                // The label stays visible until onPostExecute hides it.
                label = ((Activity) context).findViewById(R.id.labelOpenFile);
                label.setText(R.string.msgSearchText);
                label.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void doInBackground() {
            ParcelFileDescriptor parcelFileDescriptor = null;
            FileDescriptor fileDescriptor = null;
            long statSize = 0;
            try {
                // Open failures leave fileDescriptor null and set a read error or a permission
                // message, which onPostExecute shows instead of searching.
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, "r");
                if (parcelFileDescriptor != null) {
                    fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    statSize = parcelFileDescriptor.getStatSize();
                } else {
                    errorMessage = context.getString(R.string.msgInfoErrorReadFile);
                }
            } catch (IOException e) {
                errorMessage = context.getString(R.string.msgInfoErrorReadFile);
            } catch (SecurityException e) {
                errorMessage = context.getString(R.string.msgInfoErrorPermissionDenied);
            }
            if (fileDescriptor != null) {
                try {
                    fileOffset = 0;
                    // Offsets in the file count bytes, so the overlap is the search text's length
                    // in bytes.
                    int searchBytes = searchText.getBytes(codePage).length;
                    // Three starting points: byte 0 on restart; the page of the last match, from
                    // searchPos, when another page is shown; or just before the shown page's end
                    // otherwise. With endIndexFile 5000 and a 3-byte search text, reading starts
                    // at 4997.
                    if (restartSearch) {
                        restartSearch = false;
                    } else if (offsetChanged) { // продолжаем поиск в ранее найденном фрагменте файла
                        fileOffset = currentFileOffset;
                        blockStartPos = searchPos;
                    } else if ((endIndexFile - searchBytes) > 0) {
                        fileOffset = endIndexFile - searchBytes;
                    }
                    fileSize = statSize;
                    byte[] block = new byte[MainActivity.PAGE_SIZE];
                    int blockShift = 0;
                    long readEnd;
                    do {
                        if (searchPosition != -1) {
                            break;
                        }
                        // With r bytes left and r below one page, the read is moved back to start
                        // exactly one page before the file end, and blockShift becomes the page
                        // size minus r, the bytes already searched.
                        int rest = (int) (fileSize - fileOffset);
                        if (rest < MainActivity.PAGE_SIZE) { //последний блок читаем целиком до конца файла
                            fileOffset = fileSize - MainActivity.PAGE_SIZE;
                            blockShift = MainActivity.PAGE_SIZE - rest;
                        }
                        // lseek returns the new offset, so readEnd is the byte position just after
                        // the data read.
                        readEnd = Os.lseek(fileDescriptor, fileOffset, OsConstants.SEEK_SET) + Os.read(fileDescriptor, block, 0, MainActivity.PAGE_SIZE);
                        String blockText = new String(block, codePage);
                        foundText = blockText;
                        // blockShift counts bytes; the search skips the characters that they hold.
                        int charShift = new String(block, 0, blockShift, codePage).length();
                        if (regExSearch) {
                            // The matcher is rebuilt for each block, and the last one is kept so
                            // onPostExecute can read the match bounds from it.
                            searchMatcher = searchPattern.matcher(blockText);
                            // Both start positions are relative to the block. charShift keeps a
                            // shifted last block from matching again in bytes it already covered.
                            if (searchMatcher.find(blockStartPos + charShift)) {
                                searchPosition = searchMatcher.start();
                            }
                        } else {
                            String searchStr;
                            if (matchCase) {
                                searchStr = searchText;
                            } else {
                                blockText = blockText.toLowerCase();
                                searchStr = searchText.toLowerCase();
                            }
                            // A case-insensitive search lowercases the decoded block and the
                            // search text; the position found is a character index in the block.
                            searchPosition = blockText.indexOf(searchStr, blockStartPos + charShift);
                        }
                        // If nothing is found, the next block starts searchBytes bytes before the
                        // end of this one. A match that straddles the block boundary then still
                        // falls wholly inside the next block.
                        if (searchPosition == -1) { //следующий блок начинаем с перекрытием на длину искомой строки
                            // With a block ending at byte 6000 and a 4-byte search text, the next
                            // read starts at 5996.
                            fileOffset = readEnd - searchBytes;
                            blockStartPos = 0;
                        }
                    } while (readEnd < fileSize);
                } catch (ErrnoException | InterruptedIOException | UnsupportedEncodingException e) {
                    errorMessage = context.getString(R.string.msgInfoErrorReadFile);
                }
            } else {
                errorMessage = context.getString(R.string.msgInfoErrorReadFile);
            }
            // The descriptor is closed whether the search succeeded, found nothing or failed.
            if (parcelFileDescriptor != null) { //закрываем файл
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPostExecute() {
            if (label != null) {
                label.setVisibility(View.INVISIBLE);
            }
            if (searchPosition > -1) { //нашли - показываем прочитанный блок и выделяем найденное
                // The found block becomes the shown page, and currentFileOffset matches it so the
                // next findNext searches the shown text first.
                setStartIndexFile(fileOffset);
                setEndIndexFile(fileOffset + MainActivity.PAGE_SIZE);
                openText(foundText);
                searchPos = searchPosition; //позиция для продолжения поиска
                currentFileOffset = fileOffset;
                requestFocus();
                int selStart;
                int selEnd;
                if (regExSearch) {
                    selStart = searchMatcher.start();
                    selEnd = searchMatcher.end();
                } else {
                    selStart = searchPos;
                    // A plain match is selected for the search text's length in characters, taken
                    // from the block start found above.
                    selEnd = selStart + searchText.length();
                }
                setSelection(selStart, selEnd);
            } else {
                // A read error clears the search text, so the next press starts a new search
                // instead of repeating the failed one.
                if (errorMessage.isEmpty()) {
                    Toast.makeText(context.getApplicationContext(), context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    searchText = "";
                }
                if (loopSearch) {
                    searchText = "";
                }
            }
        }
    }

    /**
     * The constructor takes the layout, baseline, line count and text while on the UI thread;
     * doInBackground works on that snapshot, and onPostExecute passes the arrays and a sizing
     * string to the line-number view.
     */
    public class LineNumberTask extends BackgroundTask {
        public int[] lineBaselines;
        public int[] lineNumbers;
        public final Layout layout;
        public final int baseline;
        public final int lineCount;
        public final String text;
        public final EditorTextView lineNumberView;
        public final TextView labelView;
        public String numberText = "1\n";
        public boolean labelShown = false;

        public LineNumberTask(Context context) {
            super(context);
            layout = getLayout();
            baseline = getBaseline();
            lineCount = getLineCount();
            text = getText() == null ? "" : getText().toString();
            EditorActivity activity = (EditorActivity) context;
            lineNumberView = activity.findViewById(R.id.viewLineNumbers);
            labelView = ((Activity) context).findViewById(R.id.labelOpenFile);
            if (isAttached()) {
                if (!text.isEmpty()) {
                    // The progress label appears only for more than 1000 lines, and labelShown
                    // makes onPostExecute hide only a label that this task showed.
                    if (lineCount > 1000) { //надпись о процессе нумерации только при большом количестве строк
                        if (labelView != null) {
                            labelView.setText(R.string.msgInfoLineNumbers);
                            labelView.setVisibility(View.VISIBLE);
                            labelShown = true;
                        }
                    }
                }
            }
        }

        @Override
        public void doInBackground() {

            // With no positive baseline or no text, nothing is computed: both arrays stay null and
            // the count drops to 1.
            if (baseline > 0 && !text.isEmpty()) {
                lineBaselines = new int[lineCount]; //базовые линии строк
                lineNumbers = new int[lineCount]; //номера строк (с учётом переноса строк)
                int currentNumber = 1; //текущий номер строки

                // Without wrapping every layout line gets its own number, so line i is numbered i
                // plus 1.
                if (!MainActivity.wordWrap) {
                    for (int i = 0; i < lineCount; i++) {
                        lineBaselines[i] = layout.getLineBaseline(i);
                        lineNumbers[i] = i + 1;
                    }
                    lastCountLines = lineCount;
                } else { //нумеруем только строки, начинающиеся после перевода строки
                    // With wrapping, a number is given only to a line that follows a line
                    // containing "\n"; continuation lines keep 0. A first text line wrapped over
                    // two screen lines and then "xyz" gives numbers 1, 0 and 2.
                    boolean countCurrent = true;
                    for (int i = 0; i < lineCount; i++) {
                        lineBaselines[i] = layout.getLineBaseline(i);
                        int endLine = layout.getLineForVertical(lineBaselines[i]); //номер строки по вертикали
                        int startIndex = layout.getLineStart(endLine);
                        int stopIndex = layout.getLineEnd(endLine);
                        if (countCurrent) {
                            lineNumbers[i] = currentNumber;
                            currentNumber++;
                        }
                        countCurrent = text.substring(startIndex, stopIndex).contains("\n");
                    }
                    // currentNumber is one past the last number given, so subtracting 1 gives the
                    // count of numbered lines.
                    lastCountLines = currentNumber - 1;
                }
                // The view text is "1" padded with spaces to the digit count of the largest
                // number, so 120 lines give two spaces and then "1".
                numberText = "";
                String currentText = String.valueOf(lastCountLines);
                for (int i = 1; i < currentText.length(); i++) {
                    numberText = numberText.concat(" ");
                }
                numberText = numberText.concat("1\n");
            } else {
                lastCountLines = 1;
            }
        }

        @Override
        public void onPostExecute() {
            if (lineNumberView != null) {
                lineNumberView.setArrBaseLine(lineBaselines);
                lineNumberView.setArrNumLines(lineNumbers);
                //Подгоняем высоту поля нумерации под все строки
                if (lineNumberView.arrBaseLine != null && lineNumberView.arrNumLines != null) {
                    int heightWindow = lineNumberView.getHeight();
                    int deltaTextY = lineNumberView.getLineHeight();
                    int baseLine = lineNumberView.getBaseline();
                    int deltaY = lineNumberView.getLastBaselineToBottomHeight();
                    int lastLine = lineNumberView.arrBaseLine[lineNumberView.arrBaseLine.length - 1];
                    if (lastLine > heightWindow) {
                        // The new height is the last baseline plus one line height, minus the
                        // view's first baseline, plus the space under its last baseline.
                        lineNumberView.setHeight(lastLine + deltaTextY - baseLine + deltaY);
                    } else if (lastLine + deltaTextY - baseLine + deltaY < heightWindow) {
                        lineNumberView.setHeight(lastLine + deltaTextY - baseLine + deltaY);
                    }
                }
                lineNumberView.setText(numberText);
            }
            // The label is hidden only if this task showed it and it is still visible.
            if (labelShown && labelView != null) {
                if (labelView.getVisibility() == View.VISIBLE) {
                    labelView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
