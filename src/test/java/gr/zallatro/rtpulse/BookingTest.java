/*
 * Drives the class booking screen end to end under Robolectric: each test logs in, picks a day on
 * the schedule, taps a class row and works on the Reserve screen that opens. The confirm helper
 * taps the reserve button, accepts the dialog and waits for the answer, so each booking or
 * withdrawal is one call, and the tests then read labels through text. Some tests first change
 * bookings with direct server posts, so the screen meets a full class or a member without credits.
 * Seat and credit counts are asserted as exact numbers, so each test depends on the state
 * Screens.start prepares before it.
 */
package gr.zallatro.rtpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import gr.zallatro.rtpulse.gui.CalendarClass;
import gr.zallatro.rtpulse.gui.ExercisesActivity;
import gr.zallatro.rtpulse.gui.Reserve;

import java.time.DayOfWeek;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * Row positions of the two classes in the schedule list for the picked day, passed to
     * Screens.touch and Screens.row; the tests expect position 0 to be Pilates and position 1 to
     * be Yoga.
     */
    private static final int PILATES = 0, YOGA = 1;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; exact counts such as the 10 free seats below depend on the state
        // it leaves.
        Screens.start();
    }

    /** Logs in, picks the day and taps the class at the position: the class screen opens. */
    static Reserve open(String email, String password, LocalDate day, int position) {
        CalendarClass schedule = Screens.login(email, password);
        Screens.pick(schedule, day);
        // Passing false gives the tap that opens the class; MemberPagesTest shows that with true
        // the same call starts no screen.
        Screens.touch(schedule.findViewById(R.id.main_table), position, false);
        // Returns the Reserve instance the schedule started, so callers act on the live screen.
        return Screens.next(schedule, Reserve.class);
    }

    static String text(View screen, int id) {
        // The id must name a TextView, or a subclass, in that view tree; otherwise the cast or the
        // getText call fails.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the reserve button and OK on its confirmation, and waits for the answer; gives the question asked. */
    private static String confirm(Reserve reserve) {
        // The label is saved first because the wait below treats its change as the sign that the
        // answer arrived: a booking turns the book label into the withdraw label, and a withdrawal
        // turns it back.
        String before = text(reserve.getWindow().getDecorView(), R.id.reserveButton);
        // Clearing toasts here keeps a toast from an earlier step from ending the wait too soon.
        ShadowToast.reset();
        reserve.findViewById(R.id.reserveButton).performClick();
        // Waiting until the latest dialog exists and is showing makes sure the message read next
        // belongs to this click.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String question = text(dialog.getWindow().getDecorView(), android.R.id.message);
        // OK sends the request; a refusal leaves the label unchanged, so the wait also ends on any
        // toast, as with the no-credits message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> reserve.findViewById(R.id.reserveButton) != null
                && (!before.equals(text(reserve.getWindow().getDecorView(), R.id.reserveButton)) || ShadowToast.getLatestToast() != null));
        return question;
    }

    @Test
    public void bookThenWithdrawUpdatesSeatsAndCredits() {
        LocalDate day = Screens.next(DayOfWeek.THURSDAY);
        Reserve reserve = open("kostas@olympia.example", "kostas123", day, PILATES);
        View screen = reserve.getWindow().getDecorView();
        assertEquals("Pilates", text(screen, R.id.className));
        assertEquals("Γυμναστής: Νίκος Γυμναστής", text(screen, R.id.trainer));
        // The date line is the same day as Screens.shown formats it, then the 09:00 start on a
        // second line.
        assertEquals(Screens.shown(day) + "\n09:00", text(screen, R.id.classDate));
        assertEquals("Διάρκεια: 45", text(screen, R.id.duration));
        assertEquals("10", text(screen, R.id.freeSeatsNo));
        assertEquals("Κράτηση", text(screen, R.id.reserveButton));
        // For this member account both the change-user and the exercises buttons are hidden; the
        // Monday yoga test shows the exercises button for another account.
        assertEquals(View.GONE, reserve.findViewById(R.id.changeuser).getVisibility());
        assertEquals(View.GONE, reserve.findViewById(R.id.exercisesButton).getVisibility());

        // Booking takes one seat and one credit: free seats go from 10 to 9, credits from 2 to 1,
        // and the member gets seat 1.
        assertEquals("Επιβεβαιώνετε την κράτηση στο μάθημα Pilates", confirm(reserve));
        assertEquals("Θέση 1", text(screen, R.id.seat));
        assertEquals("9", text(screen, R.id.freeSeatsNo));
        assertEquals("Πιστώσεις1", text(screen, R.id.credits));
        assertEquals("Ακύρωση κράτησης", text(screen, R.id.reserveButton));
        assertEquals(View.VISIBLE, reserve.findViewById(R.id.hasReservedLabel).getVisibility());

        // Withdrawing gives both back: seats return to 10 and credits to 2, and the button offers
        // a booking again.
        assertEquals("Επιβεβαιώνετε την ακύρωση της κράτησης στο μάθημα Pilates", confirm(reserve));
        assertEquals("10", text(screen, R.id.freeSeatsNo));
        assertEquals("Πιστώσεις2", text(screen, R.id.credits));
        assertEquals("Κράτηση", text(screen, R.id.reserveButton));

        // Booking again before leaving makes the final credit count 1, which the static
        // CalendarClass.memberCredits holds after the return button finishes the screen.
        confirm(reserve);
        reserve.findViewById(R.id.returnButton).performClick();
        assertTrue(reserve.isFinishing());
        assertEquals(1, CalendarClass.memberCredits);
    }

    @Test
    public void backOnTheScheduleTheBookingIsBoldAndTheCreditsNew() {
        LocalDate day = Screens.next(DayOfWeek.THURSDAY);
        // The steps are written out instead of calling open, so the schedule activity stays in
        // hand for the checks after returning.
        CalendarClass schedule = Screens.login("kostas@olympia.example", "kostas123");
        Screens.pick(schedule, day);
        Screens.touch(schedule.findViewById(R.id.main_table), PILATES, false);
        Reserve reserve = Screens.next(schedule, Reserve.class);
        confirm(reserve);
        reserve.findViewById(R.id.returnButton).performClick();

        // Calling onResume by hand brings the schedule back to the front as returning would; the
        // credits label and the booked row are then expected to show the new booking.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(schedule);
        assertEquals("Credits: 1", text(schedule.getWindow().getDecorView(), R.id.credits));
        RecyclerView list = schedule.findViewById(R.id.main_table);
        // The row marker appears only after the list updates, so the test waits for it before
        // checking that the title is bold.
        Screens.waitUntil(() -> Screens.row(list, PILATES).findViewById(R.id.userreserved).getVisibility() == View.VISIBLE);
        TextView title = Screens.row(list, PILATES).findViewById(R.id.classtitle);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
    }

    @Test
    public void aFullClassGivesAWaitingPlaceThenLocks() throws Exception {
        LocalDate day = Screens.next(DayOfWeek.THURSDAY);
        // With members 1 and 2 booked into class 24 on that day directly on the server, the yoga
        // row is expected to show 0 free seats and 1 waiting place.
        for (int member = 1; member <= 2; member++) {
            Screens.post("/mobile/getreserve.php", "option=accept&memberId=" + member + "&classId=24&classDate=" + Screens.shown(day));
        }
        Reserve reserve = open("kostas@olympia.example", "kostas123", day, YOGA);
        View screen = reserve.getWindow().getDecorView();
        assertEquals("0", text(screen, R.id.freeSeatsNo));
        assertEquals("1", text(screen, R.id.waitListNo));
        // Confirming on a full class gives the waiting place: the seat label shows waiting
        // position 1, and the waiting count drops from 1 to 0.
        confirm(reserve);
        assertEquals("Αναμονή: 1", text(screen, R.id.seat));
        assertEquals("0", text(screen, R.id.waitListNo));

        // With the seats and the waiting list both used up, a second member finds the button
        // disabled and a label saying no places remain.
        Reserve full = open("maria@olympia.example", "maria123", day, YOGA);
        assertFalse(full.findViewById(R.id.reserveButton).isEnabled());
        assertEquals("Δεν υπάρχουν άλλες θέσεις.", text(full.getWindow().getDecorView(), R.id.hasReservedLabel));
    }

    @Test
    public void aMemberWithoutCreditsGetsTheServersMessage() throws Exception {
        LocalDate day = Screens.next(DayOfWeek.THURSDAY);
        // Two bookings for member 4, on this day and the next, are expected to use up the
        // logged-in member's credits, so the later confirm meets the server's no-credits refusal.
        Screens.post("/mobile/getreserve.php", "option=accept&memberId=4&classId=24&classDate=" + Screens.shown(day));
        Screens.post("/mobile/getreserve.php", "option=accept&memberId=4&classId=25&classDate=" + Screens.shown(day.plusDays(1)));
        Reserve reserve = open("kostas@olympia.example", "kostas123", day, PILATES);
        // The refusal ends confirm through its toast; the label and the seat count stay as they
        // were.
        confirm(reserve);
        assertEquals("Δεν έχετε διαθέσιμες πιστώσεις.", ShadowToast.getTextOfLatestToast());
        View screen = reserve.getWindow().getDecorView();
        assertEquals("10", text(screen, R.id.freeSeatsNo));
        assertEquals("Κράτηση", text(screen, R.id.reserveButton));

        // Withdrawing one of those bookings on the server frees a credit, so confirming again on
        // the same screen books seat 1 without reopening it.
        Screens.post("/mobile/getreserve.php", "option=withdrawal&memberId=4&classId=24&classDate=" + Screens.shown(day));
        confirm(reserve);
        assertEquals("Θέση 1", text(screen, R.id.seat));
        assertEquals("Ακύρωση κράτησης", text(screen, R.id.reserveButton));
    }

    @Test
    public void theExercisesButtonOpensTheClassExercises() {
        // A different member on the Monday yoga class sees the exercises button, which opens the
        // class's exercise set.
        Reserve reserve = open("maria@olympia.example", "maria123", Screens.next(DayOfWeek.MONDAY), YOGA);
        reserve.findViewById(R.id.exercisesButton).performClick();
        ExercisesActivity exercises = Screens.next(reserve, ExercisesActivity.class);
        View screen = exercises.getWindow().getDecorView();
        // The set loads after the screen opens, so the wait needs both the title view and the list
        // adapter before anything is read.
        Screens.waitUntil(() -> exercises.findViewById(R.id.exercise_set_title) != null
                && ((ListView) exercises.findViewById(R.id.class_exercises_listview)).getAdapter() != null);
        assertEquals("Βασική σειρά Yoga", text(screen, R.id.exercise_set_title));
        ListView list = exercises.findViewById(R.id.class_exercises_listview);
        assertEquals(2, list.getCount());
        // Rows are built straight from the adapter with no recycled view, so the check does not
        // depend on the list having laid them out.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Χαιρετισμός στον ήλιο", text(first, R.id.exercise_name));
        assertEquals("10", text(first, R.id.exercise_duration));
        assertEquals("2", text(first, R.id.exercise_break));
        assertEquals("3", text(first, R.id.exercise_repeat));
        View second = list.getAdapter().getView(1, null, list);
        // The second exercise's row has neither the break section nor the description section, so
        // findViewById finds nothing for either.
        assertEquals(null, second.findViewById(R.id.exercises_break_layout));
        assertEquals(null, second.findViewById(R.id.exercises_description_layout));
    }
}
