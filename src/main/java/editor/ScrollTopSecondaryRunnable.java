/*
 * Runnable that scrolls the activity's secondaryScrollView fully to the top with
 * fullScroll(FOCUS_UP), which can also move focus to a focusable view there.
 */
package editor;

import android.widget.ScrollView;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

public class ScrollTopSecondaryRunnable implements  Runnable{
    public final MainActivity activity;

    public ScrollTopSecondaryRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.secondaryScrollView.fullScroll(ScrollView.FOCUS_UP);
    }
}
