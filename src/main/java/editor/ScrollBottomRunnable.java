/*
 * Runnable that scrolls the activity's main scrollView fully to the bottom with
 * fullScroll(FOCUS_DOWN), which can also move focus to a focusable view there.
 */
package editor;

import android.widget.ScrollView;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

public class ScrollBottomRunnable implements  Runnable{
        public final MainActivity activity;

        public ScrollBottomRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }
