/*
 * Shows a large text file one byte window at a time inside a vertical scroll view, and swaps the
 * window when the user reaches an edge. Touch, wheel and scroll callbacks record gesture state in
 * shared flags (moved, touchStarted, scrollChanged, scrollAvailable, wheelActive, wheelDown),
 * which onTouchEvent and onScrollChanged read before calling loadNextPage or loadPreviousPage.
 * Each loader computes a byte range that overlaps the current page. It reads that range through a
 * content descriptor or, failing that, a file path, decodes it with the editor's code page and
 * hands it to the editor with new start and end indexes. scrollAvailable is cleared around each
 * load, so the scroll events caused by the new text do not start another load until a touch or
 * wheel event sets it again. Swipes hide the toolbars; taps show them and move the cursor to the
 * first visible line.
 */
package editor.scroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import app.editor.EditorView;
import documents.DocumentFileResolver;
import editor.EditorUtils;
import editor.TextChecks;
import ru.wallst.igorsoft.simpleeditorlight.MainActivity;
import ru.wallst.igorsoft.simpleeditorlight.R;
import ui.EditorActivity;

/**
 * Класс пейджинг прокрутки текста.
 */
public class PagedScrollView extends ScrollView {

    //region Объекты графического интерфейса

    //ссылки на главную форму
    public EditorActivity activity = null;

    //ссылка на верхнюю панель редактора
    public AppBarLayout toolbarLayout = null;

    //ссылка на нижнюю панель редактора
    public AppBarLayout bottomToolbarLayout = null;
    //endregion

    //region Переменные класса

    //контекст класса для вывода меню, информационных сообщений
    public final Context context;

    //флаг факта перемещения экрана
    public boolean scrollChanged;

    //флаг информации о возможности прокрутки экрана
    public boolean scrollAvailable;

    //флаг готовности слушателя к однократному срабатыванию при достижении низа
    public boolean bottomArmed = true;

    //флаг касания экрана
    public boolean touchStarted;

    //слушатель достижения конца прокрутки, загрузка нового массива
    public ScrollEndListener scrollEndListener;
    //endregion

    //region Переменные обработки событий пейджинга
    //флаг перемещения экрана
    public boolean moved;

    //флаг сценария прокрутки с помощью колёсика
    public boolean wheelActive;

    //флаг направления вращения колёса вниз
    public boolean wheelDown;

    //координаты Y начала и конца пролистывания
    public float touchStartY;
    /**
     * Set on ACTION_UP; compared with touchStartY to tell the drag direction (start smaller than
     * end means the finger moved down) and whether the finger moved vertically at all.
     */
    public float touchEndY;
    //endregion

    /**
     * Конструктор класса.
     *
     * @param context текущий контекст
     */
    public PagedScrollView(final Context context) {
        super(context);

        this.context = context;
        this.moved = false;
        this.touchStarted = false;

        // Paging starts enabled, and no scroll has happened yet in any gesture.
        setScrollAvailable(true);
        setScrollChanged(false);
        this.wheelActive = false;
        this.wheelDown = false;
        this.touchStartY = 0;
        this.touchEndY = 0;

        // The context must be an EditorActivity, because it is cast here to reach the activity and
        // both toolbar layouts; any other context type makes the cast throw.
        this.activity = (EditorActivity) context;
        // The toolbars are looked up once; they stay null if the layout has no such ids, and the
        // touch code checks for null before using them.
        this.toolbarLayout = ((EditorActivity) context).findViewById(R.id.toolbarLayoutActivityMain);
        this.bottomToolbarLayout = ((EditorActivity) context).findViewById(R.id.toolbarBottomLayoutActivityMain);
    }

