/*
 * Runnable that scrolls the activity's main scrollView fully to the top with fullScroll(FOCUS_UP),
 * the same action as ScrollTopRunnable.
 */
package editor;

import android.widget.ScrollView;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

public class ScrollTopRunnableC implements  Runnable{
        public final MainActivity activity;

        public ScrollTopRunnableC(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }
