package ru.wallst.igorsoft.simpleeditorlight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import widgets.EditorTextView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the launcher does, and waits for the editor's background tasks. */
final class Editors {
    /**
     * Only static helpers; never instantiated.
     */
    private Editors() {
    }

    static MainActivity start(Uri uri) {
        // the mode lives in statics, which outlast one activity (and one test)
        MainActivity.syntaxHighlight = false;
        MainActivity.currentMode = 0;
        MainActivity.selectedMenuIndex = 0;
        // A null uri starts the editor empty, as from the launcher; any other uri is opened as a
        // VIEW intent.
        Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, uri);
        // setup() runs the activity through create, start, resume and visible, so the window is
        // laid out on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Draws the window until the editor's line-numbering task has handed its numbers to the column. */
    static EditorTextView numberLines(MainActivity activity) throws InterruptedException {
        EditorTextView numbers = activity.findViewById(R.id.viewLineNumbers);
        // Cleared so that numbers handed over before this call cannot end the wait at once.
        numbers.arrNumLines = null;
        waitDrawing(activity, () -> numbers.arrNumLines != null);
        return numbers;
    }

    /** Like waitUntil, drawing the window each round as the screen would. */
    static void waitDrawing(MainActivity activity, BooleanSupplier condition) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the window must already be laid
        // out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        waitUntil(() -> {
            decor.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper, delayed messages included, until the condition holds (10 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall-clock time, while each round advances the looper's clock by 300 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs every message due within the next 300 ms of looper time, delayed ones included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            if (condition.getAsBoolean()) {
                return;
            }
            // Gives the editor's background threads time to post their results.
            Thread.sleep(20);
        }
        // Fails the test with this message if the condition never held within the limit.
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