    /**
     * Переход на следующую страницу
     */
    public void loadNextPage() {
        int fontSize;
        // Read length; it is replaced by 40960 only in the end-of-file cases below.
        int byteCount = MainActivity.PAGE_SIZE;
        long paragraphSize;
        long fileBegin;
        long fileEnd;
        long fileLength;
        long lastIndex;
        byte[] bytes;
        String strBytes = "";
        String fileErrorMessage = "";
        RandomAccessFile randomAccessFile;
        ParcelFileDescriptor parcelFileDescriptor = null;
        FileDescriptor fileDescriptor;
        String filePath = "";

        PagedScrollView pagedScrollView = this.activity.findViewById(R.id.vMyScroll);
        if (pagedScrollView == null) {

            return;
        } //end if

        EditorView editor = null;
        if (activity != null) {

            editor = activity.findViewById(R.id.editText);
        } //end if

        if (editor == null) {

            return;
        } //end if

        // No read is started while the activity is closing.
        boolean finishing = this.activity != null && this.activity.isFinishing();

        // Paging applies only to files opened in big-file mode; for other files the method does
        // nothing.
        if (editor.bigFile && !finishing) {
            // fileEnd is the last byte offset of the current page, and the new page is placed
            // relative to it.
            fileEnd = editor.getEndIndexFile();
            String errorMessage = "";

            // The URI decides the read path: document URIs try a content descriptor first, others
            // go straight to the path fallback below.
            boolean documentFile = DocumentFileResolver.forUri(this.context, editor.getUriFILENAME()).isDocument();

            if (documentFile) {
                //путь к файлу типа content://
                try {

                    parcelFileDescriptor = this.context.getContentResolver().openFileDescriptor(editor.getUriFILENAME(), "r");

                    if (parcelFileDescriptor == null) {
                        errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                    } else {
                        fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        // The byte length from getStatSize is used to clamp the window to the end
                        // of the file.
                        fileLength = parcelFileDescriptor.getStatSize();

                        // Nothing is read once the current page already ends at the last byte.
                        if (fileDescriptor != null && fileEnd < fileLength - 1) {
                            fontSize = editor.getFontSize();
                            // paragraphSize is an overlap in bytes that shrinks as the font grows:
                            // with linesPerScreen 40 and font size 18 it is 40 * 900 / 18 = 2000.
                            paragraphSize = MainActivity.linesPerScreen * 30 * 30 / fontSize;
                            // The new page starts paragraphSize bytes before the old end, so the
                            // tail of the old page reappears at its top.
                            fileBegin = fileEnd - paragraphSize;
                            fileEnd = fileBegin + MainActivity.PAGE_SIZE;

                            // Example, if PAGE_SIZE were 100000, with a 250000-byte file, fileEnd
                            // 199999 and overlap 2000: fileBegin is 197999 and fileEnd 297999
                            // passes the end, so fileEnd becomes 250000; since 197999 + 40960 is
                            // below 249999, fileBegin becomes 150000.
                            if (fileEnd >= fileLength - 1) {
                                fileEnd = fileLength;

                                // When even 40960 bytes from fileBegin reach the end, the window
                                // is cut down to the last 40960 bytes of the file.
                                if (fileBegin + 40960 >= fileLength - 1) {
                                    fileBegin = fileLength - 40960;
                                    byteCount = 40960;
                                } else {
                                    fileBegin = fileLength - MainActivity.PAGE_SIZE;
                                } //end if
                            } //end if

                            bytes = new byte[byteCount];

                            try {
                                // The seek must land exactly on fileBegin; any other result counts
                                // as a read error.
                                if (Os.lseek(fileDescriptor, fileBegin, OsConstants.SEEK_SET) == fileBegin) {

                                    // Any positive count is accepted, and the whole buffer is then
                                    // decoded with the editor's code page.
                                    if (Os.read(fileDescriptor, bytes, 0, bytes.length) > 0) {
                                        strBytes = new String(bytes, editor.getCodePage());
                                    } else {
                                        errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                                    } //end if
                                } else {
                                    errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                                } //end if
                            } catch (final UnsupportedEncodingException e) {
                                // An unknown code page name gets its own message instead of the
                                // generic read error.
                                errorMessage = this.context.getString(R.string.msgInfoErrorUnsupportedEncoding);
                            } catch (final ErrnoException | InterruptedIOException e) {
                                errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                            } //end try

                            // The editor is updated only when text was decoded, so a failed read
                            // leaves the current page and its indexes as they were.
                            if (!strBytes.isEmpty()) {
                                // Cleared before openText so that the scroll callbacks raised by
                                // the new text cannot start loadPreviousPage.
                                setScrollAvailable(false);
                                editor.setStartIndexFile(fileBegin);
                                editor.setEndIndexFile(fileEnd);
                                editor.openText(strBytes);
                                int bottomMargin = getScrollMargin(); //для плавной перемотки вниз
                                // After 250 ms the view scrolls to y = 30 * font size (540 for
                                // size 18), a little below the top, so the top-edge test in
                                // onScrollChanged is not met at once.
                                postDelayed(new ScrollToRunnable(this, bottomMargin), 250);
                                setScrollAvailable(false);
                            } //end if
                        } //end if
                    } //end if
                } catch (final IOException e) {
                    // If opening fails, the descriptor stays null, so the path fallback below
                    // still runs.
                    errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                } catch (final SecurityException e) {
                    // A missing permission is reported with its own message.
                    errorMessage = this.context.getString(R.string.msgInfoErrorPermissionDenied);
                } //end try
            } //end if

            // An opened descriptor is closed here whether or not the read succeeded; the path
            // branch runs only when no descriptor was opened.
            if (parcelFileDescriptor != null) {

                try {
                    parcelFileDescriptor.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                } //end try
            } else {
                //чтение через путь к файлу, если дескриптор недоступен

                if (errorMessage.isEmpty()) {
                    // Preset so that a null path or a missing file still ends in a toast; a read
                    // attempt below replaces it.
                    errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                } //end if

                // Turns the URI into a filesystem path; null means no path is known and nothing is
                // read.
                filePath = EditorUtils.resolveFilePath(this.context, editor.getUriFILENAME());

                if (filePath!=null) {
                     File file = new File(filePath);
                      if(file.exists()){
                          // lastIndex is the offset of the file's last byte.
                          lastIndex = file.length() - 1;
                          if (fileEnd < lastIndex) {
                              fontSize = editor.getFontSize();
                              paragraphSize = MainActivity.linesPerScreen * 30 * 30 / fontSize;
                              fileBegin = fileEnd - paragraphSize;
                              fileEnd = lastIndex;

                              // Three cases: a full page fits before lastIndex; else a PAGE_SIZE
                              // window is pinned to end at lastIndex; else a 40960-byte window
                              // starts 40960 bytes before lastIndex.
                              if (fileBegin + MainActivity.PAGE_SIZE < lastIndex) {
                                  fileEnd = fileBegin + MainActivity.PAGE_SIZE;
                              } else if (fileBegin + 40960 < lastIndex) {
                                  fileBegin = lastIndex - MainActivity.PAGE_SIZE;
                              } else {
                                  fileBegin = lastIndex - 40960;
                                  byteCount = 40960;
                              } //end if

                              try {
                                  randomAccessFile = new RandomAccessFile(file, "r");
                                  bytes = new byte[byteCount];
                                  randomAccessFile.seek(fileBegin);
                                  // readFully throws if the file ends before the buffer is full,
                                  // and the catch then leaves strBytes empty.
                                  randomAccessFile.readFully(bytes);
                                  randomAccessFile.close();
                                  strBytes = new String(bytes, editor.getCodePage());
                              } catch (final Throwable e) {
                                  e.printStackTrace();
                                  // Any failure here, including a negative seek offset, keeps the
                                  // preset message for the toast.
                                  fileErrorMessage = errorMessage;
                              } //end try

                              if (!strBytes.isEmpty()) {
                                  setScrollAvailable(false);
                                  editor.setStartIndexFile(fileBegin);
                                  editor.setEndIndexFile(fileEnd);
                                  editor.openText(strBytes);
                                  int bottomMargin = getScrollMargin(); //для плавной перемотки вниз
                                  postDelayed(new ScrollToRunnable(this, bottomMargin), 250);
                                  setScrollAvailable(false);
                              } //end if

                              // Empty after a successful read, so no toast is shown in that case.
                              errorMessage = fileErrorMessage;
                          } //end if
                         }
                } //end if
            } //end if

            if (!errorMessage.isEmpty()) {
                // One toast reports whichever message the content or path branch left.
                Toast.makeText(this.context, errorMessage, Toast.LENGTH_LONG).show();
            } //end if
        } //end if
    }

