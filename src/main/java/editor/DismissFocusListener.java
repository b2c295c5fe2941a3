/*
 * Popup menu dismiss listener. When built with focusOnDismiss true, it gives input focus back to
 * the activity's editText after the menu closes; otherwise dismissal does nothing.
 */
package editor;

import android.widget.PopupMenu;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

public class DismissFocusListener implements PopupMenu.OnDismissListener {
    public final MainActivity activity;
    public final boolean focusOnDismiss;

    public DismissFocusListener(MainActivity activity, boolean focusOnDismiss) {
        this.activity = activity;
        this.focusOnDismiss = focusOnDismiss;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        if (focusOnDismiss) {
            activity.editText.requestFocus();
        }
    }
}
