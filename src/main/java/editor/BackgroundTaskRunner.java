/*
 * Thread body used by BackgroundTask.execute(): runs doInBackground() on that thread, then queues
 * onPostExecute() on the activity's UI thread, so it starts only after the background work
 * returns.
 */
package editor;

public class BackgroundTaskRunner implements Runnable {

        public final BackgroundTask task;

        public BackgroundTaskRunner(BackgroundTask task) {
            this.task = task;
        }

        public void run() {
            task.doInBackground();
            task.activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        task.onPostExecute();
                    }
                }
            );
        }

}
