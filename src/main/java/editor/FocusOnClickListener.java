/*
 * Dialog button listener that moves input focus back to the activity's editText whichever button
 * is pressed; the button index is ignored.
 */
package editor;

import android.content.DialogInterface;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

public class FocusOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public FocusOnClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.editText.requestFocus();
    }
}
