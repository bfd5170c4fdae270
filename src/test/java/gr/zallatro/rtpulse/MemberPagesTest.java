/*
 * Covers the member's own pages reached from the drawer: the two booking tabs, the profile and its
 * editor, the photo pick, crop and upload, the packets, and the holiday setting. Most tests log
 * in, open a screen through open and then wait on its data with Screens.waitUntil, because these
 * pages fill in after server calls. Direct server posts set up or check server-side state, and
 * Screens.serverDown or Screens.serverHeld wrap the steps that must meet a failing or withheld
 * server. The helpers rows and fragment read booking tables out of the tab fragments, while
 * holiday, flip and storedHoliday drive the settings switch.
 */
package gr.zallatro.rtpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.hbb20.CountryCodePicker;
import com.yalantis.ucrop.UCrop;

import gr.zallatro.rtpulse.gui.CalendarClass;
import gr.zallatro.rtpulse.gui.EditProfile;
import gr.zallatro.rtpulse.gui.EditUserInfo;
import gr.zallatro.rtpulse.gui.MyPastReservations;
import gr.zallatro.rtpulse.gui.MyProfile;
import gr.zallatro.rtpulse.gui.MyReservations;
import gr.zallatro.rtpulse.gui.PacketActivity;
import gr.zallatro.rtpulse.gui.PacketsActivity;
import gr.zallatro.rtpulse.gui.ReservationsActivity;
import gr.zallatro.rtpulse.gui.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.DayOfWeek;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberPagesTest {

    @Before
    public void setUp() throws Exception {
        Screens.start();
    }

    private static <T extends Activity> T open(String email, String password, int entry, Class<T> screen) {
        // Logs in, picks the drawer entry with the given string resource and returns the activity
        // of the given class that the schedule started.
        CalendarClass schedule = Screens.login(email, password);
        Screens.drawer(schedule, entry);
        return Screens.next(schedule, screen);
    }

    private static List<String> rows(ReservationsActivity bookings, Class<? extends Fragment> tab, int table) {
        // The wait ends only once the tab's fragment is attached, its view exists, and its table
        // has a first child that is not a RelativeLayout; a RelativeLayout first child is treated
        // as not yet filled.
        Screens.waitUntil(() -> {
            Fragment shown = fragment(bookings, tab);
            return shown != null && shown.getView() != null && ((TableLayout) shown.getView().findViewById(table)).getChildCount() > 0
                    && !(((TableLayout) shown.getView().findViewById(table)).getChildAt(0) instanceof android.widget.RelativeLayout);
        });
        // Screens.texts then gives one string per table row, for example the single booking row
        // checked below.
        return Screens.texts(fragment(bookings, tab).getView().findViewById(table));
    }

    private static Fragment fragment(ReservationsActivity bookings, Class<? extends Fragment> tab) {
        // Returns the first attached fragment of the tab's class, or null while none is attached,
        // which keeps the wait in rows going.
        for (Fragment fragment : bookings.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    @Test
    public void theTwoBookingTabsListTheMembersBookings() {
        ReservationsActivity bookings = open("maria@olympia.example", "maria123", R.string.myreservations, ReservationsActivity.class);
        String next = Screens.shown(Screens.next(DayOfWeek.MONDAY));
        // The upcoming tab holds exactly one booking, for next Monday at 09:00 in seat 1; the past
        // tab holds one row, which names Yoga.
        assertEquals(List.of("Κράτηση\nΗμερομηνία: " + next + "\nΏρα: 09:00\nΜάθημα: Pilates\nΘέση 1"),
                rows(bookings, MyReservations.class, R.id.reservationstable));
        List<String> past = rows(bookings, MyPastReservations.class, R.id.pastreservationstable);
        assertEquals(1, past.size());
        assertTrue(past.get(0), past.get(0).contains("Μάθημα: Yoga"));
        // The tab header repeats the member's name and the unlimited credits.
        View tab = fragment(bookings, MyReservations.class).getView();
        assertEquals("Μαρία", ((TextView) tab.findViewById(R.id.firstnameRes)).getText().toString());
        assertEquals("Credits: Απεριόριστα", ((TextView) tab.findViewById(R.id.creditsRes)).getText().toString());
    }

    @Test
    public void aClassCancelledByTheGymShowsWhyAndNoRowsSaySo() throws Exception {
        String next = Screens.shown(Screens.next(DayOfWeek.MONDAY));
        // The gym cancels schedule 11 for next Monday only (repeatdel=false), acting as user 1;
        // the member's booking row then starts with the withdraw label and ends with the
        // cancellation note.
        Screens.post("/mobile/editschedule.php", "action=cancel&scheduleId=11&sdate=" + next + "&userId=1&repeatdel=false");
        ReservationsActivity bookings = open("maria@olympia.example", "maria123", R.string.myreservations, ReservationsActivity.class);
        String row = rows(bookings, MyReservations.class, R.id.reservationstable).get(0);
        assertTrue(row, row.startsWith("Ακύρωση κράτησης\n"));
        assertTrue(row, row.endsWith("\nΤο μάθημα ακυρώθηκε από το γυμναστήριο."));

        // A member with no past bookings gets a single row saying so rather than an empty table.
        ReservationsActivity none = open("kostas@olympia.example", "kostas123", R.string.myreservations, ReservationsActivity.class);
        assertEquals(List.of("Δεν υπάρχουν κρατήσεις."), rows(none, MyPastReservations.class, R.id.pastreservationstable));
    }

    @Test
    public void theBookingTabsSaySoWhenTheyCannotLoad() throws Exception {
        CalendarClass schedule = Screens.login("maria@olympia.example", "maria123");
        List<String> failed = List.of("Άγνωστο σφάλμα. Δοκιμάστε ξανά.");
        // With the server down, each tab fills with a single row holding the general error.
        try (AutoCloseable down = Screens.serverDown()) {
            Screens.drawer(schedule, R.string.myreservations);
            ReservationsActivity bookings = Screens.next(schedule, ReservationsActivity.class);
            assertEquals(failed, rows(bookings, MyReservations.class, R.id.reservationstable));
            assertEquals(failed, rows(bookings, MyPastReservations.class, R.id.pastreservationstable));
        }

        // With no network the past tab shows the same error row, and the no-internet toast is
        // shown.
        shadowOf(schedule.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Screens.drawer(schedule, R.string.myreservations);
        ReservationsActivity offline = Screens.next(schedule, ReservationsActivity.class);
        assertEquals(failed, rows(offline, MyPastReservations.class, R.id.pastreservationstable));
        assertEquals("Δεν υπάρχει πρόσβαση στο διαδίκτυο.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheBookingsBeforeTheyLoadLeavesNothingToFillIn() throws Exception {
        CalendarClass schedule = Screens.login("maria@olympia.example", "maria123");
        // Screens.serverHeld keeps the requests unanswered, so the screen is torn down while both
        // tabs are still waiting.
        try (AutoCloseable slow = Screens.serverHeld()) {
            Screens.drawer(schedule, R.string.myreservations);
            // Building the activity from the intent the schedule started gives a controller, which
            // is needed to drive pause, stop and destroy in that order.
            ActivityController<ReservationsActivity> left = Robolectric.buildActivity(ReservationsActivity.class,
                    shadowOf(schedule).getNextStartedActivity()).setup();
            // Both fragments must be attached first, so that their requests are under way when the
            // screen is destroyed.
            Screens.waitUntil(() -> fragment(left.get(), MyReservations.class) != null && fragment(left.get(), MyPastReservations.class) != null);
            left.pause().stop().destroy();
        }
        // After the held requests are released at the end of the block, the test waits until the
        // clock passes now plus 1500 ms, so the answers reach the destroyed tabs; nothing is
        // asserted, so the test passes as long as filling them in raises no error.
        long settled = System.currentTimeMillis() + 1500;
        Screens.waitUntil(() -> System.currentTimeMillis() > settled);
    }

    private static MyProfile profile(String email, String password) {
        MyProfile profile = open(email, password, R.string.profile, MyProfile.class);
        // The profile fills in after its server call; a non-empty name marks it as loaded.
        Screens.waitUntil(() -> profile.findViewById(R.id.profile_name) != null
                && ((TextView) profile.findViewById(R.id.profile_name)).getText().length() > 0);
        return profile;
    }

    private static String text(Activity screen, int id) {
        // Like BookingTest.text, but looks the view up from an activity.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileShowsTheMembersValues() {
        MyProfile profile = profile("maria@olympia.example", "maria123");
        assertEquals("Μαρία", text(profile, R.id.profile_name));
        assertEquals("Απεριόριστα", text(profile, R.id.profile_credits));
        assertEquals("21/6/1992", text(profile, R.id.profile_birthday));
        assertEquals("168", text(profile, R.id.profile_height));
        assertEquals("Greece", text(profile, R.id.profile_country));
        assertEquals("Γυναίκα", text(profile, R.id.profile_gender));
        assertEquals("Ναι", text(profile, R.id.profile_hypertention));
        assertEquals("Όχι", text(profile, R.id.profile_hypotention));
        assertEquals("Άσθμα", text(profile, R.id.profile_breath_problems));
        assertEquals("Όχι", text(profile, R.id.profile_pharma));
        // The photo loads separately from the other values, so the test waits until a bitmap 32
        // pixels wide is set.
        Screens.waitUntil(() -> ((ImageView) profile.findViewById(R.id.profile_user_photo)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.profile_user_photo)).getDrawable()).getBitmap().getWidth() == 32);

        // This member can edit the medical information, which opens EditUserInfo.
        profile.findViewById(R.id.editmedical).performClick();
        Screens.next(profile, EditUserInfo.class);

        MyProfile locked = profile("kostas@olympia.example", "kostas123");
        // For the second member all three edit controls are hidden.
        assertEquals(View.GONE, locked.findViewById(R.id.editprofile).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.editmedical).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.changeImage).getVisibility());
        assertEquals("Cyprus", text(locked, R.id.profile_country));
    }

    private static void saveProfile(EditProfile editor) {
        // Clearing toasts first makes the wait end on this save's own toast.
        ShadowToast.reset();
        editor.findViewById(R.id.profilesave).performClick();
        Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void anEditedProfileIsSeenAfterReloadAndAnEmptyNameRefused() throws Exception {
        MyProfile profile = profile("maria@olympia.example", "maria123");
        profile.findViewById(R.id.editprofile).performClick();
        EditProfile editor = Screens.next(profile, EditProfile.class);
        assertEquals("Μαρία", ((EditText) editor.findViewById(R.id.profilenamefield)).getText().toString());
        DatePicker birthday = editor.findViewById(R.id.profilebdayfield);
        // DatePicker months count from 0, so 5 is June, which matches the 21/6/1992 shown on the
        // profile.
        assertEquals(List.of(1992, 5, 21), List.of(birthday.getYear(), birthday.getMonth(), birthday.getDayOfMonth()));
        assertEquals("GR", ((CountryCodePicker) editor.findViewById(R.id.profilecountryfield)).getSelectedCountryNameCode());
        assertEquals(1, ((Spinner) editor.findViewById(R.id.profilegenderdield)).getSelectedItemPosition());

        ((EditText) editor.findViewById(R.id.profilecityfield)).setText("Πάτρα");
        // The first save stores the new city; the second, made with the server down, fails with
        // the general error.
        saveProfile(editor);
        assertEquals("Το προφίλ αποθηκεύτηκε.", ShadowToast.getTextOfLatestToast());
        try (AutoCloseable down = Screens.serverDown()) {
            saveProfile(editor);
        }
        assertEquals("Άγνωστο σφάλμα. Δοκιμάστε ξανά.", ShadowToast.getTextOfLatestToast());
        // Resuming the profile reloads it, so the city shows the value from the first save and the
        // birthday is unchanged.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        Screens.waitUntil(() -> profile.findViewById(R.id.profile_city) != null && text(profile, R.id.profile_city).equals("Πάτρα"));
        assertEquals("21/6/1992", text(profile, R.id.profile_birthday));

        ((EditText) editor.findViewById(R.id.profilenamefield)).setText("");
        // An empty name is refused with the required-fields toast, and after a reload the stored
        // name is still the old one.
        saveProfile(editor);
        assertEquals("Το όνομα και το επώνυμο είναι υποχρεωτικά.", ShadowToast.getTextOfLatestToast());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        Screens.waitUntil(() -> profile.findViewById(R.id.profile_name) != null);
        assertEquals("Μαρία", text(profile, R.id.profile_name));
    }

    private static File picture(File folder) throws Exception {
        // Creates the folder if needed, writes a copy of a PNG read from a path relative to the
        // working directory as picked.png, and returns that file.
        folder.mkdirs();
        File file = new File(folder, "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(java.nio.file.Files.readAllBytes(new File("stubs/images/classes/yoga.png").toPath()));
        }
        return file;
    }

    @Test
    public void aPhotoFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
        MyProfile profile = profile("maria@olympia.example", "maria123");
        profile.findViewById(R.id.changeImage).performClick();
        View gallery = ((com.google.android.material.bottomsheet.BottomSheetDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .findViewById(R.id.galleryitem);
        gallery.performClick();
        // Picking from the gallery first asks for read access; the test grants it and delivers the
        // result by hand under request code 100.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // With the permission given, the screen starts a pick intent; answering it with the file's
        // URI leads on to the UCrop library's crop screen.
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = picture(profile.getCacheDir());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());

        // A crop result without the output URI ends with the image-not-found toast.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals("Η εικόνα δεν βρέθηκε μετά την περικοπή.", ShadowToast.getTextOfLatestToast());

        try (AutoCloseable down = Screens.serverDown()) {
            // With the server down, the upload of the cropped image fails with the general error.
            shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picked)));
            Screens.waitUntil(() -> "Άγνωστο σφάλμα. Δοκιμάστε ξανά.".equals(ShadowToast.getTextOfLatestToast()));
        }
        // With the server back, the same result uploads; the test waits until the photo's top-left
        // pixel has the expected value, and the server's user list then names picked.png.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picked)));
        ImageView photo = profile.findViewById(R.id.profile_user_photo);
        Screens.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF8E24AA);
        assertTrue(Screens.post("/mobile/getusers.php", "token=xtrue").contains("picked.png"));
    }

    @Test
    public void theCameraIntentCarriesAProviderUri() {
        // As on a device, the public folders lie in the external storage, and DCIM/Camera exists.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        new File(dcim, "Camera").mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyProfile profile = profile("maria@olympia.example", "maria123");
        profile.findViewById(R.id.changeImage).performClick();
        ((com.google.android.material.bottomsheet.BottomSheetDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .findViewById(R.id.cameraitem).performClick();
        Intent capture = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output extra must be a content URI under the provider authority checked below, not a
        // file URI.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("gr.zallatro.fixinart.provider", output.getAuthority());
    }

    @Test
    public void thePacketsListAndOnePacketsCredits() {
        PacketsActivity packets = open("maria@olympia.example", "maria123", R.string.menu_packet, PacketsActivity.class);
        Screens.waitUntil(() -> packets.findViewById(R.id.packetsrecycler) != null);
        RecyclerView list = packets.findViewById(R.id.packetsrecycler);
        // Two packets are listed, and the first row's texts are read in layout order.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(List.of("Απεριόριστο μηνιαίο", "-1", "1 months", "28/11/2026", "1/12/2026", "31/12/2026"),
                Screens.texts(Screens.row(list, 0)));

        // Touching with true opens nothing, while false opens the packet's own screen.
        Screens.touch(list, 1, true);
        assertNull(shadowOf(packets).peekNextStartedActivity());
        Screens.touch(list, 1, false);
        PacketActivity packet = Screens.next(packets, PacketActivity.class);
        // The packet screen fills in after loading, so a non-empty remaining-credits value marks
        // it as ready.
        Screens.waitUntil(() -> packet.findViewById(R.id.credits_rem) != null && text(packet, R.id.credits_rem).length() > 0);
        assertEquals("3", text(packet, R.id.credits_rem));
        assertEquals("10 ημέρες", text(packet, R.id.packet_duration));
        assertEquals(List.of("Crossfit: 3"), Screens.texts(packet.findViewById(R.id.packet_classes_layout)));
    }

    @Test
    public void withTheServerDownTheMembersPagesSaySo() throws Exception {
        CalendarClass schedule = Screens.login("maria@olympia.example", "maria123");
        // With the server down, both pages show the general error toast yet stay open, and the
        // packets list stays empty.
        try (AutoCloseable down = Screens.serverDown()) {
            Screens.drawer(schedule, R.string.profile);
            MyProfile profile = Screens.next(schedule, MyProfile.class);
            Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Άγνωστο σφάλμα. Δοκιμάστε ξανά.", ShadowToast.getTextOfLatestToast());
            assertNotNull(profile.findViewById(R.id.profile_name));

            ShadowToast.reset();
            Screens.drawer(schedule, R.string.menu_packet);
            PacketsActivity packets = Screens.next(schedule, PacketsActivity.class);
            Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Άγνωστο σφάλμα. Δοκιμάστε ξανά.", ShadowToast.getTextOfLatestToast());
            assertNotNull(packets.findViewById(R.id.packetsrecycler));
            assertEquals(0, ((RecyclerView) packets.findViewById(R.id.packetsrecycler)).getAdapter().getItemCount());
        }
    }

    private static SwitchPreference holiday(SettingsActivity settings) {
        // Idling the main looper lets the settings fragment attach before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                settings.getFragmentManager().findFragmentById(R.id.frame_start);
        // The switch is the preference with key holiday in the framework PreferenceFragment held
        // in frame_start.
        return (SwitchPreference) fragment.findPreference("holiday");
    }

    private static void flip(SettingsActivity settings) {
        android.widget.ListView rows = ((android.preference.PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.frame_start)).getView().findViewById(android.R.id.list);
        // Clicking the list's first row toggles the switch, so the holiday switch is expected to
        // be row 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
    }

    private static boolean storedHoliday(boolean value) {
        try {
            // Reads user 3's preferences from the server and checks that the quoted value appears;
            // the checked exception becomes an AssertionError so the call fits inside the
            // waitUntil lambda.
            return Screens.post("/mobile/preference.php", "userId=3").contains("\"" + value + "\"");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theHolidaySwitchIsStoredAndReadBack() throws Exception {
        // Sets holiday on for user 3 on the server, and the logged-in member's switch is then
        // expected to start checked.
        Screens.post("/mobile/preference.php", "userId=3&holiday=true");
        CalendarClass schedule = Screens.login("maria@olympia.example", "maria123");
        Screens.drawer(schedule, R.string.settings);
        SettingsActivity settings = Screens.next(schedule, SettingsActivity.class);
        // The method reference binds the switch found at this moment, so the wait polls that one
        // preference until it is checked.
        Screens.waitUntil(holiday(settings)::isChecked);

        // A change the server did not store is undone, and a screen that cannot read keeps the switch.
        try (AutoCloseable down = Screens.serverDown()) {
            // The flip is not stored by the server, the toast reports the failure, and the switch
            // is turned back.
            flip(settings);
            Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
            assertTrue(holiday(settings).isChecked());
            ShadowToast.reset();
            Screens.drawer(schedule, R.string.settings);
            // The reopened screen replaces settings, so the later flip acts on it.
            settings = Screens.next(schedule, SettingsActivity.class);
            Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
            assertTrue(holiday(settings).isChecked());
        }
        // The server still holds true once it is back up.
        assertTrue(storedHoliday(true));

        // With the server up, the flip shows unchecked at once, and the stored value turns false
        // only after the request finishes.
        flip(settings);
        assertFalse(holiday(settings).isChecked());
        Screens.waitUntil(() -> storedHoliday(false));
    }
}