    /**
     * Переход на предыдущую страницу.
     */
    public final void loadPreviousPage() {
        int fontSize;
        int byteCount;
        long paragraphSize;
        long startIndex;
        long fileBegin = 0;
        long fileEnd;
        byte[] bytes;
        String errorMessage = "";
        String fileErrorMessage = "";
        String strBytes = "";
        RandomAccessFile randomAccessFile;
        ParcelFileDescriptor parcelFileDescriptor = null;
        FileDescriptor fileDescriptor;
        String filePath = "";

        PagedScrollView pagedScrollView = this.activity.findViewById(R.id.vMyScroll);
        if (pagedScrollView == null) {

            return;
        } //end if

        EditorView editor = null;
        if (this.activity != null) {

            editor = this.activity.findViewById(R.id.editText);
        } //end if

        if (editor == null) {

            return;
        } //end if

        // Only big-file mode pages backwards.
        if (editor.bigFile) {
            startIndex = editor.getStartIndexFile();

            // At offset 0 there is nothing before the page, so nothing happens.
            if (startIndex > 0) {
                byteCount = MainActivity.PAGE_SIZE;
                fontSize = editor.getFontSize();
                paragraphSize = MainActivity.linesPerScreen * 30 * 30 / fontSize;
                // The new page ends paragraphSize bytes after the old start, so the head of the
                // old page stays at the bottom of the new one.
                fileEnd = startIndex + paragraphSize;

                // Near the start of the file the window is pinned at offset 0, because fileBegin
                // keeps its initial 0. If fileEnd is under 40960, the window ends at 40960 and
                // 40960 bytes are read; otherwise it spans PAGE_SIZE bytes.
                if (fileEnd - MainActivity.PAGE_SIZE < 0) {

                    if (fileEnd - 40960 < 0) {
                        byteCount = 40960;
                        fileEnd = 40960;
                    } else {
                        fileEnd = MainActivity.PAGE_SIZE;
                    } //end if
                } else {
                    // Example: startIndex 500000 and overlap 2000 give fileEnd 502000; with a
                    // PAGE_SIZE of 100000, fileBegin is 402000.
                    fileBegin = fileEnd - MainActivity.PAGE_SIZE;
                } //end if

                // Reading backwards needs no file length, so unlike loadNextPage no size is taken
                // from the descriptor.
                boolean documentFile = DocumentFileResolver.forUri(this.context, editor.getUriFILENAME()).isDocument();

                if (documentFile) {
                    //путь к файлу типа content://
                    try {
                        parcelFileDescriptor = this.context.getContentResolver().openFileDescriptor(editor.getUriFILENAME(), "r");

                        if (parcelFileDescriptor == null) {
                            errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                        } else {
                            fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                            if (fileDescriptor != null) {
                                bytes = new byte[byteCount];

                                try {
                                    // The seek must land exactly on fileBegin, otherwise the
                                    // generic read error is set.
                                    if (Os.lseek(fileDescriptor, fileBegin, OsConstants.SEEK_SET) == fileBegin) {

                                        if (Os.read(fileDescriptor, bytes, 0, bytes.length) > 0) {
                                            strBytes = new String(bytes, editor.getCodePage());
                                        } else {
                                            errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                                        } //end if
                                    } else {
                                        errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                                    } //end if
                                } catch (final UnsupportedEncodingException e) {
                                    errorMessage = this.context.getString(R.string.msgInfoErrorUnsupportedEncoding);
                                } catch (final ErrnoException | InterruptedIOException e) {
                                    errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                                } //end try

                                // Indexes and text change only when something was decoded.
                                if (!strBytes.isEmpty()) {
                                    setScrollAvailable(false);
                                    editor.setStartIndexFile(fileBegin);
                                    editor.setEndIndexFile(fileEnd);
                                    editor.openText(strBytes);

                                    // Scrolls to the bottom only when the new text holds more than
                                    // the overlap before the old start. In the example, 500000 -
                                    // 402000 = 98000 > 2000 does; with startIndex 1000 pinned at
                                    // 0, 1000 is not above 2000, so the view stays at the top.
                                    if (startIndex - fileBegin > paragraphSize) {
                                        scrollToBottom();
                                    } //end if
                                } //end if
                            } //end if
                        } //end if
                    } catch (final IOException e) {
                        errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                    } catch (final SecurityException e) {
                        errorMessage = this.context.getString(R.string.msgInfoErrorPermissionDenied);
                    } //end try
                } //end if

                // The descriptor is closed here; the path fallback runs only if none was opened.
                if (parcelFileDescriptor != null) {

                    try {
                        parcelFileDescriptor.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    } //end try
                } else {
                    //чтение через путь к файлу, если дескриптор недоступен

                    if (errorMessage.isEmpty()) {
                        // Kept as the toast message when the path is null or the file is missing.
                        errorMessage = this.context.getString(R.string.msgInfoErrorReadFile);
                    } //end if

                    filePath = EditorUtils.resolveFilePath(this.context, editor.getUriFILENAME());

                    if (filePath!=null) {

                        File file = new File(filePath);

                        if (file.exists()){

                            try {

                                randomAccessFile = new RandomAccessFile(file, "r");
                                bytes = new byte[byteCount];
                                // Uses the range computed before the read path was chosen.
                                randomAccessFile.seek(fileBegin);
                                randomAccessFile.readFully(bytes);
                                randomAccessFile.close();

                                strBytes = new String(bytes, editor.getCodePage());
                            } catch (final Throwable e) {
                                e.printStackTrace();
                                // Any failure keeps the preset message for the toast.
                                fileErrorMessage = errorMessage;
                            } //end try

                            if (!strBytes.isEmpty()) {
                                setScrollAvailable(false);
                                editor.setStartIndexFile(fileBegin);
                                editor.setEndIndexFile(fileEnd);
                                editor.openText(strBytes);

                                if (startIndex - fileBegin > paragraphSize) {
                                    scrollToBottom();
                                } //end if
                            } //end if

                            // Empty after a successful read, so no toast follows.
                            errorMessage = fileErrorMessage;
                        } //end if
                    } //end if
                } //end if

                if (!errorMessage.isEmpty()) {
                    Toast.makeText(this.context, errorMessage, Toast.LENGTH_LONG).show();
                } //end if
            } //end if
        } //end if
    }

