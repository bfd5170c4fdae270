package gr.zallatro.rtpulse.gui;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.functions.Functions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity {

    private boolean firstTime;
    static SettingsActivity settingsAct;
    private int userId;
    private String response;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        userId = getIntent().getExtras().getInt("memberId");

        settingsAct = this;

        // First of all, we set the variable on true, which means that we just opened the activity
        setFirstTime(true);

        // Add the preference UI
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_start, new SettingsFragment())
                .commit();

        setupActionBar();
    }

    private void setupActionBar() {
        Toolbar toolbar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewGroup root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            root.addView(toolbar, 0);

            int dp_2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());
            int paddingBottom_dp_2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());
            int vertical_padding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            int paddingTop_dp_vertical_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, vertical_padding + 30, this.getResources().getDisplayMetrics());

            getListView().setPadding(dp_2, paddingTop_dp_vertical_padding, dp_2, paddingBottom_dp_2);
        } else {
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            LinearLayout content = (LinearLayout) root.getChildAt(0);

            root.removeAllViews();

            toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);

            int height;
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            else
                height = toolbar.getHeight();

            content.setPadding(0, height, 0, 0);

            root.addView(content);
            root.addView(toolbar);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void changeHolidays(Boolean state) {

        // Request for the server to switch the value of holidays in database
        request(1, state);
    }

    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference.getKey().equals("holiday")) {

                // If not first time that we open the settings, then request for hoiday state change
                if(!settingsAct.getFirstTime()){
                    settingsAct.changeHolidays(Boolean.valueOf(stringValue));
                }
            }

            return true;
        }
    };

    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        if (preference instanceof SwitchPreference) {
            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), true));
        } else {
            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || SettingsFragment.class.getName().equals(fragmentName);
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_general);

            // Ask the server for this value; Connection sets the switch when it answers
            settingsAct.request(0, true);

            bindPreferenceSummaryToValue(findPreference("holiday"));

            // We initialized the Preferences, so change variable
            settingsAct.setFirstTime(false);
        }
    }

    /**
     * Gets from the php preferences the values.
     *
     * @throws java.io.IOException
     */
    private void getPreferences() throws IOException {
        HttpsURLConnection urlConnection = null;
        String token = Functions.userToken(this);
        String urlString = getResources().getString(R.string.domain) + "/mobile/preference.php"; // URL to call

        URL url = new URL(urlString);

        urlConnection = (HttpsURLConnection) url.openConnection();
        try {
            String data = "userId=" + userId;
            urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(10000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(data.length()));
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);

            DataOutputStream dataOut = new DataOutputStream(urlConnection.getOutputStream());
            writeStream(dataOut, data);

            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            readStream(in);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Sets for the current user the state of holidays on the server.
     *
     * @param state Keeps the state of holidays
     * @throws java.io.IOException
     */
    private void setPreferences(Boolean state) throws IOException {
        HttpsURLConnection urlConnection = null;
        String urlString = getResources().getString(R.string.domain) + "/mobile/preference.php"; // URL to call

        URL url = new URL(urlString);

        urlConnection = (HttpsURLConnection) url.openConnection();
        try {
            String data = "userId=" + userId + "&holiday=" + state;
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(10000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(data.length()));
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);

            DataOutputStream dataOut = new DataOutputStream(urlConnection.getOutputStream());
            writeStream(dataOut, data);

            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            readStream(in);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Writes the string to the given output stream and closes it
     *
     * @param out the output stream to use for writing the request data
     * @param data txt that will be written in the stream
     * @throws java.io.IOException
     */
    private void writeStream(DataOutputStream out, String data) throws IOException {
        out.writeBytes(data);
        out.flush();
        out.close();
    }

    /**
     * Reads the whole response as JSON and keeps its "holidays" value
     *
     * @param in the reader to read from
     * @throws java.io.IOException
     * @throws org.json.JSONException
     */

    private void readStream(BufferedReader in) throws IOException, JSONException {

        StringBuilder buf = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            buf.append(line);
        }
        JSONObject object = new JSONObject(buf.toString());
        response = object.getString("holidays");
        in.close();
    }

    /**
     * Class for handling some of the asynchronous threads implementations. Used for opening a separate thread that connects and gets value from server.
     *
     */
    private class Connection extends AsyncTask<Object, Object, Object> {

        // Value that keeps the option for the next task in background
        int option;
        boolean result;

        Connection(int option, boolean result) {
            this.option = option;
            this.result = result;
        }

        @Override
        protected Object doInBackground(Object... args) {

            try {
                if (option == 0) {
                    getPreferences();
                } else {
                    setPreferences(result);
                }
            } catch (IOException ex) {
            }

            return true;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The screen may have been closed while the request ran
            if (isDestroyed()) {
                return;
            }
            SwitchPreference holidayPref = (SwitchPreference) ((PreferenceFragment) getFragmentManager()
                    .findFragmentById(R.id.frame_start)).findPreference("holiday");
            if (response != null) {
                // The value stored on the server, read when opening or after a change
                holidayPref.setChecked(Boolean.valueOf(response));
            } else {
                // Nothing was read or stored: a change is undone and the member is told
                if (option != 0) {
                    holidayPref.setChecked(!result);
                }
                Toast.makeText(SettingsActivity.this, getString(R.string.unknown_error_not),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Function that arranges the "firstTime" variable, in order to know whether it is the first time opening the activity settings
     */

    public void setFirstTime(boolean value) {
        firstTime = value;
    }

    /**
     * Function that checks if the "firstTime" variable, in order to know whether it is the first time opening the activity settings
     */

    public boolean getFirstTime() {
        return firstTime;
    }

    /**
     * Makes a request to the server in the background; its answer is applied when it finishes.
     *
     * @param option 0 to read the holiday state, otherwise to store it
     * @param flag the holiday state to store
     */
    private void request(int option, boolean flag) {

        if (isNetworkAvailable()) {
            // A failed request leaves no answer, rather than the previous one
            response = null;
            Connection con = new Connection(option, flag);
            con.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, getString(R.string.no_network),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks if the user has network connection
     *
     * @return Whether the user has network connection or not
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
