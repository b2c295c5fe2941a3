package editor;

import ui.EditorActivity;

/**
 * The type parameter is named Context, so the constructor parameter has that generic type, not
 * android.content.Context.
 */
public abstract class BackgroundTask<Context> {
    public final EditorActivity activity;
    public Thread thread = null;

    public void execute() {
        // Without an activity no thread is started, so neither callback ever runs.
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
        // A non-null value that is not an EditorActivity throws ClassCastException here.
        if (context == null) activity = null;
        else activity = (EditorActivity) context;
    }
}
