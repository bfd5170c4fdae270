/*
 * Checks the side drawer: a member's drawer entries open their screens, log-out ends the session,
 * and the drawer on the class editor also opens the profile. Screens.drawer picks an entry by its
 * string resource, and Screens.next returns the activity that the entry started.
 */
package gr.zallatro.rtpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import gr.zallatro.rtpulse.gui.CalendarClass;
import gr.zallatro.rtpulse.gui.EditClass;
import gr.zallatro.rtpulse.gui.Login;
import gr.zallatro.rtpulse.gui.MyProfile;
import gr.zallatro.rtpulse.gui.ReservationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() throws Exception {
        Screens.start();
    }

    @Test
    public void theDrawerOpensAScreenAndLogOutBringsLoginBack() {
        CalendarClass schedule = Screens.login("maria@olympia.example", "maria123");
        ListView drawer = schedule.findViewById(R.id.list);
        // This member's drawer lists 6 entries.
        assertEquals(6, drawer.getCount());

        Screens.drawer(schedule, R.string.myreservations);
        ReservationsActivity bookings = Screens.next(schedule, ReservationsActivity.class);
        assertFalse(bookings.isFinishing());

        // Log-out finishes the schedule and removes the stored token, which is kept under a key
        // equal to the preferences file name.
        Screens.drawer(schedule, R.string.logout);
        assertTrue(schedule.isFinishing());
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences(schedule.getString(R.string.prefs), 0).contains(schedule.getString(R.string.prefs)));
        Login login = Screens.next(schedule, Login.class);
        // Idling the main looper lets the new login screen run its start-up work; with no token
        // left it starts no further screen and stays on the form.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void theProfileEntryOfTheClassEditorOpensTheProfile() {
        CalendarClass schedule = Screens.login("admin@olympia.example", "admin123");
        // With the admin account the add-class button opens EditClass, whose own drawer then
        // reaches the profile.
        schedule.findViewById(R.id.new_class_fab).performClick();
        EditClass editor = Screens.next(schedule, EditClass.class);
        Screens.drawer(editor, R.string.profile);
        MyProfile profile = Screens.next(editor, MyProfile.class);
        assertFalse(profile.isFinishing());
    }
}
