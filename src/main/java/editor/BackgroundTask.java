/*
 * Base for work done off the UI thread. execute() starts a new thread that runs doInBackground()
 * and then posts onPostExecute() to the activity's UI thread. A null context leaves activity null,
 * and execute() then does nothing.
 */
package editor;

import android.content.Context;

import ui.EditorActivity;

public abstract class BackgroundTask {
    public final EditorActivity activity;
    public Thread thread = null;

    public void execute() {
        if (activity == null) return;
        thread = new Thread(new BackgroundTaskRunner(this));
        thread.start();
    }

    public boolean isAttached() {
            return (activity != null);
    }

    public abstract void doInBackground();
    public abstract void onPostExecute();

    public BackgroundTask(Context context) {
        if (context == null) activity = null;
        else activity = (EditorActivity) context;
    }
}
