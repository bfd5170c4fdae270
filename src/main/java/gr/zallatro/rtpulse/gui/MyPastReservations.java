/*
 * Shows a member's past reservations in a table, under their name and credit count and above an
 * optional banner ad. onCreateView reads the member data from the fragment arguments, puts a
 * loading animation into the table and starts a background task. That task's getReservations POSTs
 * the member id with type "past" and saves the raw body in the reservations field through
 * readStream. On the main thread, addReservations turns that body into one coloured row per entry,
 * or a single row saying there are none or that the request failed.
 */
package gr.zallatro.rtpulse.gui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.annotation.Nullable;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class    MyPastReservations extends Fragment {
    private TableLayout myreservationsTable;
    private int memberId;
    /**
     * Cleared and refilled on every addReservations call, one entry per table row.
     */
    private Vector<RTReservation> reservationVector;
    private View rootView;
    /**
     * Raw response body. It is null when the request failed, the body was empty, or the device was
     * offline, and addReservations shows null as the generic error.
     */
    private String reservations;
    private Functions functions;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.activity_my_past_reservations,container,false);
        Bundle b=getArguments();

        functions=new Functions(getContext());

        // Arguments must be set, or b is null here. A missing "memberId" reads as 0.
        memberId =b.getInt("memberId");

        int ads=b.getInt("ads");
        String memberName=Objects.requireNonNull(b.getString("memberName")).trim();
        // Credits arrive as a string and are parsed outside the try below, so a non-numeric value
        // throws out of onCreateView.
        int memberCredits= Integer.valueOf(Objects.requireNonNull(b.getString("memberCredits")).trim());

        final TextView namefirst=rootView.findViewById(R.id.firstnamePastRes);
        TextView credits=rootView.findViewById(R.id.creditsPastRes);
        namefirst.setText(memberName);
        reservationVector=new Vector<>();
        myreservationsTable=(TableLayout)rootView.findViewById(R.id.pastreservationstable);
        // The loading image must be in the table before the task starts, because the task's
        // callbacks clear the table to replace it.
        addLoadingImage();
        Connection connection=new Connection();
        connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        try{
            String credtis="" + memberCredits;
            // -1 is shown as a fixed label instead of a number.
            if (memberCredits==-1){
                credtis="\u0391\u03c0\u03b5\u03c1\u03b9\u03cc\u03c1\u03b9\u03c3\u03c4\u03b1";
            }
            String text="Credits: "+credtis;
            Spannable WordtoSpan = new SpannableString(text);
            // Low balances of 0 to 3 get their last character, which here is the whole single
            // digit, coloured red. For example, "Credits: 2" shows the 2 in red.
            if (memberCredits<=3 && memberCredits!=-1){
                WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), text.length()-1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            credits.setText(WordtoSpan);
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), text.length()-credtis.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdView mAdView=rootView.findViewById(R.id.adViewPastReservations);
        // Only the value 1 loads the banner; any other value hides it.
        if (ads==1){
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else mAdView.setVisibility(View.GONE);
        return rootView;

    }

    private void addReservations() throws JSONException {
        reservationVector.clear();
        myreservationsTable.removeAllViews();
        // "[]" is the empty list. Any other body must be a JSON object of keyed entries; a
        // non-empty array throws JSONException, and onPostExecute handles it.
        if (reservations!= null && !reservations.equals("[]")){
            JSONObject mainJSON=new JSONObject(reservations);
            Iterator<?> keys = mainJSON.keys();
            int color=0;
            while (keys.hasNext()) {
                TableRow row=new TableRow(rootView.getContext());
                row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                String key = (String)keys.next();
                JSONObject obj;
                obj=(JSONObject)mainJSON.get(key);
                RTReservation reservationEntry =new RTReservation();
                reservationEntry.setType(obj.getInt("type"));
                reservationEntry.setDate(obj.getString("date"));
                reservationEntry.setTime(obj.getString("time"));
                reservationEntry.setClassName(obj.getString("classname"));
                reservationEntry.setSeat(obj.getString("seat"));
                reservationEntry.setComments(obj.getString("comments"));
                reservationVector.add(reservationEntry);
                TextView tv=new TextView(rootView.getContext());
                String cancel=getString(R.string.cancel_reserve_text);
                // Type 1 gets the reserve label and every other type the cancel label.
                if (reservationEntry.getType()==1){
                    cancel=getString(R.string.reserve_button);
                }
                // A comment equal to "No" is left out of the text.
                tv.setText(cancel+"\n"+getString(R.string.date_label)+": "+reservationEntry.getDate()+"\n"+getString(R.string.time_label)+": "+reservationEntry.getTime()+"\n"+getString(R.string.class_label)+": "+reservationEntry.getClassName()+"\n"+getString(R.string.seat)+" "+reservationEntry.getSeat()+(!reservationEntry.getComments().equals("No") ? "\n"+reservationEntry.getComments():""));
                // Rows alternate by position: even indexes (0, 2, …) get the light blue-grey
                // background and odd ones white, with the same text colour on both.
                if (color%2!=0){
                    row.setBackgroundColor(Color.WHITE);
                    tv.setTextColor(Color.parseColor("#484b4d"));

                }
                else{
                    row.setBackgroundColor(Color.parseColor("#e0e9ef"));
                    tv.setTextColor(Color.parseColor("#484b4d"));
                }
                tv.setPadding(2,0,5,0);
                row.addView(tv);
                myreservationsTable.addView(row);
                color++;
            }
        }
        else{
            TableRow row=new TableRow(rootView.getContext());
            row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            TextView tv=new TextView(rootView.getContext());
            // No answer means the request failed, which is not the same as no reservations.
            tv.setText(reservations == null ? R.string.unknown_error_not : R.string.no_reservations);
            tv.setPadding(2,0,5,0);
            row.addView(tv);
            myreservationsTable.addView(row);
        }

    }

    /**
     * Runs on the background thread. Any failure leaves reservations null, so the caller's
     * onPostExecute shows the generic error.
     */
    private void getReservations() throws IOException{
        if (!functions.isNetworkAvailable()){
            // called from the background thread, so UI work goes to the main thread, ahead of
            // onPostExecute
            new Handler(Looper.getMainLooper()).post(() -> {
                myreservationsTable.removeAllViews();
                Toast.makeText(getActivity(),getResources().getString(R.string.no_internet_access),Toast.LENGTH_LONG).show();
            });
            return;
        }
        // memberId is an int, so the parameters need no URL encoding.
        String domain=getResources().getString(R.string.domain);
        String uri= domain+"/mobile/getmyreservations.php";
        URL url = new URL(uri);
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection huc = (HttpsURLConnection) url.openConnection();
        try {
            String urlParameters="";
            urlParameters+="memberId="+ memberId +"&type=past";
            huc.setRequestProperty("Authorization", "Bearer " + Functions.userToken(rootView.getContext()));
            // One-second timeouts, shorter than the login screen's.
            huc.setReadTimeout(1000);
            huc.setConnectTimeout(1000);
            huc.setRequestMethod("POST");
            huc.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            huc.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            huc.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
            huc.setInstanceFollowRedirects(false);
            huc.setUseCaches (false);
            huc.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream( huc.getOutputStream() );
            writeStream(wr, urlParameters);
            BufferedReader rd = new BufferedReader(new InputStreamReader(huc.getInputStream()));
            try {
                readStream(rd);
            }
            catch (Exception e){
                reservations=null;
            }
        } catch (Exception e) {
            reservations=null;
        } finally {
            huc.disconnect();
        }

    }

    private void writeStream(DataOutputStream wr, String urlParameters) throws IOException{
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();
    }

    /**
     * An empty body counts as a failed request, not as an empty list.
     */
    private void readStream(BufferedReader in) throws IOException{

        StringBuilder response = new StringBuilder();
        String res;
        while ((res = in.readLine()) != null) {
            response.append(res);
        }
        reservations=null;
        if (!response.toString().equals("")){
            reservations=response.toString();
        }
        in.close();
    }

    /**
     * The GIF takes the table's place until addReservations or the offline handler clears the
     * table.
     */
    private void addLoadingImage(){
        RelativeLayout imageLayout;
        imageLayout=new RelativeLayout(rootView.getContext());
        imageLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        GifImageView img=new GifImageView(rootView.getContext());
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(100,100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        img.setLayoutParams(layoutParams);
        try (InputStream loading = getResources().openRawResource(R.drawable.loading)) {
            img.setBytes(IOUtils.toByteArray(loading));
        } catch (IOException e) {
            e.printStackTrace();
        }
        img.startAnimation();

        imageLayout.addView(img);

        myreservationsTable.removeAllViews();
        myreservationsTable.addView(imageLayout);
    }

    private class Connection extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... voids) {
            try {
                getReservations();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The return value is ignored; onPostExecute reads only the reservations field.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean){
            // The member may have left the screen while the request ran.
            if (!isAdded()) {
                return;
            }
            try {
                // Runs on the main thread after the request, including the offline case, where
                // reservations is still null.
                addReservations();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(),getString(R.string.unknown_error_not),Toast.LENGTH_LONG).show();
            }
        }
    }



}
