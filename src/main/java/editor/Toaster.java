/*
 * Shows a toast with the activity's string resource textId and the given duration; the toast is
 * built from context, which may differ from activity.
 */
package editor;

import android.content.Context;
import android.widget.Toast;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

public final class Toaster {
    public static void show(final MainActivity activity, final int textId, Context context, int duration) {
        Toast.makeText(context, activity.getString(textId), duration).show();
    }
}
