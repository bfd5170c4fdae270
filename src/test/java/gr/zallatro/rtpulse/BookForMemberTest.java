package gr.zallatro.rtpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gr.zallatro.rtpulse.adapters.UsersAdapter;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.gui.Reserve;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookForMemberTest {

    private Reserve reserve;
    private Dialog popup;

    @Before
    public void setUp() throws Exception {
        Screens.start();
    }

    /** Opens tomorrow's-week Pilates as the administrator and the book-for-a-member popup on it. */
    private AutoCompleteTextView openPopup() {
        reserve = BookingTest.open("admin@olympia.example", "admin123", Screens.next(DayOfWeek.THURSDAY), 0);
        assertEquals(View.VISIBLE, reserve.findViewById(R.id.changeuser).getVisibility());
        reserve.findViewById(R.id.changeuser).performClick();
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        popup = ShadowDialog.getLatestDialog();
        AutoCompleteTextView field = popup.findViewById(R.id.selectuser);
        Screens.waitUntil(() -> field.getAdapter() != null);
        return field;
    }

    private List<String> suggestions(AutoCompleteTextView field, String typed) {
        UsersAdapter adapter = (UsersAdapter) field.getAdapter();
        boolean[] done = new boolean[1];
        adapter.getFilter().filter(typed, count -> done[0] = true);
        Screens.waitUntil(() -> done[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    /** Picks the member, as a tap on the suggestion does, and waits for their booking check. */
    private void choose(AutoCompleteTextView field, String typed) {
        pick(field, typed);
        Screens.waitUntil(() -> popup.findViewById(R.id.select_user_button_res) != null);
    }

    private void pick(AutoCompleteTextView field, String typed) {
        suggestions(field, typed);
        ListView shown = new ListView(field.getContext());
        shown.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(shown, null, 0, 0);
    }

    private String text(int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    private void press() {
        popup.findViewById(R.id.select_user_button_res).performClick();
        Screens.waitUntil(() -> popup.findViewById(R.id.reserveResult) != null
                && popup.findViewById(R.id.reserveResult).getVisibility() == View.VISIBLE);
    }

    @Test
    public void staffBookAMemberAndCancelIt() {
        AutoCompleteTextView field = openPopup();
        choose(field, "Κώστ");
        assertEquals("Πιστώσεις:2", text(R.id.select_user_credits));
        assertEquals("Κράτηση", text(R.id.select_user_button_res));

        press();
        assertEquals("Η κράτηση έγινε.", text(R.id.reserveResult));
        assertEquals("Πιστώσεις:1", text(R.id.select_user_credits));
        assertEquals("Ακύρωση", text(R.id.select_user_button_res));

        press();
        assertEquals("Η κράτηση ακυρώθηκε.", text(R.id.reserveResult));
        assertEquals("Κράτηση", text(R.id.select_user_button_res));
    }

    @Test
    public void theMemberFilterIgnoresAccentsAndCaseFromThreeLetters() {
        AutoCompleteTextView field = openPopup();
        assertEquals(3, field.getThreshold());
        field.setText("Μα");
        assertFalse(field.enoughToFilter());
        assertEquals(List.of("Μαρία", "Ελένη"), suggestions(field, "Μαρ"));
        assertEquals(List.of("Μαρία"), suggestions(field, "μαρια"));
        assertEquals(List.of("Ελένη"), suggestions(field, "ΜΑΡΚΟ"));
    }

    @Test
    public void aStaffCancelGivesTheCreditBackOnlyWhenTicked() {
        AutoCompleteTextView field = openPopup();
        choose(field, "Κώστ");
        press();
        press();
        assertEquals("Πιστώσεις:1", text(R.id.select_user_credits));

        press();
        assertEquals("Πιστώσεις:0", text(R.id.select_user_credits));
        CheckBox giveBack = popup.findViewById(R.id.retCredit);
        assertEquals(View.VISIBLE, giveBack.getVisibility());
        giveBack.setChecked(true);
        press();
        assertEquals("Πιστώσεις:1", text(R.id.select_user_credits));

        popup.findViewById(R.id.clearuserchoose).performClick();
        choose(field, "Κώστ");
        assertEquals("Πιστώσεις:1", text(R.id.select_user_credits));
        assertTrue(text(R.id.select_user_button_res).equals("Κράτηση"));
    }

    @Test
    public void aFailedCheckIsToldAndNoRowKeepsAnotherMembersPhoto() throws Exception {
        AutoCompleteTextView field = openPopup();
        assertEquals(List.of("Μαρία", "Ελένη"), suggestions(field, "Μαρ"));
        UsersAdapter adapter = (UsersAdapter) field.getAdapter();
        ListView parent = new ListView(field.getContext());
        View row = adapter.getView(0, null, parent);
        ImageView photo = row.findViewById(R.id.userlistimg);
        Screens.waitUntil(() -> photo.getDrawable() != null);
        adapter.getView(1, row, parent);
        assertNull(photo.getDrawable());

        try (AutoCloseable down = Screens.serverDown()) {
            pick(field, "Κώστ");
            Screens.waitUntil(() -> Screens.texts(popup.findViewById(R.id.linearuserdets)).contains("Άγνωστο σφάλμα. Δοκιμάστε ξανά."));
        }

        // Closing the popup while the members still load leaves nothing for them to fill in.
        popup.findViewById(R.id.closechoosepop).performClick();
        try (AutoCloseable slow = Screens.serverHeld()) {
            reserve.findViewById(R.id.changeuser).performClick();
            Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != popup && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.closechoosepop).performClick();
        }
        long settled = System.currentTimeMillis() + 1500;
        Screens.waitUntil(() -> System.currentTimeMillis() > settled);
    }
}
