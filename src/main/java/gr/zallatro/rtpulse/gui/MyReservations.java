/*
 * Shows the member's name and credits from the fragment arguments, puts a loading animation in the
 * reservations table, then fetches the member's reservations over HTTPS on a background AsyncTask
 * and lists them as table rows. getReservations runs off the main thread and leaves the raw
 * response text in the reservations field, and onPostExecute then calls addReservations on the
 * main thread, which parses that text and rebuilds the table. rootView and myreservationsTable
 * must be assigned before the task starts, because the background code reads both. The table is
 * cleared by the loading image, by the no-network path and by addReservations, so whichever runs
 * last decides what is shown.
 */
package gr.zallatro.rtpulse.gui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.entries.RTReservation;
import gr.zallatro.rtpulse.functions.Functions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReservations extends Fragment {

    private View rootView;
    private Functions functions;
    private Vector<RTReservation> reservationVector;
    private TableLayout myreservationsTable;
    private int memberId;
    /**
     * Raw response body. It stays null on any failed or empty response, and addReservations treats
     * null as an error rather than as an empty list.
     */
    private String reservations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.myreservations, container, false);
        functions = new Functions(rootView.getContext());

        Bundle arguments = getArguments();
        // Bundle.getInt returns 0 for a missing key, so an absent "ads" value hides the ad. A null
        // arguments Bundle throws here.
        memberId = arguments.getInt("memberId");
        int ads = arguments.getInt("ads");
        String memberFirstname = Objects.requireNonNull(arguments.getString("memberName")).trim();
        // A missing value throws through requireNonNull, and non-numeric text throws
        // NumberFormatException, so both fail while the view is being created.
        int memberCredits = Integer.valueOf(Objects.requireNonNull(arguments.getString("memberCredits")).trim());

        TextView t = rootView.findViewById(R.id.firstnameRes);
        TextView c = rootView.findViewById(R.id.creditsRes);
        t.setText(memberFirstname);
        reservationVector = new Vector<>();
        String spannableString;
        String credits = ""+memberCredits;

        // -1 credits means an unlimited subscription
        if(memberCredits==-1){
            credits = "Απεριόριστα";
        }

        spannableString = "Credits: " + credits;
        Spannable wordtoSpan = new SpannableString(spannableString);
        // Low balances such as 2 give "Credits: 2", and only that last character is coloured. The
        // unlimited value -1 is excluded.
        if(memberCredits<=3 && memberCredits!=-1){
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), spannableString.length() - 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        c.setText(wordtoSpan);
        myreservationsTable = rootView.findViewById(R.id.reservationstable);
        addLoadingImage();
        Connection myConnection;
        myConnection = new Connection();
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
        // AsyncTasks on the default serial executor.
        myConnection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        try{
            // The span covers the whole credits value whatever its size. For example, "12" colours
            // characters 9 to 11 of "Credits: 12".
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), spannableString.length() - credits.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }catch(Exception connectionError){
            connectionError.printStackTrace();
        }

        AdView mAdView = rootView.findViewById(R.id.adViewReservations);

        // Only the value 1 requests an ad, and any other value removes the ad view from the
        // layout.
        if(ads==1){
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else {
            mAdView.setVisibility(View.GONE);
        }
        return rootView;
    }

    private class Connection extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // Below KitKat nothing is fetched, so reservations stays null and the error text
                // is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getReservations();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The result is always true and onPostExecute ignores it, so success is signalled only
            // through the reservations field.
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // The member may have left the screen while the request ran.
            if (!isAdded()) {
                return;
            }
            try {
                addReservations();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Rebuilds the table from the reservations text. It must run on the main thread because it
     * creates and adds views.
     */
    private void addReservations() throws JSONException {

        reservationVector.clear();
        myreservationsTable.removeAllViews();
        // "[]" is checked first because an empty JSON array cannot be parsed as a JSONObject.
        // Reservations arrive as an object whose values are the entries.
        if(reservations!=null&&!reservations.equals("[]")){

            int counter =0;
            // Malformed text throws JSONException here, after the table was already emptied, so
            // the table ends up blank. onPostExecute only logs the exception.
            JSONObject obj = new JSONObject(reservations);
            Iterator<?> keys = obj.keys();

            while( keys.hasNext() ) {

                TableRow t = new TableRow(rootView.getContext());
                t.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                String key = (String)keys.next();

                // Each value must be an object holding all six fields. A missing field throws
                // partway through, and the rows already added stay visible.
                JSONObject arr = (JSONObject) obj.get(key);
                RTReservation reservation = new RTReservation();
                reservation.setType(arr.getInt("type"));
                reservation.setDate(arr.getString("date"));
                reservation.setTime(arr.getString("time"));
                reservation.setClassName(arr.getString("classname"));
                reservation.setSeat(arr.getString("seat"));
                reservation.setComments(arr.getString("comments"));
                reservationVector.add(reservation);

                TextView line = new TextView(rootView.getContext());
                String type = getString(R.string.cancel_reserve_text);
                // Type 1 shows the reserve label, and every other value shows the cancel label.
                if(reservation.getType()==1){
                    type = getString(R.string.reserve_button);
                }

                String comments = "";
                // "No" means the entry has no comments. Any other text is appended on its own
                // line.
                if(!reservation.getComments().equals("No") ){
                    comments = "\n" + reservation.getComments();
                }

                line.setText(type + "\n" + getString(R.string.date_label)
                        + ": " + reservation.getDate() + "\n" + getString(R.string.time_label)
                        + ": " + reservation.getTime() + "\n" + getString(R.string.class_label)
                        + ": " + reservation.getClassName() + "\n" + getString(R.string.seat) + " "
                        + reservation.getSeat() + comments);


                // Rows alternate colours, starting with the tinted colour at counter 0, then white
                // at 1, tinted at 2, and so on.
                if (!(counter % 2 == 0)) {
                    t.setBackgroundColor(Color.WHITE);
                    line.setTextColor(Color.parseColor("#484b4d"));
                } else {
                    t.setBackgroundColor(Color.parseColor("#e0e9ef"));
                    line.setTextColor(Color.parseColor("#484b4d"));
                }

                line.setPadding(2, 0, 5, 0);
                t.addView(line);
                myreservationsTable.addView(t);
                counter++;
            }

        }else{
            TableRow t = new TableRow(rootView.getContext());
            t.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView line = new TextView(rootView.getContext());
            // No answer means the request failed, which is not the same as no reservations.
            line.setText(reservations == null ? R.string.unknown_error_not : R.string.no_reservations);
            line.setPadding(2, 0, 5, 0);
            t.addView(line);
            myreservationsTable.addView(t);
        }
    }

    /**
     * Runs on the background thread. On success reservations holds the body, and on any exception
     * it is null.
     */
    private void getReservations() throws  IOException{

        // When no network is available, reservations is not touched, so addReservations still runs
        // afterwards and renders from its current value.
        if(!functions.isNetworkAvailable()){
            // called from the background thread, so UI work goes to the main thread
            rootView.post(() -> {
                myreservationsTable.removeAllViews();
                Toast.makeText(getActivity(), getResources().getString(R.string.no_internet_access), Toast.LENGTH_LONG).show();
            });
        }else {
            URL url = new URL(getResources().getString(R.string.domain)+"/mobile/getmyreservations.php");
            // This system property applies to the whole process, turning off connection reuse for
            // every later HTTP request.
            System.setProperty("http.keepAlive", "false");
            HttpsURLConnection myConnection = (HttpsURLConnection) url.openConnection();
            try {
                String auth = "Bearer " + Functions.userToken(rootView.getContext());
                String content = "memberId=" + memberId;
                myConnection.setRequestProperty("Authorization", auth);
                // With one-second timeouts a slow server throws, the exception is caught below,
                // and the member sees the error text.
                myConnection.setReadTimeout(1000);
                myConnection.setConnectTimeout(1000);
                myConnection.setRequestMethod("POST");
                myConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
                myConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
                // The body is "memberId=" plus ASCII digits, so its char count equals the byte
                // count written by writeBytes.
                myConnection.setRequestProperty("Content-Length", Integer.toString(content.length()));
                myConnection.setInstanceFollowRedirects(false);
                myConnection.setUseCaches(false);
                myConnection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(myConnection.getOutputStream());
                writeStream(wr, content);
                // getInputStream throws for HTTP error statuses, and that lands in the outer catch
                // as null.
                BufferedReader br = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
                try {
                    readStream(br);
                } catch (Exception exp) {
                    reservations = null;
                }
            } catch (Exception conExp) {
                reservations = null;
            } finally {
                // Disconnect runs even after a failure, releasing the connection whichever way the
                // request ended.
                myConnection.disconnect();
            }
        }
    }

    /**
     * Closing the output stream completes the request body, which has to happen before the
     * response is read.
     */
    private void writeStream(DataOutputStream output, String content) throws IOException {

        output.writeBytes(content);
        output.flush();
        output.close();
    }

    /**
     * Lines are concatenated without separators, which is harmless for JSON but drops any line
     * breaks inside the body.
     */
    private void readStream(BufferedReader in) throws IOException {

        String line;
        StringBuilder finalRes = new StringBuilder();

        while ((line = in.readLine()) != null) {
            finalRes.append(line);
        }

        // an empty response leaves reservations unset
        reservations = null;
        if (!finalRes.toString().equals("")) {
            reservations = finalRes.toString();
        }
        in.close();
    }

    /**
     * Fills the table with a centred 100 by 100 pixel animated GIF until the response is rendered
     * or the no-network path clears it.
     */
    private void addLoadingImage(){

        RelativeLayout myLayout = new RelativeLayout(rootView.getContext());
        myLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GifImageView gifImageView = new GifImageView(rootView.getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        gifImageView.setLayoutParams(layoutParams);

        try {
            // If the raw resource cannot be read, the empty GIF view is still added and started.
            gifImageView.setBytes(IOUtils.toByteArray(getResources().openRawResource(R.drawable.loading)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifImageView.startAnimation();
        myLayout.addView(gifImageView);

        myreservationsTable.removeAllViews();
        myreservationsTable.addView(myLayout);
    }

}
