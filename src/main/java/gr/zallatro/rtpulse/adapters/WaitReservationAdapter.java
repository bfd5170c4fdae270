/*
 * Shows the user's reservations and waitlist entries, one row per item with its name, seat and a
 * menu button. Tapping the button records the row in selected and opens a popup menu. Choosing the
 * cancel entry builds a Popup dialog naming that reservation and shows it. The owning screen reads
 * getSelected and getPopupWindow to learn which row and which dialog are involved.
 */
package gr.zallatro.rtpulse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.popup.Popup;

import java.util.ArrayList;

/**
* Εμφανίζει σε Πίνακα όλες τις κρατήσεις/αναμονές του χρήστη. Υπάρχει η δυνατότητα ακύρωσης κράτησης ή αναμονής.
*/

public class WaitReservationAdapter extends ArrayAdapter<ReservationItem> {

    private final Context context;
    private final ArrayList<ReservationItem> modelsArrayList;
    private int selected;
    private Popup popupWindow;

    public WaitReservationAdapter(Context context, ArrayList<ReservationItem> modelsArrayList) {
        super(context, R.layout.reservation_list_item, modelsArrayList);
        this.context = context;
        this.modelsArrayList = modelsArrayList;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; the recycled view passed in is not reused.
        View rowView = inflater.inflate(R.layout.reservation_list_item, parent, false);

        final ImageButton button = rowView.findViewById(R.id.menuButton);
        TextView txtTitle = rowView.findViewById(R.id.reservation_name);
        TextView seatText = rowView.findViewById(R.id.reservation_seat);
        CheckBox attendance = rowView.findViewById(R.id.reservation_attendance);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the menu opens, so getSelected reports this row while the dialog
                // is up; it stays 0 until the first tap.
                selected = position;
                showPopupMenu(v, position);
            }
        });

        txtTitle.setText(modelsArrayList.get(position).getReservationName());
        // The seat resource text is joined directly to the seat value, with no separator added.
        final String seats = context.getResources().getString(R.string.seat) + modelsArrayList.get(position).getSeat();
        seatText.setText(seats);
        // The attendance checkbox in the shared row layout is always hidden in this list.
        attendance.setVisibility(View.GONE);
        return rowView;
    }

    private void showPopupMenu(View v, final int position) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.getMenuInflater().inflate(R.menu.reservation_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.cancel_reservation) {
                    // Each cancel choice replaces the previous Popup, so getPopupWindow returns
                    // the latest one, or null before any. Showing it casts the context to
                    // AppCompatActivity, so the adapter must be built with one.
                    popupWindow = new Popup();
                    popupWindow.setOption(1);
                    popupWindow.setMessage(context.getString(R.string.cancel_member_reservation_text) + modelsArrayList.get(position).getReservationName());
                    // show the popup
                    popupWindow.show(((AppCompatActivity) context).getSupportFragmentManager(), "popup");
                    return true;
                }
                // Every other menu item returns false and is left unhandled here.
                return false;
            }
        });
        popup.show();
    }

    // Return position of selected reservation/waitlist
    public int getSelected() {
        return selected;
    }

    public Popup getPopupWindow() {
        return popupWindow;
    }
}