    /**
     * Обработчик прокрутки экрана.
     *
     * @param x    текущая позиция по горизонтали
     * @param y    текущая позиция по вертикали
     * @param oldX предыдущая позиция по горизонтали
     * @param oldY предыдущая позиция по вертикали
     */
    @Override
    public void onScrollChanged(final int x, final int y, final int oldX, final int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Marks that the content moved during the current gesture; onTouchEvent skips page loads
        // when this is set, and onInterceptTouchEvent resets it on each ACTION_DOWN.
        setScrollChanged(true);

        // The last child is the scrolled content; its bottom minus the visible bottom gives the
        // remaining distance.
        View content = getChildAt(getChildCount() - 1);
        if (content != null) {
            int scrollDiff = content.getBottom() - (getScrollY() + getHeight());

            // Example: a child bottom of 5000, scrollY 4200 and height 800 give 0, so the view
            // counts as at the bottom.
            if (scrollDiff <= 0) {            // реально внизу (или ниже)
                // bottomArmed makes the listener fire once per arrival at the bottom; scrolling
                // away re-arms it.
                if (bottomArmed) {
                    bottomArmed = false;
                    if (scrollEndListener != null) scrollEndListener.onScrollEnding();
                }
            } else {
                bottomArmed = true;
            }

            // At the top, with paging enabled, the previous page is loaded unless the wheel is
            // active with wheelDown false. scrollAvailable is cleared first, so the scroll events
            // from the load do not repeat it.
            if (scrollAvailable && !canScrollVertically(-1) && (!wheelActive || wheelDown)) {
                setScrollAvailable(false);
                loadPreviousPage();
            }
        }
    }

