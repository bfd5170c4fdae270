/*
 * Lets the operator pick a member from a list the server supplies, see whether that member holds a
 * reservation for one schedule entry, and then book or cancel it. Each network call runs in a
 * Connection task whose mode number picks getUsers, checkuser or requestReserve off the main
 * thread. Its onPostExecute then fills the userdets container with the result. The steps share
 * fields: selectedUser and rtSchedule feed the check and the booking request, checkuser sets
 * userReserved, res and retCredit, and requestReserve reads them back. setSchedule must be called
 * before a member is picked, since both later requests read rtSchedule.
 */
package gr.zallatro.rtpulse.popup;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.felipecsl.gifimageview.library.GifImageView;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.adapters.UsersAdapter;
import gr.zallatro.rtpulse.entries.RTReservation;
import gr.zallatro.rtpulse.entries.RTSchedule;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Objects;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupSelectUser extends DialogFragment {

    /**
     * Member list that getUsers fills on a background thread; onPostExecute hands it to the
     * adapter only after the fetch ends.
     */
    private ArrayList<RTUser> users;
    private AutoCompleteTextView selectUserText;
    private ImageButton clearButton;
    private UsersAdapter usersAdapter;
    private LinearLayout userdets;
    /**
     * Member chosen in the dropdown; checkuser and readStream overwrite its credits with the
     * server's figure.
     */
    private RTUser selectedUser;
    private RTSchedule rtSchedule;
    /**
     * An empty string after requestReserve means success; any other value is the message shown
     * instead of the details.
     */
    private String error;
    /**
     * View that checkuser builds for onPostExecute to show; null there means the check gave
     * nothing usable.
     */
    private View layoutView;
    /**
     * True when the selected member holds a reservation for rtSchedule; it decides whether the
     * button books or cancels.
     */
    private boolean userReserved;
    /**
     * Action sent to getreserve.php, "accept" or "withdrawal", which reserve sets from
     * userReserved. Connection has its own int field of the same name, which hides this one inside
     * it.
     */
    private String option;
    /**
     * Holds the reservation id from checkuser or readStream, which is sent back as resId when
     * cancelling.
     */
    private RTReservation res;
    private boolean returnCredit;
    /**
     * Checkbox from the most recently inflated details view; requestReserve sends its checked
     * state whether or not it is visible.
     */
    private CheckBox retCredit;
    private Functions functions;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // State is reset each time the dialog is built, so a reopened dialog starts with no member
        // chosen and the accept action.
        users = new ArrayList<>();
        selectedUser = null;
        userReserved = false;
        option = "accept";
        res = new RTReservation();
        returnCredit = false;
        functions = new Functions(getContext());

        // requireNonNull throws if the fragment is not attached to an activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        // Get the layout inflater

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View customView = inflater.inflate(R.layout.popupselectuser, null);

        selectUserText = (AutoCompleteTextView) customView.findViewById(R.id.selectuser);
        clearButton = (ImageButton) customView.findViewById(R.id.clearuserchoose);
        userdets = (LinearLayout) customView.findViewById(R.id.linearuserdets);

        selectUserText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The clear button appears only while there is text to clear.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        selectUserText.setOnItemClickListener (new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3)
            {
                // getItemAtPosition reads from the adapter, so index refers to the filtered
                // suggestion list, not to users.
                selectedUser = (RTUser) av.getItemAtPosition(index);

                // The spinner replaces any earlier details until the check finishes.
                addLoadingImage();

                Connection con = new Connection(1);
                con.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires the watcher above, which hides the clear button again.
                selectUserText.setText("");
                userdets.removeAllViews();
            }
        });

        // Hidden at start because the watcher only reacts to changes and the field begins empty.
        clearButton.setVisibility(View.GONE);

        TextView closePop = customView.findViewById(R.id.closechoosepop);
        closePop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The member list is requested as soon as the dialog is built; suggestions work only after
        // it returns.
        Connection con = new Connection(0);
        con.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        builder.setView(customView);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Runs the three requests in the background: mode 0 loads members, 1 checks the chosen member,
     * and any other value books or cancels. onPostExecute runs on the main thread and turns the
     * shared fields into views.
     */
    private class Connection extends AsyncTask<String, Void, Boolean> {

        private int option;

        private Connection(int op) {
            option = op;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                if (option == 0) {
                    getUsers();
                }
                else if (option == 1) {
                    checkuser();
                } else {
                    requestReserve();
                }
            } catch (IOException e) {
                // Only an IOException from building the URL or opening the connection reaches
                // here; each request method swallows the rest itself. The Boolean result is always
                // true and goes unused.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog may have been closed while the request ran.
            if (!isAdded()) {
                return;
            }
            // Below KitKat no adapter is made, so usersAdapter stays null.
            if (option == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    usersAdapter = new UsersAdapter(Objects.requireNonNull(getContext()), R.layout.user_row, users);
                }
                // Suggestions appear only after three characters are typed.
                selectUserText.setThreshold(3);
                selectUserText.setAdapter(usersAdapter);
            }
            else if (option == 1) {
                if (layoutView == null) {
                    // The check failed or its reply could not be read: no member's details are shown.
                    TextView failure = new TextView(getContext());
                    failure.setText(R.string.unknown_error_not);
                    failure.setPadding(50, 5, 50, 5);
                    layoutView = failure;
                }
                addToLayout(layoutView);
            } else {
                userdets.removeAllViews();

                // requestReserve resets error to "" first, so a non-empty value here always comes
                // from this run.
                if (!error.equals("")) {
                    TextView success = new TextView(getContext());
                    success.setText(error);
                    success.setPadding(50, 5, 50, 5);

                    addToLayout(success);
                } else {
                    // On success the state flips: false becomes true after a booking, and true
                    // becomes false after a cancellation. The view below is then drawn for the new
                    // state.
                    userReserved = !userReserved;

                    layoutView = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.select_user_details, null);
                    TextView cred    = (TextView) layoutView.findViewById(R.id.select_user_credits);
                    TextView reserve = (TextView) layoutView.findViewById(R.id.reserveResult);
                    // retCredit now points at the new view's checkbox, so that box's checked state
                    // is the one sent on the next cancel.
                    retCredit = (CheckBox) layoutView.findViewById(R.id.retCredit);
                    reserve.setVisibility(View.VISIBLE);
                    Button button    = (Button) layoutView.findViewById(R.id.select_user_button_res);

                    // After a cancellation the button offers booking again and the return-credit
                    // box is hidden.
                    if (!userReserved) {
                        cred.setText(Objects.requireNonNull(getContext()).getResources().getString(R.string.credits) + ":" + selectedUser.getCredtis());
                        reserve.setText(getContext().getResources().getString(R.string.reserve_cancel_success));
                        button.setText(getContext().getResources().getString(R.string.reserve));

                        retCredit.setVisibility(View.GONE);
                    } else {
                        cred.setText(Objects.requireNonNull(getContext()).getResources().getString(R.string.credits) + ":" + selectedUser.getCredtis());
                        reserve.setText(getContext().getResources().getString(R.string.reserve_success));
                        retCredit.setVisibility(View.VISIBLE);
                        button.setText(getContext().getResources().getString(R.string.cancel_button));
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onButtonSelected();
                        }
                    });
                    addToLayout(layoutView);
                }
            }
        }
    }

    /**
     * Asks the server whether selectedUser has a reservation for rtSchedule on its date, and
     * builds the details view for onPostExecute in layoutView. Any failure after the connection
     * opens is caught and dropped.
     */
    private void checkuser() throws IOException {
        // Creating a connection with the API server to the specified URL
        URL url = new URL(getResources().getString(R.string.domain)+ "/mobile/checkuserreservation.php");
        // Sets the process-wide http.keepAlive system property, so connection reuse is off for
        // every later HTTP call, not just this one.
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection myConnection = (HttpsURLConnection) url.openConnection();
        // Details of a member picked before must not stand for this one.
        layoutView = null;
        try {
            DataOutputStream wr;
            // The values go in unencoded, and only the ids and the date are sent.
            String myData = "memberId=" + selectedUser.getId() +
                    "&scheduleid=" + rtSchedule.getId()+
                    "&date=" + rtSchedule.getDate();

            // Ten-second connect and read limits; a timeout lands in the outer catch, layoutView
            // stays null, and onPostExecute shows the generic error text.
            myConnection.setReadTimeout(10000);
            myConnection.setConnectTimeout(10000);
            myConnection.setRequestMethod("GET");
            myConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            myConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            // DataOutputStream.writeBytes writes one byte per char, so the char count equals the
            // number of bytes sent.
            myConnection.setRequestProperty("Content-Length", Integer.toString(myData.length()));
            myConnection.setInstanceFollowRedirects(false);
            myConnection.setUseCaches(false);
            myConnection.setDoOutput(true);

            //Sending data and params to server
            wr = new DataOutputStream(myConnection.getOutputStream());
            wr.writeBytes(myData);
            wr.flush();
            wr.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
            String work = null;
            try {
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                // Reading response from input Stream
                work = response.toString();

                // An empty body returns before layoutView is set, so it stays null.
                if (work.equals("")) return;

                JSONObject js = new JSONObject(work);
                // A "failed" result carries a message that becomes the shown view instead of the
                // details.
                if (js.getString("result").equals("failed")) {
                    String error = js.getString("message");
                    // Check failed -> Show message
                    TextView success = new TextView(getContext());
                    success.setText(error);
                    success.setPadding(50, 5, 50, 5);
                    layoutView = success;
                } else {
                    // "reserve" means the member has no booking yet; any other type means one
                    // exists, described in the "reservation" object.
                    String type = js.getString("type");
                    // Check succeeded -> Show user details
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        layoutView = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.select_user_details, null);
                    }
                    TextView cred    = (TextView) layoutView.findViewById(R.id.select_user_credits);
                    TextView reserve = (TextView) layoutView.findViewById(R.id.reserveResult);
                    retCredit = (CheckBox) layoutView.findViewById(R.id.retCredit);

                    // Both start hidden; the return-credit box is shown below only for an existing
                    // reservation that allows it.
                    retCredit.setVisibility(View.GONE);
                    reserve.setVisibility(View.GONE);

                    Button button    = (Button) layoutView.findViewById(R.id.select_user_button_res);

                    if (type.equals("reserve")) {
                        // Credits come from the top-level "credits" key when nothing is booked.
                        userReserved = false;
                        selectedUser.setCredtis(js.getInt("credits"));
                        cred.setText(Objects.requireNonNull(getContext()).getResources().getString(R.string.credits) + ":" + selectedUser.getCredtis());
                        button.setText(getContext().getResources().getString(R.string.reserve));
                    } else {
                        userReserved = true;
                        JSONObject reservation = (JSONObject) js.get("reservation");
                        // The id is kept so requestReserve can send it as resId when cancelling.
                        res.setId(reservation.getInt("id"));
                        res.setSeat(reservation.getString("seat"));
                        selectedUser.setCredtis(reservation.getInt("credits"));
                        // A cancelcredit of 1 shows the checkbox; any other number leaves it
                        // hidden.
                        returnCredit = reservation.getInt("cancelcredit") == 1;
                        if (returnCredit) {
                            retCredit.setVisibility(View.VISIBLE);
                        }
                        cred.setText(Objects.requireNonNull(getContext()).getResources().getString(R.string.credits) + ":" + selectedUser.getCredtis());
                        button.setText(getContext().getResources().getString(R.string.cancel_button));
                    }

                    // Booking and cancelling share one button; reserve picks the action from
                    // userReserved.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onButtonSelected();
                        }
                    });
                }
                in.close();
            } catch (Exception e) {

            }
        } catch (Exception ignored) {

        } finally {
            if (myConnection != null)
                myConnection.disconnect();
        }
    }

    /**
     * The container holds one view at a time, and each call replaces whatever was there, including
     * the spinner.
     */
    private void addToLayout(View view) {
        userdets.removeAllViews();
        userdets.addView(view);
    }

    /**
     * Called from the details button: a reserved member gets "withdrawal", otherwise "accept". For
     * example, userReserved true sends option=withdrawal plus resId.
     */
    private void reserve() {
        if (userReserved) {
            option = "withdrawal";
        } else {
            option = "accept";
        }

        // The offline check comes before the spinner, so the current details stay on screen when
        // there is no network.
        if (!functions.isNetworkAvailable()) {
            Toast.makeText(getContext(), getResources().getString(R.string.no_internet_access), Toast.LENGTH_LONG).show();
            return;
        }

        addLoadingImage();

        Connection con = new Connection(2);
        con.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the member list with the stored user token and appends one RTUser per entry to
     * users. The reply is a JSON object whose keys are ignored; each value is an object with ID,
     * NAME, LNAME, IMG and EMAIL.
     */
    private void getUsers() throws IOException {
        // Creating a connection with the API server to the specified URL
        URL url = new URL(getResources().getString(R.string.domain)+ "/mobile/getusers.php");
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection myConnection = (HttpsURLConnection) url.openConnection();
        try {
            DataOutputStream wr;
            String myData = "token=" + Functions.userToken(getContext());

            myConnection.setReadTimeout(10000);
            myConnection.setConnectTimeout(10000);
            myConnection.setRequestMethod("GET");
            myConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            myConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            myConnection.setRequestProperty("Content-Length", Integer.toString(myData.length()));
            myConnection.setInstanceFollowRedirects(false);
            myConnection.setUseCaches(false);
            myConnection.setDoOutput(true);

            //Sending data and params to server
            wr = new DataOutputStream(myConnection.getOutputStream());
            wr.writeBytes(myData);
            wr.flush();
            wr.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
            String work = null;
            try {
                String inputLine;

                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                // Reading response from input Stream
                work = response.toString();

                // An empty reply leaves users empty, so the dropdown offers nothing.
                if (work.equals("")) return;

                if (work != null) {
                    JSONObject js = new JSONObject(work);
                    Iterator<String> keys = js.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A value that is not an object, or that lacks a key, throws; parsing
                        // stops there, but members already added stay in the list.
                        JSONObject reservedUser = (JSONObject) js.get(key);

                        RTUser rtu = new RTUser();
                        rtu.setId(reservedUser.getInt("ID"));
                        rtu.setName(reservedUser.getString("NAME"));
                        rtu.setLname(reservedUser.getString("LNAME"));
                        rtu.setImage(reservedUser.getString("IMG"));
                        rtu.setEmail(reservedUser.getString("EMAIL"));
                        this.users.add(rtu);
                    }
                }

                in.close();
            } catch (Exception e) {
            }
        } catch (Exception ignored) {

        } finally {
            if (myConnection != null)
                myConnection.disconnect();
        }
    }

    /**
     * Sends the book or cancel request for selectedUser and rtSchedule. readStream then stores the
     * result in res, rtSchedule and selectedUser, or sets error.
     */
    private void requestReserve() throws IOException {
        // Cleared first so onPostExecute can tell success from failure by an empty string.
        error = "";

        // The current date and time are taken in the Europe/Athens zone, whatever the device's
        // zone is.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Athens"));

        // Calendar.MONTH counts from zero, hence the +1. Day 5, month index 2, hour 9 and minute 7
        // give "05/03/" followed by the year, and "09:07".
        String classDate = String.format("%02d/%02d/%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
        String classTime = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

        URL url = new URL(getResources().getString(R.string.domain) + "/mobile/getreserve.php");
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection myConnection = (HttpsURLConnection) url.openConnection();
        try {
            // Only the class name and trainer are URL-encoded. The returnCredit flag goes as
            // "true" or "false", and classDay is getDay() plus one.
            String myData = "memberId=" + selectedUser.getId()+
                    "&classId=" + rtSchedule.getId() +
                    "&className=" + URLEncoder.encode(rtSchedule.getName(), "UTF-8") +
                    "&classTrainer=" + URLEncoder.encode(rtSchedule.getTrainer(), "UTF-8") +
                    "&classDate=" + rtSchedule.getDate() +
                    "&currentDate=" + classDate +
                    "&currentTime=" + classTime +
                    "&classDay=" + (rtSchedule.getDay() + 1) +
                    "&classTime=" + rtSchedule.getTime() +
                    "&classDuration=" + rtSchedule.getDuration() +
                    "&option=" + option +
                    "&seats=" + rtSchedule.getSeats() +
                    "&seat=" + rtSchedule.getSeat() +
                    "&returnCredit=" + retCredit.isChecked() +
                    "&cl=" + rtSchedule.getClassId();

            // resId is added only for a cancellation, where res holds the id from checkuser or
            // from an earlier booking.
            if (userReserved) {
                myData += "&resId=" + res.getId();
            }

            myConnection.setReadTimeout(10000);
            myConnection.setConnectTimeout(10000);
            myConnection.setRequestMethod("POST");
            myConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            myConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            myConnection.setRequestProperty("Content-Length", Integer.toString(myData.length()));
            myConnection.setInstanceFollowRedirects(false);
            myConnection.setUseCaches(false);
            myConnection.setDoOutput(true);

            //Sending data and params to server
            writeStream(new DataOutputStream(myConnection.getOutputStream()), myData);

            BufferedReader in = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
            try {
                // Any failure while reading or parsing, or in the outer block, sets the generic
                // error, so onPostExecute shows a message instead of flipping the state.
                readStream(in);
            } catch (Exception e) {
                error = getString(R.string.unknown_error_not);
            }
        } catch (Exception e) {
            error = getString(R.string.unknown_error_not);
        } finally {
            myConnection.disconnect();
        }
    }

    /**
     * Closing the stream ends the request body before the response is read.
     */
    private void writeStream(DataOutputStream wr, String myData) throws IOException {
        wr.writeBytes(myData);
        wr.flush();
        wr.close();
    }

    /**
     * Reads the whole reply, joining lines with no separator, and parses it as one JSON object. On
     * "success" the reservation object's id, seat and credits are stored; otherwise its message
     * becomes error. A missing key throws a JSONException to requestReserve, which sets the
     * generic error.
     */
    private void readStream(BufferedReader in) throws IOException, JSONException {
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }

        // Reading response from input Stream
        String work = response.toString();

        JSONObject js = new JSONObject(work);

        // get returns the stored value, so equals matches only when result is the string
        // "success".
        if (js.get("result").equals("success")) {
            JSONObject reservation = (JSONObject) js.get("reservation");
            res.setId(reservation.getInt("id"));
            rtSchedule.setSeat(reservation.getInt("seat"));
            selectedUser.setCredtis(reservation.getInt("credits"));
        } else {
            error = js.get("message").toString();
        }

        in.close();
    }

    /**
     * Puts a centred 100 by 100 animated GIF in the details container while a request runs.
     * onPostExecute replaces it through addToLayout or removeAllViews.
     */
    private void addLoadingImage() {
        RelativeLayout loadingLayout = new RelativeLayout(getContext());
        loadingLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        GifImageView loadingImage = new GifImageView(getContext());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(100, 100);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingImage.setLayoutParams(rlp);

        try {
            // If the raw resource can't be read, the error is printed and the spinner view is
            // still added.
            loadingImage.setBytes(IOUtils.toByteArray(getResources().openRawResource(R.drawable.loading)));
        } catch (IOException e) {
            e.printStackTrace();
        }

        loadingImage.startAnimation();

        loadingLayout.addView(loadingImage);

        loadingLayout.setPadding(30,30,30,30);

        userdets.removeAllViews();
        userdets.addView(loadingLayout);
    }

    /**
     * Must be called before a member is picked, because checkuser and requestReserve read this
     * schedule.
     */
    public void setSchedule(RTSchedule rtSchedule) {
        this.rtSchedule = rtSchedule;
    }

    /**
     * Both details-button listeners come here, so booking and cancelling both go through reserve.
     */
    private void onButtonSelected() {
        reserve();
    }
}
