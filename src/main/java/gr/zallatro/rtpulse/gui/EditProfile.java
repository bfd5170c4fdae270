/*
 * Shows a form pre-filled from the profile passed in the launching intent. On save, it posts the
 * edited values to the backend's editprofile endpoint as URL-encoded form text with a bearer
 * token. The request runs in the inner background task. changeProfile stores the raw reply in
 * resultString, and onPostExecute reads it on the main thread. It parses the reply as JSON and
 * shows a toast with either the saved message or the server's own "message" text. resultString is
 * the only state the two threads share, and null there means no reply was read.
 */
package gr.zallatro.rtpulse.gui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hbb20.CountryCodePicker;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.entries.RTUser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Βοηθητικό App - BT4EKG</h1>
 * <p><b>EditProfile</b> υποπαράθυρο όπου επεξεργαζόμαστε τα προσωπικά
 * στοιχεία του χρήστη.</p>
 */

public class EditProfile extends AppCompatActivity {

    // Pointers στα περιεχόμενα του παραθύρου
    private EditText nameText,lnameText,addressText,cityText,zipText,jobText,phoneText,emphoneText;
    private EditText heightText,weightText,passwordText;
    private DatePicker bdayText;
    private Spinner genderSpinner;
    private CountryCodePicker countryPiccker;
    /**
     * Raw body of the latest save reply, written by changeProfile on the background thread and
     * read afterwards by onPostExecute on the main thread.
     */
    private String resultString;

    private RTUser user;

