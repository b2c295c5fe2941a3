/*
 * Runnable that scrolls the activity's main scrollView fully to the top with fullScroll(FOCUS_UP),
 * which can also move focus to a focusable view there.
 */
package editor;

import android.widget.ScrollView;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

public class ScrollTopRunnable  implements  Runnable{
        public final MainActivity activity;

        public ScrollTopRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }
