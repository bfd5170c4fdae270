/*
 * Robolectric tests of what a staff account does from the schedule: adding, editing, cancelling
 * and deleting classes, and viewing, marking attendance on and cancelling a class's bookings. Each
 * test reseeds the server in setUp, logs in as admin and picks a day. Menus are driven by a long
 * press on a row followed by onOptionsItemSelected, and dialogs by the latest shown AlertDialog.
 * Server state is arranged or checked with direct form posts to the same endpoints the app calls,
 * and serverDown wraps steps that must meet a failed network. The helpers wait on the main looper
 * because the app's requests finish on other threads.
 */
package gr.zallatro.rtpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import gr.zallatro.rtpulse.adapters.ReservationListAdapter;
import gr.zallatro.rtpulse.adapters.WaitReservationAdapter;
import gr.zallatro.rtpulse.gui.CalendarClass;
import gr.zallatro.rtpulse.gui.EditClass;
import gr.zallatro.rtpulse.gui.ViewReservations;
import gr.zallatro.rtpulse.gui.ViewReservationsTab;
import gr.zallatro.rtpulse.gui.ViewWaitReservationsTab;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StaffTest {

    /**
     * JUnit makes a new instance for every test, so each test computes its own next Monday,
     * counted from tomorrow on.
     */
    private final LocalDate monday = Screens.next(DayOfWeek.MONDAY);

    @Before
    public void setUp() throws Exception {
        Screens.start();
    }

    /**
     * Screens.login clears the saved preferences first, so each call starts a fresh admin session.
     */
    private static CalendarClass admin(LocalDate day) {
        CalendarClass schedule = Screens.login("admin@olympia.example", "admin123");
        Screens.pick(schedule, day);
        return schedule;
    }

    /** Long-presses a class and picks an entry of the menu that shows then. */
    private static void menu(CalendarClass schedule, int position, int entry) {
        // The long press goes through real touch events first. The entry id is then passed
        // straight to onOptionsItemSelected as a RoboMenuItem, and the assertion requires the
        // screen to report it handled.
        Screens.touch(schedule.findViewById(R.id.main_table), position, true);
        assertTrue(schedule.onOptionsItemSelected(new RoboMenuItem(entry)));
    }

    private static List<String> names(CalendarClass schedule) {
        RecyclerView list = schedule.findViewById(R.id.main_table);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Index 0 of a bound row's texts is the class name. Every row is bound, including rows
            // off screen.
            names.add(Screens.texts(Screens.row(list, i)).get(0));
        }
        return names;
    }

    private static EditClass loaded(EditClass editor) {
        // The editor counts as ready only once its save button exists and the class spinner has an
        // adapter, so selections made afterwards land on loaded choices.
        Screens.waitUntil(() -> editor.findViewById(R.id.class_save_button) != null
                && ((Spinner) editor.findViewById(R.id.class_spinner)).getAdapter() != null);
        return editor;
    }

    private static void save(EditClass editor) {
        // Clearing toasts first makes the wait below see only a toast raised by this save, not one
        // left over from an earlier step.
        ShadowToast.reset();
        editor.findViewById(R.id.class_save_button).performClick();
        Screens.waitUntil(() -> ShadowToast.getLatestToast() != null && editor.findViewById(R.id.class_save_button) != null);
    }

    /** Taps OK on the confirmation shown last, ticking its one box first when asked; gives its texts. */
    private static List<String> confirm(boolean tick) {
        // The dialog texts are read before any click, while the question is still shown.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = Screens.texts(dialog.getWindow().getDecorView());
        if (tick) {
            ListView boxes = dialog.getListView();
            // Clicking item 0 of the dialog's list ticks its only box.
            boxes.performItemClick(boxes.getAdapter().getView(0, null, boxes), 0, 0);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work on the main looper before the caller checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return texts;
    }

    private static int credits(int member) throws Exception {
        // Reads member credits through the reservation check for schedule 31. A missing field
        // gives -99, so it can never pass as the expected 0 or 1.
        return new JSONObject(Screens.post("/mobile/checkuserreservation.php",
                "memberId=" + member + "&scheduleid=31&date=7/1/2030")).optInt("credits", -99);
    }

    @Test
    public void addAnEntryAndFindItOnTheSchedule() throws Exception {
        LocalDate day = monday.plusWeeks(2);
        CalendarClass schedule = admin(day);
        schedule.findViewById(R.id.new_class_fab).performClick();
        EditClass editor = loaded(Screens.next(schedule, EditClass.class));

        // The first save, with the seats left empty, must be refused with its own message.
        save(editor);
        assertEquals("Συμπληρώστε τις θέσεις.", ShadowToast.getTextOfLatestToast());

        ((EditText) editor.findViewById(R.id.class_seats)).setText("8");
        ((DatePicker) editor.findViewById(R.id.class_datePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((TimePicker) editor.findViewById(R.id.class_timePicker)).setHour(7);
        ((TimePicker) editor.findViewById(R.id.class_timePicker)).setMinute(30);
        ((CheckBox) editor.findViewById(R.id.class_weekly_checkBox)).setChecked(true);
        ((Spinner) editor.findViewById(R.id.class_spinner)).setSelection(2);
        ((Spinner) editor.findViewById(R.id.trainer_spinner)).setSelection(1);
        // Only a class the server stored is reported saved.
        try (AutoCloseable down = Screens.serverDown()) {
            // With every connection cut, the save must end in the generic error toast rather than
            // a success.
            save(editor);
        }
        assertEquals("Άγνωστο σφάλμα. Δοκιμάστε ξανά.", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.class_seats)).setText("0");
        // Zero seats draws a different message from empty seats, so both checks are kept apart.
        save(editor);
        assertEquals("Οι θέσεις πρέπει να είναι θετικός αριθμός.", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.class_seats)).setText("6");
        save(editor);
        assertEquals("Το μάθημα αποθηκεύτηκε.", ShadowToast.getTextOfLatestToast());
        // Saving again changes the added entry instead of adding another.
        ((EditText) editor.findViewById(R.id.class_seats)).setText("8");
        // A second successful save with 8 seats leaves a single 07:30 entry, shown below as 8/8
        // and ahead of the three seeded classes.
        save(editor);
        assertEquals("Το μάθημα αποθηκεύτηκε.", ShadowToast.getTextOfLatestToast());

        Screens.pick(schedule, day);
        assertEquals(List.of("Crossfit", "Pilates", "Yoga", "Crossfit"), names(schedule));
        assertEquals(List.of("Crossfit", "Ελένη Μαρκοπούλου", "07:30", "Θέσεις: 8/8"),
                Screens.texts(Screens.row(schedule.findViewById(R.id.main_table), 0)).subList(0, 4));
        // The weekly box repeats the entry a week later, but the week before still starts with
        // Pilates, so the series begins on the chosen day.
        Screens.pick(schedule, day.plusWeeks(1));
        assertEquals("Crossfit", names(schedule).get(0));
        Screens.pick(schedule, day.minusWeeks(1));
        assertEquals("Pilates", names(schedule).get(0));
    }

    @Test
    public void editAnEntryFromItsMenu() {
        CalendarClass schedule = admin(monday);
        menu(schedule, 0, R.id.edit_class);
        EditClass editor = loaded(Screens.next(schedule, EditClass.class));
        // The editor is filled from Monday's Pilates: 10 seats, that date, 09 hour, weekly, its
        // class and trainer.
        assertEquals("10", ((EditText) editor.findViewById(R.id.class_seats)).getText().toString());
        DatePicker date = editor.findViewById(R.id.class_datePicker);
        assertEquals(monday, LocalDate.of(date.getYear(), date.getMonth() + 1, date.getDayOfMonth()));
        assertEquals(9, ((TimePicker) editor.findViewById(R.id.class_timePicker)).getHour());
        assertTrue(((CheckBox) editor.findViewById(R.id.class_weekly_checkBox)).isChecked());
        assertEquals("Pilates", ((Spinner) editor.findViewById(R.id.class_spinner)).getSelectedItem().toString());
        assertEquals("Νίκος", ((Spinner) editor.findViewById(R.id.trainer_spinner)).getSelectedItem().toString());

        ((EditText) editor.findViewById(R.id.class_seats)).setText("12");
        save(editor);
        Screens.pick(schedule, monday);
        // Monday's Pilates has one booking, so raising the seats from 10 to 12 shows 11 free of
        // 12.
        assertTrue(Screens.texts(Screens.row(schedule.findViewById(R.id.main_table), 0)).contains("Θέσεις: 11/12"));
    }

    @Test
    public void cancelAnOccurrenceAndItsBookingsGoBack() throws Exception {
        CalendarClass schedule = admin(monday);
        menu(schedule, 0, R.id.cancel_class);
        RecyclerView list = schedule.findViewById(R.id.main_table);
        // The row greys straight after the cancel entry, before any reload from the server.
        assertEquals(Color.parseColor("#d3dde4"), ((ColorDrawable) Screens.row(list, 0).getBackground()).getColor());

        // The server finishes the cancel on its own thread, so the test polls member 3's
        // reservations until the expected cancellation text appears.
        Screens.waitUntil(() -> {
            try {
                return Screens.post("/mobile/getmyreservations.php", "memberId=3").contains("ακυρώθηκε");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Screens.pick(schedule, monday);
        assertEquals(Color.parseColor("#d3dde4"), ((ColorDrawable) Screens.row(list, 0).getBackground()).getColor());
        // After a reload the row stays grey and shows 10/10, so the one booking was given back.
        assertTrue(Screens.texts(Screens.row(list, 0)).contains("Θέσεις: 10/10"));

        // A cancel the server refuses is told, and the day shows as the server has it.
        Screens.post("/mobile/editschedule.php", "action=delete&scheduleId=21&sdate=" + Screens.shown(monday) + "&userId=1&repeatdel=true");
        ShadowToast.reset();
        menu(schedule, 1, R.id.cancel_class);
        // The test waits for both the error toast and the list's reload, since the day is fetched
        // again after the failure.
        Screens.waitUntil(() -> ShadowToast.getLatestToast() != null && Screens.loaded(schedule));
        assertEquals("Άγνωστο σφάλμα. Δοκιμάστε ξανά.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Pilates", "Crossfit"), names(schedule));
    }

    @Test
    public void deleteOneDateOrTheWholeWeeklyEntry() {
        CalendarClass schedule = admin(monday);
        menu(schedule, 1, R.id.delete_class);
        // Without the box ticked, only this date is removed: the list updates at once and after a
        // reload, but next week still has Yoga.
        assertTrue(confirm(false).contains("Διαγραφή του μαθήματος Yoga"));
        assertEquals(List.of("Pilates", "Crossfit"), names(schedule));
        Screens.pick(schedule, monday);
        assertEquals(List.of("Pilates", "Crossfit"), names(schedule));
        Screens.pick(schedule, monday.plusWeeks(1));
        assertEquals(List.of("Pilates", "Yoga", "Crossfit"), names(schedule));

        menu(schedule, 1, R.id.delete_class);
        // Ticking the box removes the whole weekly entry, so three weeks later Yoga is gone as
        // well.
        confirm(true);
        Screens.pick(schedule, monday.plusWeeks(3));
        assertEquals(List.of("Pilates", "Crossfit"), names(schedule));
    }

    /** Opens the bookings of the given Monday class and waits for its bookings tab. */
    private static ViewReservationsTab bookings(CalendarClass schedule, int position) {
        menu(schedule, position, R.id.view_reservations);
        ViewReservations screen = Screens.next(schedule, ViewReservations.class);
        // The tab fragment attaches and gets its adapter only after its load, so the wait checks
        // both.
        Screens.waitUntil(() -> tab(screen) != null && tab(screen).getAdapter() != null);
        return tab(screen);
    }

    private static ViewReservationsTab tab(ViewReservations screen) {
        // Returns the first bookings-tab fragment, or null while none is attached yet.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ViewReservationsTab) {
                return (ViewReservationsTab) fragment;
            }
        }
        return null;
    }

    private static View row(ViewReservationsTab tab, int position) {
        ListView list = tab.getView().findViewById(R.id.class_reservation);
        // A ListView has child rows only after layout, so the wait covers that delay.
        Screens.waitUntil(() -> list.getChildAt(position) != null);
        return list.getChildAt(position);
    }

    @Test
    public void aClassBookingsListWithAttendanceStored() throws Exception {
        CalendarClass schedule = admin(monday);
        menu(schedule, 0, R.id.view_reservations);
        ViewReservations screen = Screens.next(schedule, ViewReservations.class);
        View shown = screen.getWindow().getDecorView();
        // The header lists the class, its date in the server's format, its time, 45 and the
        // trainer.
        assertEquals(List.of("Pilates", Screens.shown(monday), "09:00", "45", "Νίκος Γυμναστής"), Screens.texts(shown).subList(0, 5));
        // A class without a waiting list gets only the bookings tab.
        assertEquals(1, ((TabLayout) screen.findViewById(R.id.viewreservationstab)).getTabCount());
        Screens.waitUntil(() -> tab(screen) != null && tab(screen).getAdapter() != null);
        ReservationListAdapter adapter = tab(screen).getAdapter();
        assertEquals(1, adapter.getCount());
        View row = row(tab(screen), 0);
        assertEquals(List.of("Μαρία Κωνσταντίνου", "Θέση1"), Screens.texts(row));

        ((CheckBox) row.findViewById(R.id.reservation_attendance)).setChecked(true);
        // Ticking attendance posts it in the background. Success is proved by the server returning
        // ATTENDANCE true for schedule 11 and by no toast appearing.
        Screens.waitUntil(() -> {
            try {
                return Screens.post("/mobile/viewreservations.php", "scheduleid=11&rsdate=" + Screens.shown(monday))
                        .contains("\"ATTENDANCE\":true");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(ShadowToast.getLatestToast());

        // Unticking while the server is cut off must end in the attendance-failed toast.
        try (AutoCloseable down = Screens.serverDown()) {
            ((CheckBox) row.findViewById(R.id.reservation_attendance)).setChecked(false);
            Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals("Η παρουσία δεν αποθηκεύτηκε.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The server is started again before re-ticking, and the test still expects the same
        // failure toast.
        Screens.start();
        ((CheckBox) row.findViewById(R.id.reservation_attendance)).setChecked(true);
        Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Η παρουσία δεν αποθηκεύτηκε.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheServerDownTheBookingsSayItAndStay() throws Exception {
        CalendarClass schedule = admin(monday);
        try (AutoCloseable down = Screens.serverDown()) {
            ViewReservationsTab tab = bookings(schedule, 1);
            ViewReservations screen = (ViewReservations) tab.getActivity();
            // Waiting for the waiting-list adapter makes sure both tabs have finished their failed
            // loads before their texts are read.
            waiting(screen);
            assertEquals("Άγνωστο σφάλμα. Δοκιμάστε ξανά.", ((TextView) screen.findViewById(R.id.viewrenores)).getText().toString());
            assertEquals("Άγνωστο σφάλμα. Δοκιμάστε ξανά.", ((TextView) screen.findViewById(R.id.waitresnores)).getText().toString());
        }

        ViewReservationsTab tab = bookings(schedule, 0);
        row(tab, 0).findViewById(R.id.menuButton).performClick();
        // The row menu opens as a popup window; its first ListView is searched out, and item 0 is
        // the cancel entry.
        ListView menu = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ShadowToast.reset();
        try (AutoCloseable down = Screens.serverDown()) {
            confirm(false);
            Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals("Άγνωστο σφάλμα. Δοκιμάστε ξανά.", ShadowToast.getTextOfLatestToast());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A cancel that failed on the network leaves the one booking in place.
        assertEquals(1, tab.getAdapter().getCount());
    }

    @Test
    public void aClassWithAWaitingListHasATabOfTheWaitingMembers() throws Exception {
        // Members 2 to 4 book class 21 on Monday. The test expects two of them to hold seats and
        // one to wait, the third being Θέση3.
        for (int member = 2; member <= 4; member++) {
            Screens.post("/mobile/getreserve.php", "option=accept&memberId=" + member + "&classId=21&classDate=" + Screens.shown(monday));
        }
        CalendarClass schedule = admin(monday);
        ViewReservationsTab tab = bookings(schedule, 1);
        assertEquals(2, ((TabLayout) tab.getActivity().findViewById(R.id.viewreservationstab)).getTabCount());
        WaitReservationAdapter waiting = waiting((ViewReservations) tab.getActivity());
        assertEquals(1, waiting.getCount());
        // Passing null as convertView makes the adapter build a fresh row for the first waiting
        // member.
        assertEquals(List.of("Κώστας Παπαδάκης", "Θέση3"), Screens.texts(waiting.getView(0, null, (ViewGroup) tab.getView())));
        assertEquals(2, tab.getAdapter().getCount());

        cancel(tab, 0, false);
        ViewReservationsTab after = bookings(schedule, 1);
        // Once the first booking is cancelled, the waiting member becomes the first booked row and
        // the waiting list empties.
        assertEquals(List.of("Κώστας Παπαδάκης", "Θέση1"), Screens.texts(row(after, 0)));
        assertEquals(0, waiting((ViewReservations) after.getActivity()).getCount());
    }

    /** The waiting-list tab's rows, once they have loaded. */
    private static WaitReservationAdapter waiting(ViewReservations screen) {
        // The waiting tab's adapter is set only after its load, so the wait ends only once one
        // such fragment has it.
        Screens.waitUntil(() -> {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ViewWaitReservationsTab && ((ViewWaitReservationsTab) fragment).getAdapter() != null) {
                    return true;
                }
            }
            return false;
        });
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ViewWaitReservationsTab) {
                return ((ViewWaitReservationsTab) fragment).getAdapter();
            }
        }
        return null;
    }

    /** Cancels the booking on the row through its menu, with or without the credit; gives the question asked. */
    private static List<String> cancel(ViewReservationsTab tab, int position, boolean giveBack) {
        // The row count is kept so completion can be detected when the list shrinks by one. If it
        // never shrinks, waitUntil fails after its 20-second limit.
        int rows = tab.getAdapter().getCount();
        row(tab, position).findViewById(R.id.menuButton).performClick();
        ListView menu = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        // The box is ticked only when the credit must be given back.
        List<String> question = confirm(giveBack);
        Screens.waitUntil(() -> tab.getAdapter().getCount() == rows - 1);
        return question;
    }

    @Test
    public void cancelABookingWithOrWithoutTheCredit() throws Exception {
        // Member 4 books class 31 on two Mondays, one for each pass of the loop below, and starts
        // with 0 credits.
        for (LocalDate day : List.of(monday, monday.plusWeeks(1))) {
            Screens.post("/mobile/getreserve.php", "option=accept&memberId=4&classId=31&classDate=" + Screens.shown(day));
        }
        assertEquals(0, credits(4));
        // The first pass cancels without the credit, so credits stay 0. The second ticks the box
        // and credits become 1.
        for (boolean giveBack : new boolean[] {false, true}) {
            CalendarClass schedule = admin(giveBack ? monday.plusWeeks(1) : monday);
            ViewReservationsTab tab = bookings(schedule, 2);
            assertEquals(1, tab.getAdapter().getCount());
            assertTrue(cancel(tab, 0, giveBack).contains("Ακύρωση της κράτησης του μέλους Κώστας Παπαδάκης"));
            assertEquals(giveBack ? 1 : 0, credits(4));
        }
    }

    private static View find(View view) {
        // Depth-first search that returns the first ListView under the view, or null if none is
        // found.
        if (view instanceof ListView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
