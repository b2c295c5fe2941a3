import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

/**
 * The start, with Robolectric as the host: does the launcher's part and no more.
 * mvn -B test -Dtest=Launch [-Dfile=PATH] builds MainActivity (with an ACTION_VIEW intent for
 * PATH), lets the main looper run, draws the window into target/screen.png and prints the title
 * and the editor's text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String file = System.getProperty("file");
        // Without -Dfile, or with an empty value, a plain start restores the saved buffer.
        if (file != null && !file.isEmpty()) {
            // Made absolute so the file Uri does not depend on the working directory.
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        // setup() has already laid out the window; createBitmap needs a width and height above
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // the editor numbers its lines from its draws, in a task whose result comes back on the looper
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper();
            decor.draw(new Canvas(bitmap));
            // The pause gives the background line numbering time to post its result before the
            // next idle.
            Thread.sleep(100);
        }
        // A last idle and draw pick up a result that arrived during the final pause.
        ShadowLooper.idleMainLooper();
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory, so mvn writes it under the module's target directory.
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + activity.getTitleBar().getTitle());
        System.out.println("Text:");
        System.out.println(activity.editText.getText());
        System.out.println("Screenshot: " + screen.getAbsolutePath());
    }
}
