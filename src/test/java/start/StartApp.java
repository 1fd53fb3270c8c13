/*
 * Launches the app as from the home screen and records the screen it ends on. It takes the
 * package's launch intent and builds that activity with setup, then lets the looper and background
 * threads settle. It then follows the next started intent that names a component, for up to ten
 * screens. The last activity's decor view is drawn with native graphics into
 * target/start/screen.png. Its visible texts, collected depth first, are written to screen.txt and
 * printed.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testsupport.AppTest;

/**
 * The app's start, run by the README's start command (not part of `mvn test`): with the server
 * stand-in up, it launches the manifest's MAIN/LAUNCHER activity as Android would, follows the
 * activities it starts, and leaves the screen it ends on in target/start (screen.png, screen.txt).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTest.server();
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The loop ends when no further app screen is started or after 10 activities, which bounds
        // screens that keep starting each other. If the package has no launch intent, activity
        // stays null and getWindow throws.
        for (int i = 0; intent != null && i < 10; i++) {
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            settle();
            // Intents without a component (the permission prompt) are not screens of the app.
            do {
                intent = shadowOf(activity).getNextStartedActivity();
            } while (intent != null && intent.getComponent() == null);
        }
        // The decor view's size follows the configured qualifiers, 360x640 dp at xhdpi, and NATIVE
        // graphics mode lets draw produce real pixels.
        View screen = activity.getWindow().getDecorView();
        File out = new File("target/start");
        out.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder texts = new StringBuilder(activity.getClass().getName()).append('\n');
        collectTexts(screen, texts);
        Files.write(new File(out, "screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print("Start screen (" + new File(out, "screen.png").getAbsolutePath() + "):\n" + texts);
    }

    /**
     * Twenty rounds of idling the main looper and sleeping 100 ms give background work about two
     * seconds to post its results.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not shown, on its own or through a hidden ancestor, is skipped along with
        // its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still list their prompt.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) texts.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
