/*
 * TimerTask that carries a menu item order; when the timer fires, it hands a SelectOnUiRunnable to
 * the listener's activity so the order is applied on the UI thread.
 */
package editor;

import java.util.TimerTask;

public class DelayedMenuSelect extends TimerTask {
    public final PopupMenuItemListener listener;
    public final int order;

    public DelayedMenuSelect(PopupMenuItemListener listener, int order) {
        this.listener = listener;
        this.order = order;
    }

    @Override
    public void run() {
        listener.activity.runOnUiThread(new SelectOnUiRunnable(this));
    }
}