    /**
     * Обработчик сценария пролистывания экрана.
     *
     * @param event текущее событие
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        EditorView editor = null;
        int action = event.getAction();
        // The base class performs the scroll first; the rest only adds paging and toolbar
        // handling.
        super.onTouchEvent(event);

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                break;

            case MotionEvent.ACTION_MOVE:
                // Any move marks the gesture as a drag until ACTION_UP clears it.
                this.moved = true;

                break;

            case MotionEvent.ACTION_UP:

                if (this.activity != null) {

                    editor = this.activity.findViewById(R.id.editText);
                } //end if

                if (this.moved) {
                    this.moved = false;
                    touchEndY = event.getY();
                    // A finished drag re-enables paging that earlier loads disabled.
                    setScrollAvailable(true);

                    // Pages load only when the drag did not scroll the content, meaning the user
                    // pushed against an edge.
                    if (!scrollChanged && scrollAvailable && editor != null) {

                        // Finger moved down while at the top: the previous page loads unless the
                        // page already starts at offset 0.
                        if ((touchStartY < touchEndY) && !canScrollVertically(-1)) {
                            if (editor.getStartIndexFile() > 0) {
                                setScrollAvailable(false);
                                loadPreviousPage();
                            } //end if
                        } else if ((touchStartY > touchEndY) && !canScrollVertically(1)) {
                            // Finger moved up while at the bottom: the next page loads unless the
                            // page already ends at the last byte reported by getEndFile.
                            if (editor.getEndIndexFile() < editor.getEndFile() - 1) {
                                setScrollAvailable(false);
                                loadNextPage();
                            } //end if
                        } //end if
                    } //end if

                    // A drag with a vertical change clears touchStarted, so the show branch below
                    // is skipped.
                    if (this.touchStarted && touchStartY != touchEndY) {
                        this.touchStarted = false;

                        // Toolbars change only when auto-hide is on and the editor holds text.
                        if (MainActivity.autoHideToolbars && editor != null && editor.getText() != null && !TextChecks.isTextEmpty(editor)) {
                            editor.clearFocus();

                            if ((this.toolbarLayout != null) && this.toolbarLayout.getVisibility() == View.VISIBLE) {
                                this.toolbarLayout.setVisibility(View.GONE);
                            } //end if

                            if ((this.bottomToolbarLayout != null) && this.bottomToolbarLayout.getVisibility() == View.VISIBLE) {
                                this.bottomToolbarLayout.setVisibility(View.GONE);
                            } //end if
                        } //end if
                    } //end if
                } //end if

                // Reached when touchStarted is still set: a tap, or a drag that ended at its start
                // Y.
                if (this.touchStarted) {
                    this.touchStarted = false;
                    boolean show = false;

                    if (MainActivity.autoHideToolbars && editor != null && editor.getText() != null && !TextChecks.isTextEmpty(editor)) {
                        editor.clearFocus();

                        if ((this.toolbarLayout != null) && this.toolbarLayout.getVisibility() == View.GONE) {
                            this.toolbarLayout.setVisibility(View.VISIBLE);
                            show = true;
                        } //end if

                        if ((this.bottomToolbarLayout != null) && this.bottomToolbarLayout.getVisibility() == View.GONE) {
                            this.bottomToolbarLayout.setVisibility(View.VISIBLE);
                            show = true;
                        } //end if

                        if (show) {
                            int lineStart;
                            float currScroll = getScrollY();
                            int lineHeight = editor.getLineHeight();
                            lineStart = editor.getLayout().getLineStart((Math.round(currScroll / lineHeight)));

                            // Keeps setSelection from receiving an offset past the end of the
                            // text.
                            if (lineStart < editor.getText().toString().length()) {
                                editor.setSelection(lineStart);
                            } //end if
                        } //end if
                    } //end if
                } //end if

                break;
        } //end switch

        // Every touch event is consumed.
        return true;
    }

    /**
     * Returns 30 times the editor font size (540 for size 18), or 300 when no editor is found;
     * loadNextPage scrolls to it and scrollToBottom derives its offset from it.
     */
    private int getScrollMargin() {
        EditorView editor = null;

        if (this.activity != null) {
            editor = this.activity.findViewById(R.id.editText);
        } //end if

        //определение смещения полосы скролла на основе текущих параметров и переход на неё
        return editor != null ? 30 * editor.getFontSize() : 300;
    }

