/*
 * Tests the login screen: typing credentials, logging in again from a stored token, and the
 * failures that send the user back to the form. The token is kept in the preferences file named by
 * R.string.prefs, under a key of that same name. The helpers read it either raw or through
 * ObscuredSharedPreferences, so tests can compare what is on disk with the value the app uses.
 * Server outages are confined to try-with-resources blocks around Screens.serverDown.
 */
package gr.zallatro.rtpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import gr.zallatro.rtpulse.gui.CalendarClass;
import gr.zallatro.rtpulse.gui.Login;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Context app;
    private String prefsName;

    @Before
    public void setUp() throws Exception {
        Screens.start();
        app = RuntimeEnvironment.getApplication();
        // The same string names both the preferences file and the token key inside it.
        prefsName = app.getString(R.string.prefs);
    }

    private SharedPreferences stored() {
        // Raw view: values are read exactly as stored, without the conversion
        // ObscuredSharedPreferences applies.
        return app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private ObscuredSharedPreferences obscured() {
        // Wraps the same preferences on each call; reading through it gives the token the app
        // uses, and writing through it stores a value as the app would.
        return new ObscuredSharedPreferences(app, stored());
    }

    @Test
    public void passwordLoginOpensTheSchedule() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Screens.typeLogin(login, "maria@olympia.example", "maria123");
        // The schedule starts only after the server answers, so the test waits for the started
        // intent before checking that login finished.
        Screens.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(login.isFinishing());
        CalendarClass schedule = Screens.next(login, CalendarClass.class);

        assertEquals("Γυμναστήριο Ολυμπία", schedule.getSupportActionBar().getTitle());
        assertEquals("Μαρία", ((TextView) schedule.findViewById(R.id.firstname)).getText().toString());
        assertTrue(((TextView) schedule.findViewById(R.id.credits)).getText().toString().endsWith("Απεριόριστα"));
    }

    @Test
    public void theStoredTokenIsObscuredAndLogsInWithoutTyping() {
        Screens.login("maria@olympia.example", "maria123");
        String token = obscured().getString(prefsName, null);
        assertNotNull(token);
        // The raw stored string differs from the token and does not contain it, so the value on
        // disk is transformed rather than kept in plain form.
        assertNotEquals(token, stored().getString(prefsName, null));
        assertFalse(stored().getString(prefsName, "").contains(token));

        // A fresh login screen finds the stored token and moves on to the schedule with nothing
        // typed.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        Screens.waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        Screens.next(again, CalendarClass.class);
    }

    @Test
    public void aWrongPasswordOrAnUnknownTokenPutsTheFormBack() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Screens.typeLogin(login, "maria@olympia.example", "wrong");
        Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Λάθος email ή κωδικός.", ShadowToast.getTextOfLatestToast());
        assertNotNull(login.findViewById(R.id.emaltext));
        assertNull(shadowOf(login).peekNextStartedActivity());

        ShadowToast.reset();
        // Writing through the obscured wrapper stores a token the screen can read but the server
        // does not know.
        obscured().edit().putString(prefsName, "no-such-token").apply();
        Login stale = Robolectric.buildActivity(Login.class).setup().get();
        Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Η σύνδεση έληξε. Συνδεθείτε ξανά.", ShadowToast.getTextOfLatestToast());
        // An unknown token is removed from storage, and the form is shown again.
        assertFalse(stored().contains(prefsName));
        assertNotNull(stale.findViewById(R.id.loginButton));
    }

    @Test
    public void aFailedRequestOrNoNetworkPutsTheFormBack() throws Exception {
        Screens.login("maria@olympia.example", "maria123");
        Login login;
        // A server failure while checking a stored token does not count as a rejection: the form
        // comes back with the general error, and the token stays stored, unlike the unknown token
        // above.
        try (AutoCloseable down = Screens.serverDown()) {
            login = Robolectric.buildActivity(Login.class).setup().get();
            Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals("Άγνωστο σφάλμα. Δοκιμάστε ξανά.", ShadowToast.getTextOfLatestToast());
        assertNotNull(login.findViewById(R.id.loginButton));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertTrue(stored().contains(prefsName));

        ShadowToast.reset();
        // With no active network the click is answered at once with the no-internet toast, so no
        // wait is needed, and the form remains.
        shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Δεν υπάρχει πρόσβαση στο διαδίκτυο.", ShadowToast.getTextOfLatestToast());
        assertNotNull(login.findViewById(R.id.loginButton));
    }
}
