/*
 * Robolectric tests of the schedule screen. Each test logs a seeded account in through Screens,
 * picks a calendar day and reads that day's list rows back as texts and background colours. Before
 * every test, setUp calls Screens.start so each test begins from the seeded server data. Rows are
 * read by binding them through the adapter, so the checks hold even for rows that are off screen.
 */
package gr.zallatro.rtpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import gr.zallatro.rtpulse.gui.CalendarClass;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Before
    public void setUp() throws Exception {
        Screens.start();
    }

    /**
     * Binds the row into a fresh view holder and flattens its visible, non-empty TextViews in
     * layout order, so index 0 is the class name.
     */
    private static List<String> row(CalendarClass schedule, int position) {
        return Screens.texts(Screens.row(schedule.findViewById(R.id.main_table), position));
    }

    /**
     * Assumes the bound row's background is a ColorDrawable; any other drawable fails the cast
     * with a ClassCastException.
     */
    private static int background(CalendarClass schedule, int position) {
        return ((ColorDrawable) Screens.row(schedule.findViewById(R.id.main_table), position).getBackground()).getColor();
    }

    /** The kind of pages the calendar shows, weeks or months. */
    private static String pages(MaterialCalendarView calendar) {
        // The calendar keeps its pages in a child ViewPager, and the adapter's simple class name
        // tells week mode from month mode.
        for (int i = 0; i < calendar.getChildCount(); i++) {
            if (calendar.getChildAt(i) instanceof ViewPager) {
                return ((ViewPager) calendar.getChildAt(i)).getAdapter().getClass().getSimpleName();
            }
        }
        throw new AssertionError("no pages");
    }

    @Test
    public void aDayShowsItsClassesInTimeOrderWithACancelledOneGreyed() {
        CalendarClass schedule = Screens.login("maria@olympia.example", "maria123");
        // Screens.next only gives dates from tomorrow on, so the picked Friday is never today or
        // in the past.
        Screens.pick(schedule, Screens.next(DayOfWeek.FRIDAY));

        RecyclerView list = schedule.findViewById(R.id.main_table);
        assertEquals(3, list.getAdapter().getItemCount());
        // Seats read as free over total: 10/10 means no seat of this Pilates class is taken.
        assertEquals(List.of("Pilates", "Νίκος Γυμναστής", "09:00", "Θέσεις: 10/10"), row(schedule, 0));
        assertEquals("Yoga", row(schedule, 1).get(0));
        assertTrue(row(schedule, 1).contains("Αναμονή: 1/1"));
        assertEquals("Crossfit", row(schedule, 2).get(0));
        assertEquals(Color.WHITE, background(schedule, 0));
        // Only the cancelled Crossfit row gets the grey colour; an ordinary row stays white.
        assertEquals(Color.parseColor("#d3dde4"), background(schedule, 2));
        assertEquals(View.GONE, schedule.findViewById(R.id.emptyday).getVisibility());
    }

    @Test
    public void pickingADayLoadsThatDayAndTheButtonsSwitchTheCalendar() {
        CalendarClass schedule = Screens.login("maria@olympia.example", "maria123");
        LocalDate tuesday = Screens.next(DayOfWeek.TUESDAY);
        Screens.pick(schedule, tuesday);
        RecyclerView list = schedule.findViewById(R.id.main_table);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Pilates", row(schedule, 0).get(0));

        // The test expects no classes on this fixed past date, so the empty-day view replaces the
        // list.
        Screens.pick(schedule, LocalDate.of(2025, 1, 1));
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.emptyday).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        MaterialCalendarView calendar = schedule.findViewById(R.id.calendarView);
        schedule.findViewById(R.id.button_months).performClick();
        assertEquals("MonthPagerAdapter", pages(calendar));
        schedule.findViewById(R.id.button_weeks).performClick();
        assertEquals("WeekPagerAdapter", pages(calendar));
    }

    @Test
    public void bookingsBeyondTheSeatsComeOffTheWaitingPlaces() throws Exception {
        LocalDate day = Screens.next(DayOfWeek.WEDNESDAY);
        // Three members book class 23 straight through the server form before anyone logs in. With
        // two seats and one waiting place, seats go 2→0 and waiting 1→0, as asserted below.
        for (int member = 1; member <= 3; member++) {
            Screens.post("/mobile/getreserve.php", "option=accept&memberId=" + member + "&classId=23&classDate=" + Screens.shown(day));
        }
        CalendarClass schedule = Screens.login("kostas@olympia.example", "kostas123");
        Screens.pick(schedule, day);
        List<String> yoga = row(schedule, 1);
        // Passing the row texts as the message shows the whole row when the assertion fails.
        assertTrue(yoga.toString(), yoga.contains("Θέσεις: 0/2"));
        assertTrue(yoga.toString(), yoga.contains("Αναμονή: 0/1"));
    }

    @Test
    public void onlyStaffSeeTheAddButton() {
        CalendarClass member = Screens.login("maria@olympia.example", "maria123");
        assertEquals(View.GONE, member.findViewById(R.id.new_class_fab).getVisibility());
        CalendarClass admin = Screens.login("admin@olympia.example", "admin123");
        assertEquals(View.VISIBLE, admin.findViewById(R.id.new_class_fab).getVisibility());
    }
}
