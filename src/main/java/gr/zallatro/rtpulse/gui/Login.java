/*
 * Runs the sign-in screen: a tap on the login button, or a token already saved in preferences at
 * start, swaps the form for a loading animation and starts a background task. That task calls
 * login(), which makes four HTTPS requests in a fixed order: login with credentials or the saved
 * token, then settings, company details, and the notification token update. Each answer goes
 * through readStream, which fills the shared fields user, token, message, settingsJson and
 * rtbusiness. Back on the main thread, moveToNextView reads those fields to either show an error
 * and restore the form, or save the token and open CalendarClass with a bundle built from them.
 */
package gr.zallatro.rtpulse.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.iid.FirebaseInstanceId;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.entries.RTBusiness;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    private EditText email;
    private EditText password;
    private LinearLayout topLayout;
    private RelativeLayout mainLayout;
    private RelativeLayout imageLayout;
    /**
     * Holds the server's rejection text when login does not succeed. It stays null both on success
     * and when no answer could be read.
     */
    private String message;
    /**
     * Login token taken from the login answer. It stays null until a login succeeds, and
     * moveToNextView treats null as a failed request.
     */
    private String token;
    /**
     * Parsed settings answer. It stays null when that request or its parsing fails, and
     * calendarView reads three ints from it.
     */
    private JSONObject settingsJson;
    /**
     * The same resource string serves as the preferences file name and as the key under which the
     * login token is saved.
     */
    private String PREFS_NAME;
    private RTUser user;
    private RTBusiness rtbusiness;
    private ObscuredSharedPreferences prefs;
    private Functions functions;
    private String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        PREFS_NAME=getResources().getString(R.string.prefs);
        version=getResources().getString(R.string.version);
        functions=new Functions(this);
        user=new RTUser();
        rtbusiness= new RTBusiness();
        // requireNonNull throws if the theme gives no action bar, so the unchecked calls below
        // rely on this line.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        email=(EditText)findViewById(R.id.emaltext);
        password=(EditText)findViewById(R.id.passwordText);
        // Preferences must exist before addLoginListener, because it checks for a saved token and
        // may start a request at once.
        prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        addLoginListener();

    }

    /**
     * Runs on the background thread from Connection. Each request has its own catch, so a failure
     * in one still lets the later ones run, and all outcomes are read later from fields.
     */
    private void login() throws IOException {
        // Only this request's answer may set the message.
        message = null;
        String domain=getResources().getString(R.string.domain);
        String uri= domain+"/mobile/getlogin.php";
        URL url = new URL(uri);
        try {
            // Lets Google Play services update the security provider before the HTTPS calls. If
            // that fails, the error is logged and the request still goes ahead.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        // Turns off HTTP connection reuse for the whole process, not just this connection.
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection huc = (HttpsURLConnection) url.openConnection();
        try {
            String urlParameters="";

            urlParameters+="version="+version;
            // A saved token replaces the typed credentials. Only the email and password are
            // URL-encoded.
            if (prefs.contains(PREFS_NAME)){
                urlParameters+="&token="+prefs.getString(PREFS_NAME,"");
            }
            else{
                urlParameters+="&email="+URLEncoder.encode(email.getText().toString(), "UTF-8")+"&password="+URLEncoder.encode(password.getText().toString(), "UTF-8");
            }
            // Sends the saved token, or an empty string after "Bearer " when none is stored yet.
            huc.setRequestProperty("Authorization", "Bearer " + prefs.getString(PREFS_NAME, ""));
            huc.setReadTimeout(5000);
            huc.setConnectTimeout(5000);
            huc.setRequestMethod("POST");
            huc.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            huc.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            // The character count matches the bytes sent, because writeStream uses writeBytes,
            // which writes one byte per char.
            huc.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
            // Redirects are not followed, so the body read below is whatever the first response
            // returns.
            huc.setInstanceFollowRedirects(false);
            huc.setUseCaches (false);
            huc.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream( huc.getOutputStream() );
            writeStream(wr, urlParameters);
            BufferedReader rd = new BufferedReader(new InputStreamReader(huc.getInputStream()));
            readStream(rd, 0);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            huc.disconnect();
        }

        try {
            // Settings are fetched whatever the login outcome was.
            huc = (HttpsURLConnection) new URL(getResources().getString(R.string.domain)+"/mobile/settings.php").openConnection();
            huc.setRequestProperty("Authorization", "Bearer " + prefs.getString(PREFS_NAME, ""));
            huc.setReadTimeout(10000);
            huc.setConnectTimeout(10000);
            huc.setRequestMethod("GET");
            huc.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            huc.setRequestProperty("Content-Type", "application/json");
            huc.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            huc.setInstanceFollowRedirects(false);
            huc.setUseCaches (false);
            huc.setDoOutput(true);
            BufferedReader rd = new BufferedReader(new InputStreamReader(huc.getInputStream()));
            readStream(rd, 1);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            huc.disconnect();
        }

        try {
            // Company details fill rtbusiness through readStream flag 2.
            huc = (HttpsURLConnection) new URL(getResources().getString(R.string.domain)+"/mobile/company.php").openConnection();
            huc.setRequestProperty("Authorization", "Bearer " + prefs.getString(PREFS_NAME, ""));
            huc.setReadTimeout(10000);
            huc.setConnectTimeout(10000);
            huc.setRequestMethod("GET");
            huc.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            huc.setRequestProperty("Content-Type", "application/json");
            huc.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            huc.setInstanceFollowRedirects(false);
            huc.setUseCaches (false);
            huc.setDoOutput(true);
            BufferedReader rd = new BufferedReader(new InputStreamReader(huc.getInputStream()));
            readStream(rd, 2);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            huc.disconnect();
        }

        if (FirebaseInstanceId.getInstance()!=null) {
            try {
                String firebaseToken= FirebaseInstanceId.getInstance().getToken();
                final String uri_update = getResources().getString(R.string.domain) + "/mobile/updateNotificationToken.php";
                final URL url_update = new URL(uri_update);
                huc = (HttpsURLConnection) url_update.openConnection();
                huc.setRequestProperty("Authorization", "Bearer " + prefs.getString(PREFS_NAME, ""));
                String urlParameters_update = "";
                urlParameters_update += "usertoken=" + token + "&firebasetoken=" + firebaseToken;
                huc.setReadTimeout(10000);
                huc.setConnectTimeout(10000);
                huc.setRequestMethod("GET");
                huc.setRequestProperty("USER-AGENT", "Mozilla/5.0");
                huc.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
                huc.setRequestProperty("Content-Length", Integer.toString(urlParameters_update.length()));
                huc.setInstanceFollowRedirects(false);
                huc.setUseCaches(false);
                huc.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(huc.getOutputStream());
                writeStream(wr, urlParameters_update);
                BufferedReader rd = new BufferedReader(new InputStreamReader(huc.getInputStream()));
                // No branch in readStream handles flag 3, so this answer is read and discarded.
                readStream(rd, 3);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                huc.disconnect();
            }
        }
    }

    /**
     * Closing the stream ends the request body, so this must run before getInputStream is called.
     */
    private void writeStream(DataOutputStream wr, String urlParameters) throws IOException{
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();
    }

    /**
     * Joins the response lines without separators, then parses by flag: 0 is login, 1 is settings,
     * 2 is company; any other flag only drains the reader.
     */
    private void readStream(BufferedReader in, int flag) throws IOException{

        StringBuilder response = new StringBuilder();
        String res;
        while ((res = in.readLine()) != null) {

            response.append(res);
        }

        if (flag==0) {
            JSONObject json;
            try {
                json = new JSONObject(response.toString());
                // Any result other than "success" takes the server's message. A missing "result"
                // key throws JSONException, which leaves message null.
                if (json.get("result").equals("success")) {
                    JSONObject usr;
                    usr = (JSONObject) json.get("user");
                    // If a key is missing, the chain stops at that setter with an exception, so
                    // user may be only partly filled and token stays unset.
                    user.setId(usr.getInt("id"));
                    user.setName(usr.getString("name"));
                    user.setLname(usr.getString("lname"));
                    user.setCredtis(usr.getInt("credits"));
                    user.setPermissionLevel(usr.getInt("permission"));
                    user.setImage(usr.getString("image"));
                    user.setCanReserve(usr.getBoolean("canreserve"));
                    user.setCanEditProfile(usr.getBoolean("caneditprofile"));
                    user.setCanEditSchedule(usr.getBoolean("caneditschedule"));
                    token=usr.getString("token");
                    message = null;
                }
                else{
                    message = json.get("message").toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        if (flag==1){
            try {
                settingsJson = new JSONObject(response.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
        if (flag==2){
            JSONObject json;
            try {
                json = new JSONObject(response.toString());
                // Same rule as the login answer: the first missing key leaves the remaining
                // company fields unset.
                rtbusiness.setName(json.getString("NAME"));
                rtbusiness.setBrandname(json.getString("BRANDNAME"));
                rtbusiness.setVat(json.getString("AFM"));
                rtbusiness.setPhone(json.getString("TELEPHONE"));
                rtbusiness.setAddress(json.getString("ADDRESS"));
                rtbusiness.setCity(json.getString("CITY"));
                rtbusiness.setDoy(json.getString("DOY"));
                rtbusiness.setEmail(json.getString("EMAIL"));
                rtbusiness.setLogo(json.getString("LOGO"));
                rtbusiness.setType(json.getString("COMPANYTYPE"));
                rtbusiness.setWebsite(json.getString("WEBSITE"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        in.close();
    }

    /**
     * Both the click path and the automatic path show the loading image before request(), so
     * removeLoadingImage always has a view to swap back.
     */
    public void addLoginListener(){
        Button login_button=(Button)findViewById(R.id.loginButton);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLoadingImage();
                request();
            }
        });

        // A saved token triggers login at start without a tap.
        if (prefs.contains(PREFS_NAME)){
            addLoadingImage();
            request();
        }

    }

    /**
     * The network check runs on the main thread. When offline, the form is restored at once and no
     * task starts.
     */
    private void request(){
        if (!functions.isNetworkAvailable()){
            Toast.makeText(this, getResources().getString(R.string.no_internet_access), Toast.LENGTH_LONG).show();
            removeLoadingImage();
            return;

        }
        Connection connection=new Connection();
        // Uses the thread-pool executor, so this task runs in parallel with other AsyncTasks
        // instead of waiting on the serial default one.
        connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saves the layouts in fields so removeLoadingImage can undo the swap. It replaces the form
     * with a full-screen white layout holding a 100x100 GIF centred in it.
     */
    private void addLoadingImage(){
        topLayout=(LinearLayout)findViewById(R.id.login_main_layout);
        mainLayout=(RelativeLayout)findViewById(R.id.login_layout);

        imageLayout=new RelativeLayout(this);
        imageLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        imageLayout.setBackgroundColor(Color.WHITE);

        GifImageView img=new GifImageView(this);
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

        topLayout.removeView(mainLayout);
        topLayout.addView(imageLayout);
    }

    /**
     * Relies on addLoadingImage having run first; until then topLayout and imageLayout are null.
     */
    private void removeLoadingImage(){
        topLayout.removeView(imageLayout);
        topLayout.addView(mainLayout);
    }

    /**
     * Three outcomes. A server message returns the form with that text, an unreadable answer
     * returns it with the generic error, and otherwise the app moves on.
     */
    private void moveToNextView(){
        if (message!=null){
            // Dropping the rejected token means the next start shows the form instead of retrying
            // it. For example, a refused saved token is removed and the user types credentials
            // again.
            if (prefs.contains(PREFS_NAME)){
                prefs.edit().remove(PREFS_NAME).apply();
            }
            removeLoadingImage();
            showToast(message);
        }
        else if (token == null || settingsJson == null){
            // A request failed or its answer could not be read: the form comes back, and a stored
            // token stays for the next try.
            removeLoadingImage();
            showToast(getResources().getString(R.string.unknown_error_not));
        }
        else{
            try {
                calendarView();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the token only when none is stored yet, so an automatic login keeps its existing one.
     * It then passes user, company, image and three settings ints to CalendarClass.
     */
    public void calendarView() throws JSONException {
        if (!prefs.contains(PREFS_NAME)) {
            prefs.edit().putString(PREFS_NAME, token).apply();
        }
        Intent intent=new Intent(this,CalendarClass.class);
        Bundle b=new Bundle();
        b.putParcelable("user",user);
        String memberImage;
        if (user.getImage()!=null && !user.getImage().equals("")){
            memberImage=user.getImage();
        }
        else{
            // An empty string stands for "no image", so the receiver never gets null.
            memberImage="";
        }
        b.putParcelable("company",rtbusiness);
        b.putString("memberImage",memberImage);
        // getInt throws JSONException if HOLIDAYS, ADS or SHOWEXERCISES is missing; moveToNextView
        // catches it.
        b.putInt("holidays",settingsJson.getInt("HOLIDAYS"));
        b.putInt("ads",settingsJson.getInt("ADS"));
        b.putInt("exercises",settingsJson.getInt("SHOWEXERCISES"));
        intent.putExtras(b);
        startActivity(intent);
        // finish() removes the login screen, so Back from the calendar does not return here.
        finish();
    }

    private void showToast(String message){
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }

    /**
     * Carries no result: doInBackground returns null, and onPostExecute reads only the fields
     * login() set.
     */
    private class Connection extends AsyncTask<String,Void,Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                login();
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            moveToNextView();
        }
    }
}