    /**
     * Установка флага перемещения экрана.
     */
    private void setScrollChanged(final boolean scrollChanged) {

        this.scrollChanged = scrollChanged;
    }

    /**
     * Конечная позиция скролла. Позиция зависит от размера шрифта.
     */
    public void scrollToBottom() {
        // The last child is the scrolled content; without one there is nowhere to scroll.
        View content = getChildAt(getChildCount() - 1);
        if (content == null) return;

        int endScroll = content.getBottom();
        int bottomMargin = getScrollMargin(); //для понимания на сколько экранов спускаться

        // With integer math this subtracts 1800 whenever bottomMargin / 30 equals the font size:
        // for size 18, 540 * 60 / 18 = 1800; the 300 fallback gives 300 * 60 / 10 = 1800.
        endScroll = endScroll - bottomMargin * 2 * 30 / (bottomMargin / 30);

        final int finalEndScroll = endScroll;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0, finalEndScroll);
            }
        };

        // The scroll runs 250 ms later, while paging is disabled at once, so scroll events until
        // the next touch or wheel event load no further page.
        postDelayed(runnable, 250);
        setScrollAvailable(false);
    }

    /**
     * Определяет сценарий прокрутки колёсиком вверх и вниз.
     *
     * @param event текущее событие
     */
    @Override
    public boolean onGenericMotionEvent(final MotionEvent event) {

        // Any wheel turn sets wheel mode and re-enables paging. A negative axis value clears
        // wheelDown, a positive one sets it, and zero changes nothing.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {

            if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0f) {
                this.wheelActive = true;
                this.wheelDown = false;
                setScrollAvailable(true);
            } else if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0f) {
                this.wheelActive = true;
                this.wheelDown = true;
                setScrollAvailable(true);
            } //end if
        } //end if

        // The base class still performs the wheel scroll.
        return super.onGenericMotionEvent(event);
    }

    /**
     * Установка инициализации сценариев.
     *
     * @param event текущее событие
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {

        // A new touch resets scrollChanged and records the start Y that onTouchEvent compares on
        // ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setScrollChanged(false);
            this.touchStartY = event.getY();
            this.touchStarted = true;
        } //end if

        // Any touch event ends wheel mode, so the top check in onScrollChanged no longer depends
        // on wheelDown.
        this.wheelActive = false;

        // Returning true intercepts every touch from ACTION_DOWN on, so child views get no touch
        // events and all of them reach onTouchEvent.
        return true;
    }

    //region Методы класса

    /**
     * Утановка возможности прокрутки текста.
     */
    public void setScrollAvailable(final boolean scrollAvailable) {

        // Both onScrollChanged and onTouchEvent read this flag before starting a page load.
        this.scrollAvailable = scrollAvailable;
    }
    //endregion

    //region Интерфейсы

    /**
     * Интерфейс взаимодействия класса.
     */
    public interface ScrollEndListener {

        /** Слушатель текущей страницы **/
        void onScrollEnding();
    }

    /**
     * Only one listener is held; a new call replaces it, and null stops the bottom notification.
     */
    public void setScrollEndingListener(ScrollEndListener l) { scrollEndListener = l; }

    //endregion
}
