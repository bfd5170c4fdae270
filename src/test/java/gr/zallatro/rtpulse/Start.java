package gr.zallatro.rtpulse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import gr.zallatro.rtpulse.gui.Login;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: `mvn -B test -Dtest=Start [-Demail=... -Dpassword=...]`. Launches the
 * manifest's launcher activity under Robolectric with the stand-in gym server running; given an
 * e-mail and password, logs in and goes on to the next screen. Prints the activity in front and its
 * texts, and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Screens.start();
        // The intent is limited to the app's own package so resolveActivity picks its launcher; if
        // nothing matched, info would be null and the next line would throw.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before they are read.
        Activity front = Robolectric.buildActivity(screen, launcher).setup().get();

        String email = System.getProperty("email");
        if (email != null && front instanceof Login) {
            Login login = (Login) front;
            // A missing password property is sent as an empty string.
            Screens.typeLogin(login, email, System.getProperty("password", ""));
            // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
            // still returns it; a toast with no started activity means refusal.
            Screens.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next == null) {
                System.out.println("Login refused: " + ShadowToast.getTextOfLatestToast());
            } else {
                // Building from the started intent itself hands the new screen that intent's
                // extras.
                front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                // Let the new screen's own requests finish before it is drawn.
                long until = System.currentTimeMillis() + 3000;
                // The deadline is fixed once outside the lambda, so the condition turns true only
                // after 3000 ms have passed.
                Screens.waitUntil(() -> System.currentTimeMillis() > until);
            }
        }

        View root = front.getWindow().getDecorView().getRootView();
        System.out.println("Screen: " + front.getClass().getName() + " (" + front.getTitle() + ")");
        for (String text : Screens.texts(root)) {
            System.out.println("  " + text.replace('\n', ' '));
        }
        // Math.max keeps both sides at least 1, since createBitmap rejects a zero width or height
        // from a view that was never laid out.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target", "start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + file.getPath());
    }
}
