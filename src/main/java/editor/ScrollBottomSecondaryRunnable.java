/*
 * Runnable that scrolls the activity's secondaryScrollView fully to the bottom with
 * fullScroll(FOCUS_DOWN), which can also move focus to a focusable view there.
 */
package editor;

import android.widget.ScrollView;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

public class ScrollBottomSecondaryRunnable implements  Runnable{
    public final MainActivity activity;

    public ScrollBottomSecondaryRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.secondaryScrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }
}