    /**
     * Δημιουργία του GUI
     * @param savedInstanceState για την κατασκευή του παραθύρου
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Initialization
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.edit_profile));
        // The profile must arrive as the "user" parcelable extra, because every field fill below
        // reads from it and the save sends its id as memberId.
        user = getIntent().getExtras().getParcelable("user");

        nameText=(EditText)findViewById(R.id.profilenamefield);
        lnameText=(EditText)findViewById(R.id.profilelnamefield);
        bdayText=(DatePicker)findViewById(R.id.profilebdayfield);
        jobText=(EditText)findViewById(R.id.profilejobfield);
        phoneText=(EditText)findViewById(R.id.profilephonefield);
        emphoneText=(EditText)findViewById(R.id.profileemphonefield);
        addressText=(EditText)findViewById(R.id.profileaddressfield);
        cityText=(EditText)findViewById(R.id.profilecityfield);
        zipText=(EditText)findViewById(R.id.profilezipfield);
        heightText=(EditText)findViewById(R.id.profileheightfield);
        weightText=(EditText)findViewById(R.id.profileweightfield);
        genderSpinner = findViewById(R.id.profilegenderdield);
        passwordText=(EditText)findViewById(R.id.profilepasswordfield);
        countryPiccker=(CountryCodePicker)findViewById(R.id.profilecountryfield);
        Button saveProfileButton=(Button)findViewById(R.id.profilesave);

        // Γέμισμα των προσωπικών στοιχεων απο το user object
        if(!user.getName().equals("")) nameText.setText(user.getName());
        if(!user.getLname().equals("")) lnameText.setText(user.getLname());
        // Birthday is kept as day/month/year, so "5/3/1990" splits into ["5","3","1990"] and
        // becomes updateDate(1990, 2, 5), because DatePicker months start at 0; an empty birthday
        // leaves the picker on its default date.
        if(!user.getBirthday().equals("")) {
            String[] bday = user.getBirthday().split("/");
            bdayText.updateDate(Integer.valueOf(bday[2]), Integer.valueOf(bday[1]) - 1, Integer.valueOf(bday[0]));
        }
        if(!user.getJob().equals("")) jobText.setText(user.getJob());
        if(!user.getPhone().equals("")) phoneText.setText(user.getPhone());
        if(!user.getEmphone().equals("")) emphoneText.setText(user.getEmphone());
        if(!user.getAddress().equals("")) addressText.setText(user.getAddress());
        if(!user.getCity().equals("")) cityText.setText(user.getCity());
        if(!user.getZip().equals("")) zipText.setText(user.getZip());
        // A height or weight of 0 counts as unset, so the box stays empty instead of showing "0".
        if(user.getHeight()!=0) heightText.setText(String.valueOf(user.getHeight()));
        if(user.getWeight()!=0) weightText.setText(String.valueOf(user.getWeight()));
        if(!user.getCountry().equals("")) countryPiccker.setCountryForNameCode(user.getCountry());
        // Gender is held as the spinner position, the same index that changeProfile sends back as
        // gender.
        genderSpinner.setSelection(user.getGender());

        // Αποθήκευση προς το web backend
        saveProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network work cannot run on the main thread, so each click starts a fresh task,
                // and with it a new request, on the shared thread pool.
                new Connection().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });



    }

    /**
     * Καθορισμός λειτουργιών για το πάνω απο το GUI μενού
     * @param item, για τον καθορισμό των ενεργειών
     * @return , η αποτελεσματικότητα της εκτέλεσης
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and returns to the previous one; the event is still
        // passed on to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeProfile() throws IOException {
        // The endpoint is built from the domain string resource, so it follows whatever server
        // that resource names.
        URL url = new URL(getResources().getString(R.string.domain)+"/mobile/editprofile.php");

        //to false forces to create new SSL connection each time
        System.setProperty("http.keepAlive", "false");

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // An answer from an earlier save must not stand for this one.
        resultString = null;
        try {
            connection.setRequestProperty ("Authorization", "Bearer " + Functions.userToken(this));
            // Text fields are URL-encoded as UTF-8. The birthday is rebuilt as day/month/year with
            // month plus one, so a picker date of 5 March 1990 (getMonth() returns 2) is sent as
            // "5/3/1990", the same format onCreate parses. Height, weight, gender position and
            // country code are appended as they are.
            String urlParameters = "memberId="+user.getId()+"&name="+ URLEncoder.encode(String.valueOf(nameText.getText()), "UTF-8")+
                    "&lname="+ URLEncoder.encode(String.valueOf(lnameText.getText()), "UTF-8")+
                    "&password="+ URLEncoder.encode(String.valueOf(passwordText.getText()), "UTF-8")+
                    "&bday="+ URLEncoder.encode(String.valueOf(bdayText.getDayOfMonth()+"/"+(bdayText.getMonth()+1)+"/"+bdayText.getYear()), "UTF-8")+
                    "&job="+ URLEncoder.encode(String.valueOf(jobText.getText()), "UTF-8") +
                    "&phone="+ URLEncoder.encode(String.valueOf(phoneText.getText()), "UTF-8")+
                    "&emphone="+ URLEncoder.encode(String.valueOf(emphoneText.getText()), "UTF-8")+
                    "&address="+ URLEncoder.encode(String.valueOf(addressText.getText()), "UTF-8")+
                    "&city="+ URLEncoder.encode(String.valueOf(cityText.getText()), "UTF-8")+
                    "&zip="+ URLEncoder.encode(String.valueOf(zipText.getText()), "UTF-8")+
                    "&height="+heightText.getText()+
                    "&weight="+weightText.getText()+
                    "&gender="+genderSpinner.getSelectedItemPosition()+
                    "&country="+countryPiccker.getSelectedCountryNameCode();
            // Both connecting and reading give up after 10 seconds; the exception ends in the
            // outer catch with resultString still null, which onPostExecute reports as an unknown
            // error.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            connection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));

            connection.setInstanceFollowRedirects(false);

            connection.setUseCaches(false);

            // Output has to be enabled before getOutputStream is called, or the body cannot be
            // written.
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            // Opening the input stream completes the exchange; an HTTP error status throws here,
            // so no reply text is kept.
            BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));



            //Get Response
            try{
                StringBuilder builder = new StringBuilder();
                String inputString;
                // Lines are joined without separators, so the reply is parsed as one string; a
                // JSON body spread over several lines still parses.
                while ((inputString = reader.readLine()) != null) {
                    builder.append(inputString);
                }
                resultString = builder.toString();
            }
            catch(Exception e){
                e.getStackTrace();
            }
        }catch(Exception e){
            e.getStackTrace();
        }finally{
            // Runs on every path, so the connection is released even when the request or the read
            // fails.
            connection.disconnect();
        }
    }

    // ----------------------------------------- Control External, Asynctask ------------------------------------------------------------ //
    private class Connection extends AsyncTask<String, Void, Boolean> {

        /**
         * Always returns true; success or failure is carried by resultString, not by this value.
         */
        protected Boolean doInBackground(String... params) {

            try {
                changeProfile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result){

            // Καμία απάντηση από τον server
            if (resultString == null) {
                Toast.makeText(EditProfile.this,getResources().getString(R.string.unknown_error_not),Toast.LENGTH_SHORT).show();
                return;
            }

            try {

                JSONObject jObject = new JSONObject(resultString);
                // A "result" equal to "success" shows the local saved message. Any other value
                // shows the server's "message" text. A missing key throws JSONException and falls
                // to the generic error below.
                if(jObject.getString("result").equals("success")){
                    Toast.makeText(EditProfile.this,getResources().getString(R.string.profile_saved),Toast.LENGTH_SHORT).show();
                }
                else{
                    String text = jObject.getString("message");
                    Toast.makeText(EditProfile.this,text,Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                // Also covers a reply that is not JSON at all, such as an HTML error page.
                Toast.makeText(EditProfile.this,getResources().getString(R.string.unknown_error_not),Toast.LENGTH_SHORT).show();
            }
        }

    }
}
