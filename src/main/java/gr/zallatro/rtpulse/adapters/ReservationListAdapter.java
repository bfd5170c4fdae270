/*
 * Shows reservations as rows with a name, a seat and an attendance checkbox, and lets a row be
 * cancelled through a popup menu. Toggling a checkbox updates the ReservationItem and starts a
 * Connection task, which posts the new attendance to the server off the main thread. A toast
 * appears on the main thread if the exchange fails once the connection is open, or if the server
 * answers with any text. Choosing cancel builds a Popup, which outside code gets through
 * getPopupWindow together with the row index from getSelected.
 */
package gr.zallatro.rtpulse.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.popup.Popup;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class ReservationListAdapter extends ArrayAdapter<ReservationItem> {

    private final Context context;
    private final ArrayList<ReservationItem> modelsArrayList;
    /**
     * Row position of the last menu button pressed; 0 until a button is used.
     */
    private int selected;
    /**
     * Replaced by a new Popup each time cancel is chosen; null before that.
     */
    private Popup popupWindow;

    public ReservationListAdapter(Context context, ArrayList<ReservationItem> modelsArrayList) {

        super(context, R.layout.reservation_list_item, modelsArrayList);

        this.context = context;
        this.modelsArrayList = modelsArrayList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    // 1. Create inflater
        // A fresh row is inflated on every call, so the listeners set below belong only to this
        // row and position.
        View rowView = inflater.inflate(R.layout.reservation_list_item, parent, false);    // 3. Inflate the view from a predefined XML layout


        // 4. Get icon, title & counter views from the rowView
        ImageButton imgView = rowView.findViewById(R.id.menuButton);
        TextView titleView = rowView.findViewById(R.id.reservation_name);
        TextView counterView = rowView.findViewById(R.id.reservation_seat);
        CheckBox checkBox = rowView.findViewById(R.id.reservation_attendance);

        titleView.setText(modelsArrayList.get(position).getReservationName());
        // The seat line is the localized label followed directly by the number, with no separator
        // added here.
        counterView.setText(context.getResources().getString(R.string.seat) +String.valueOf(modelsArrayList.get(position).getSeat()));
        // The checked state is set before the listener is attached, so drawing a row never sends a
        // request.
        checkBox.setChecked(modelsArrayList.get(position).isAttendance());

        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // store selected reservation (position)
                selected = position;
                // open context menu
                showPopupMenu(v, position);

            }
        });

        // Copied into final locals so the listener below can use them.
        final int userId = modelsArrayList.get(position).getUserId();
        final int reservationId = modelsArrayList.get(position).getId();

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, final boolean isChecked) {
                // change checkbox status
                ReservationListAdapter.Connection connection = new ReservationListAdapter.Connection(userId, reservationId, isChecked);
                // The model changes before the request runs and is never rolled back. A rejection
                // or a failed request only produces a toast, and the checkbox stays as the user set
                // it.
                modelsArrayList.get(position).setAttendance(isChecked);
                connection.execute();

            }
        });

        return rowView;
    }

    private void showPopupMenu(View view, final int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.reservation_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Only the cancel item is handled; any other item returns false, so the click is
                // reported as not consumed.
                switch (item.getItemId()) {
                    case R.id.cancel_reservation:
                        // cancel reservation
                        popupWindow = new Popup();
                        popupWindow.setOption(1);
                        popupWindow.setMessage(context.getString(R.string.cancel_member_reservation_text) + modelsArrayList.get(position).getReservationName());
                        // The cast needs the context to be an AppCompatActivity, whose fragment
                        // manager hosts the popup under the tag "popup".
                        popupWindow.show(((AppCompatActivity) context).getSupportFragmentManager(), "popup");
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Runs changeAttendance on a background thread with the values fixed at creation; the String
     * arguments are not read, and execute is called with none.
     */
    private class Connection extends AsyncTask<String, Void, Boolean> {

        private int userId, reservationId;
        private boolean attendance;

        private Connection(int userId, int reservationId, boolean attendance) {
            this.userId = userId;
            this.reservationId = reservationId;
            this.attendance = attendance;

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // An IOException from building the URL or opening the connection ends up here and
                // is only printed, with no toast.
                changeAttendance(userId, reservationId, attendance);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is always true, and nothing here reads it.
            return true;
        }

    }

    /**
     * Sends one form-encoded POST; userId 7, reservaId 42 and attendance true give the body
     * "userid=7&reserveid=42&attendance=true".
     */
    private void changeAttendance(int userId, int reservaId, boolean attendance) throws IOException
    {
        // Applied to both connecting and reading, so a stalled server is given up on after 4
        // seconds at each stage.
        int timeout = 4000; // in milliseconds

        URL connectURL = new URL(context.getResources().getString(R.string.domain) + "/mobile/attendance.php");
        // This is a process-wide system property, not a setting of this connection alone.
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connectURL.openConnection();

        try {
            String urlParameters  = "userid="+userId+"&reserveid="+reservaId + "&attendance="+attendance;
            httpsURLConnection.setReadTimeout(timeout);
            httpsURLConnection.setConnectTimeout(timeout);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            httpsURLConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            // The body holds only ASCII digits, letters and separators, so its character count
            // equals its byte count.
            httpsURLConnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
            httpsURLConnection.setInstanceFollowRedirects(false);
            httpsURLConnection.setUseCaches(false);
            // Required before getOutputStream so the connection accepts a request body.
            httpsURLConnection.setDoOutput(true);

            DataOutputStream dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
            writeStream(dataOutputStream,urlParameters);
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
            readStream(reader);
        }
        catch (Exception err) {
            // Nothing was stored: the member is told as for a rejected change
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.could_not_attendance), Toast.LENGTH_SHORT).show();
                }
            });
        }
        finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }

    private void writeStream(DataOutputStream wr, String urlParameters) throws IOException {
        // writeBytes writes the low byte of each char, which is exact for this ASCII body.
        wr.writeBytes(urlParameters);
        wr.flush();
        // Closing the stream ends the request body before the response is read.
        wr.close();
    }

    private void readStream(BufferedReader reader) throws IOException {
        StringBuilder response = new StringBuilder();
        String line;
        // Lines are joined without separators; only whether the result is empty is used.
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        // a non-empty response means the server rejected the change; toasts must run on the main thread
        if (!response.toString().equals(""))
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.could_not_attendance), Toast.LENGTH_SHORT).show();
                }
            });
        reader.close();
    }

    public int getSelected() {
        return selected;
    }

    public Popup getPopupWindow() {
        return popupWindow;
    }
}
