/*
 * UI-thread step of a delayed menu selection: takes the activity and item order from the
 * DelayedMenuSelect and passes the order to applyMenuSelection.
 */
package editor;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

public class SelectOnUiRunnable implements Runnable {
    public final DelayedMenuSelect delayed;

    public SelectOnUiRunnable(DelayedMenuSelect delayed) {
        this.delayed = delayed;
    }

    @Override
    public void run() {
        MainActivity activity =delayed.listener.activity;
        int order = delayed.order;
        activity.applyMenuSelection(order);
    }
}
