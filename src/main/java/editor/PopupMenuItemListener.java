/*
 * Handles popup menu clicks by comparing the item's order with the shared static
 * MainActivity.selectedMenuIndex, which holds the order minus one. A different item shows a
 * loading message and schedules a DelayedMenuSelect that later applies the order on the UI thread.
 * Clicking the current item again does nothing.
 */
package editor;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.Timer;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;
import ru.wallst.igorsoft.simpleeditorlight.R;

public class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;

    public PopupMenuItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int i = menuItem.getOrder();
        if (i != MainActivity.selectedMenuIndex + 1) {
            activity.infoTextView.setText(activity.getString(R.string.msgInfoLoading));
            activity.infoTextView.setVisibility(View.VISIBLE);
            // Waiting 300 ms lets the loading message appear before the selection work starts; the
            // Timer thread only schedules it, and ends after it.
            Timer timer = new Timer();
            timer.schedule(new DelayedMenuSelect(this, i) {
                @Override
                public void run() {
                    super.run();
                    timer.cancel();
                }
            }, 300);
            // The index is updated at once, before the delayed selection runs, so another click on
            // the same item within the 300 ms is ignored.
            MainActivity.selectedMenuIndex = i - 1;
        }
        return true;
    }
}
