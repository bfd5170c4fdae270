package gr.zallatro.rtpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.zallatro.rtpulse.gui.CalendarClass;
import gr.zallatro.rtpulse.gui.Login;
import com.squareup.picasso.PicassoProvider;

import gymserver.GymServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app's screens for the tests and the start: the server, waits, screen changes. */
public final class Screens {

    private Screens() {
    }

    /**
     * Starts (or reseeds) the stand-in gym server at the app's own domain, and creates Picasso's
     * provider, which Robolectric leaves to the test.
     */
    public static void start() throws Exception {
        GymServer.start(RuntimeEnvironment.getApplication().getString(R.string.domain));
        Robolectric.setupContentProvider(PicassoProvider.class, "gr.zallatro.rtpulse.com.squareup.picasso");
    }

    /** Runs the main looper until the condition holds; the app's requests run on real threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the screen that the given one started last, with its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types the e-mail and password into Login, taps the button and waits for the next screen. */
    public static void typeLogin(Login login, String email, String password) {
        ((TextView) login.findViewById(R.id.emaltext)).setText(email);
        ((TextView) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Logs a seeded member in through Login and opens the schedule it leads to. */
    public static CalendarClass login(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        typeLogin(login, email, password);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        CalendarClass schedule = next(login, CalendarClass.class);
        waitUntil(() -> schedule.findViewById(R.id.main_table).getParent() != null);
        return schedule;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
