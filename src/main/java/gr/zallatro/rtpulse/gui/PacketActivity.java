/*
 * Shows the details of one purchased packet for a member and hosts the app's navigation drawer.
 * onCreate reads the user, business, packet and feature flags from the launching intent, fills in
 * the fixed packet fields, swaps the scrolling content for a loading GIF and starts the Connection
 * task. Connection posts the member and packet identifiers to the server's getPacket endpoint on a
 * background thread, and readStream stores the parsed reply in jsonPacket. updateView then runs on
 * the UI thread, writes the total credits and one row per class, and restores the content. Drawer
 * taps go through selectItem, which matches the tapped label to a method that starts another
 * activity and passes the same extras along.
 */
package gr.zallatro.rtpulse.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.adapters.CustomMenuItem;
import gr.zallatro.rtpulse.adapters.DrawerItemCustomAdapter;
import gr.zallatro.rtpulse.entries.RTBusiness;
import gr.zallatro.rtpulse.entries.RTSubscription;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketActivity extends AppCompatActivity {
    /**
     * Taken from the user in onCreate; it goes into the request body and the photo URL, and is
     * forwarded to the profile, packets and settings screens.
     */
    private int memberId;
    private RTSubscription packet;
    private CustomMenuItem[] menu;
    private DrawerItemCustomAdapter adapter;
    private LinearLayout classesLayout;
    private RelativeLayout imageLayout;
    /**
     * Written by readStream on the background thread and read by updateView in onPostExecute. It
     * stays null when there is no network, the request fails or the reply is not valid JSON, and
     * updateView treats that as nothing to show.
     */
    private JSONObject jsonPacket;
    private String packetType;
    private LinearLayout topLayout;
    private ScrollView mainLayout;
    private TextView totalCredits;
    /**
     * Loaded from a string resource and used twice: as the shared preferences file name and as the
     * key under which the bearer token is stored, which logout removes.
     */
    private String PREFS_NAME;
    private RTBusiness rtBusiness;
    private SharedPreferences prefs;
    private RTUser user;
    /**
     * When positive, the drawer gets a sixth Settings entry; the value is also forwarded unchanged
     * to the other screens.
     */
    private int holidays;
    /**
     * ads set to 1 loads the banner, and any other value hides it; exercises is only forwarded to
     * other screens.
     */
    private int ads, exercises;
    private Functions functions;
    /**
     * Copied from the user in onCreate.
     */
    public int memberCredits;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.packet_navigation);
        PREFS_NAME = getResources().getString(R.string.prefs);
        functions = new Functions(this);
        DrawerLayout mDrawerLayout = findViewById(R.id.packet_layout);
        // The toggle shows the business name in the action bar while the drawer is closed and the
        // menu label while it is open. invalidateOptionsMenu asks for the options menu to be
        // rebuilt for the new state. The callbacks run only after onCreate has set rtBusiness.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                Objects.requireNonNull(getSupportActionBar()).setTitle(rtBusiness.getName());
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.menu));
                invalidateOptionsMenu();
            }
        };
        // The token is read in getPacket and removed in logout through this same wrapper, so it
        // must be written through the wrapper as well.
        prefs = new ObscuredSharedPreferences(this, getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        // The launching intent must carry extras; if the bundle is null, the next line throws a
        // NullPointerException.
        Bundle extras = getIntent().getExtras();
        holidays = extras.getInt("holidays");
        ads = extras.getInt("ads");
        exercises = extras.getInt("exercises");
        rtBusiness = extras.getParcelable("company");
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(rtBusiness.getName());
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // selectItem dispatches on the label text rather than the position, so the two layouts can
        // differ: with holidays > 0, Settings is index 4 and Logout index 5; otherwise Logout is
        // index 4.
        if (holidays > 0) {
            menu = new CustomMenuItem[6];
            menu[0] = new CustomMenuItem(R.drawable.ic_schedule, getString(R.string.schedule));
            menu[1] = new CustomMenuItem(R.drawable.ic_profile, getString(R.string.profile));
            menu[2] = new CustomMenuItem(R.drawable.ic_reservations, getString(R.string.myreservations));
            menu[3] = new CustomMenuItem(R.drawable.ic_packet, getString(R.string.menu_packet));
            menu[4] = new CustomMenuItem(R.drawable.ic_settings, getString(R.string.settings));
            menu[5] = new CustomMenuItem(R.drawable.ic_logout, getString(R.string.logout));
        } else {
            menu = new CustomMenuItem[5];
            menu[0] = new CustomMenuItem(R.drawable.ic_schedule, getString(R.string.schedule));
            menu[1] = new CustomMenuItem(R.drawable.ic_profile, getString(R.string.profile));
            menu[2] = new CustomMenuItem(R.drawable.ic_reservations, getString(R.string.myreservations));
            menu[3] = new CustomMenuItem(R.drawable.ic_packet, getString(R.string.menu_packet));
            menu[4] = new CustomMenuItem(R.drawable.ic_logout, getString(R.string.logout));
        }
        ListView mDrawerList = findViewById(R.id.list);
        adapter = new DrawerItemCustomAdapter(this, R.layout.menuitem, menu);
        // The packet entry is index 3 in both layouts, so it is highlighted as the current screen.
        adapter.setSelectedIndex(3);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        packet = getIntent().getParcelableExtra("packet");
        user = extras.getParcelable("user");
        memberId = user.getId();
        String memberName = user.getName();
        String memberLName = user.getLname();
        String memberImage = user.getImage();
        memberCredits = user.getCredtis();
        packetType = extras.getString("packetType");

        classesLayout = findViewById(R.id.packet_classes_layout);
        TextView packetName = findViewById(R.id.packet_packet_name);
        TextView packetExp = findViewById(R.id.packet_exp);
        TextView purchDate = findViewById(R.id.purch_date);
        TextView fromDate = findViewById(R.id.packet_from_date);
        TextView packetDuration = findViewById(R.id.packet_duration);
        totalCredits = findViewById(R.id.credits_rem);

        packetName.setText(packet.getName());
        packetExp.setText(packet.getExpires());
        purchDate.setText(packet.getPurcdate());
        fromDate.setText(packet.getFromdate());
        String duration = getString(R.string.months_label);
        // The label defaults to months and is chosen by comparing durationType with localized
        // strings. For example, duration 3 with a type equal to the days string shows "3 "
        // followed by the days label.
        if (packet.getDurationType().equals(getString(R.string.days))){
            duration = getString(R.string.days_label);
        } else if (packet.getDurationType().equals(getString(R.string.years))){
            duration = getString(R.string.years_label);
        }
        packetDuration.setText(packet.getDuration() + " " +duration);

        TextView user_name = findViewById(R.id.user_name_lname);
        user_name.setText(memberName + " " + memberLName);
        // The photo is downloaded only when an image name is present, from domain +
        // /images/members/<memberId>/<image>. The thread pool executor lets it run alongside
        // Connection, whose execute() uses AsyncTask's serial executor.
        if (!memberImage.equals("")) {
            ImageView user_photo = findViewById(R.id.user_photo);
            new Functions.DownloadImageTask(user_photo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.domain) + "/images/members/" + memberId + "/" + memberImage);
        }
        // The loading view has to be in place before the task starts, because updateView always
        // calls removeLoadingImage, which depends on the fields set here.
        addLoadingImage();
        Connection conn = new Connection();
        conn.execute();

        AdView mAdView = findViewById(R.id.packet_ad);
        if (ads == 1) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }else{
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }


    /**
     * doInBackground logs an IOException and still returns true, so onPostExecute always reaches
     * updateView and the loading view is removed on success and on failure alike.
     */
    private class Connection extends AsyncTask<String, Void, Boolean> {

        protected Boolean doInBackground(String... strings) {
            try {
                getPacket();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            updateView();
        }
    }

    /**
     * A credits value of -1 means unlimited. For example, totalcredits "-1" shows the unlimited
     * label and "10" shows 10. Each class such as {"name":"Yoga","credits":"5"} becomes a row
     * reading "Yoga: 5". The inner catch skips one malformed class and keeps the rest. The outer
     * catch drops everything after a missing key, so a reply with totalcredits but no classes
     * shows the total and no rows.
     */
    private void updateView() {
        // No response was received, so only the loading indicator is removed
        if (jsonPacket == null) {
            removeLoadingImage();
            return;
        }
        try {
            String packetCredits = jsonPacket.getString("totalcredits");
            if (Integer.valueOf(packetCredits) == -1)
                packetCredits = getString(R.string.unlimited);
            totalCredits.setText(packetCredits);
            JSONArray jsonArray = jsonPacket.getJSONArray("classes");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    RelativeLayout relativeLayout = new RelativeLayout(this);
                    TextView textView = new TextView(this);
                    String credits = jsonObject.getString("credits");
                    if (Integer.valueOf(credits) == -1)
                        credits = getString(R.string.unlimited);
                    textView.setText(jsonObject.getString("name") + ": " + credits);
                    relativeLayout.addView(textView);
                    classesLayout.addView(relativeLayout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        removeLoadingImage();
    }

    /**
     * Runs on the Connection background thread. Without network it only posts a toast and leaves
     * jsonPacket null.
     */
    private void getPacket() throws IOException {
        if(!functions.isNetworkAvailable()){
            // Called from a background thread, so the toast is posted to the UI thread
            runOnUiThread(() -> Toast.makeText(this, getResources().getString(R.string.no_internet_access), Toast.LENGTH_LONG).show());
        }else {
            URL url = new URL(getResources().getString(R.string.domain) + "/mobile/getPacket.php");
            // This system property applies to the whole process, so HTTP connections are not kept
            // alive for reuse anywhere in the app.
            System.setProperty("http.keepAlive", "false");
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            try {
                // Form-style body, for example userId=12&packetId=7&purdate=<purchase
                // date>&packetType=<type>.
                String json = "userId=" + memberId + "&packetId=" + packet.getId() + "&purdate="+ packet.getPurcdate() +"&packetType=" + packetType;
                urlConnection.setRequestProperty("Authorization", "Bearer " + prefs.getString(PREFS_NAME, ""));
                urlConnection.setReadTimeout(4000 /* milliseconds */);
                urlConnection.setConnectTimeout(4000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
                urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
                // The length is counted in chars. writeBytes sends one byte per char, so the
                // header matches the bytes written.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(json.length()));
                // Redirects are not followed, so a redirect reply is not treated as the packet
                // data.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);

                //Send request
                DataOutputStream requestStream = new DataOutputStream(urlConnection.getOutputStream());
                writeStream(requestStream, json);

                //Get Response
                BufferedReader responseStream = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                readStream(responseStream);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, getResources().getString(R.string.unknown_error_not), Toast.LENGTH_LONG).show());
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
    }

    /**
     * writeBytes keeps only the low byte of each char. The stream is closed here, before getPacket
     * opens the response.
     */
    private void writeStream(DataOutputStream out, String param) throws IOException {
        out.writeBytes(param);
        out.flush();
        out.close();
    }

    /**
     * readLine drops line terminators, so the lines are joined without separators, which does not
     * change the parsed JSON. A parse error is only logged and leaves jsonPacket null.
     */
    private void readStream(BufferedReader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }

        try {
            jsonPacket = new JSONObject(sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        in.close();
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Starts the matching action first and then moves the highlight; for logout and the
         * schedule this activity finishes anyway.
         */
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
            adapter.setSelectedIndex(position);
        }
    }

    /**
     * Stores topLayout and mainLayout in fields so removeLoadingImage can undo the swap. The GIF
     * is 100×100 and centred. If reading the raw resource fails, the error is logged and the empty
     * image view is still shown.
     */
    private void addLoadingImage() {
        topLayout = findViewById(R.id.packet_top_layout);
        mainLayout = findViewById(R.id.packet_scroll);
        imageLayout = new RelativeLayout(this);
        imageLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        GifImageView gifImageView = new GifImageView(this);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(100, 100);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        gifImageView.setLayoutParams(relativeParams);
        try (InputStream loading = getResources().openRawResource(R.drawable.loading)) {
            gifImageView.setBytes(IOUtils.toByteArray(loading));
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifImageView.startAnimation();
        imageLayout.addView(gifImageView);
        topLayout.removeView(mainLayout);
        topLayout.addView(imageLayout);
    }

    /**
     * Requires addLoadingImage to have run first, otherwise topLayout is null. mainLayout is
     * re-added as the last child of topLayout.
     */
    private void removeLoadingImage() {
        topLayout.removeView(imageLayout);
        topLayout.addView(mainLayout);
    }

    /**
     * Compares the tapped label with the same string resources used to build the menu; a label
     * with no match does nothing. Tapping the packet entry opens PacketsActivity rather than
     * staying here.
     */
    private void selectItem(int position) {
        if (menu[position].name.equals(getResources().getString(R.string.schedule)))
            calendarView();
        else if (menu[position].name.equals(getResources().getString(R.string.myreservations)))
            MyReservations();
        else if (menu[position].name.equals(getResources().getString(R.string.profile)))
            profile();
        else if (menu[position].name.equals(getResources().getString(R.string.menu_packet)))
            packets();
        else if (menu[position].name.equals(getResources().getString(R.string.settings)))
            settings();
        else if (menu[position].name.equals(getResources().getString(R.string.logout)))
            logout();
    }

    /**
     * Removes the stored token. On API 16 and above, finishAffinity also closes the activities
     * below this one in the task before Login starts.
     */
    private void logout() {
        prefs.edit().remove(PREFS_NAME).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            finishAffinity();
        Intent i = new Intent(PacketActivity.this, Login.class);
        startActivity(i);
        finish();
    }

    /**
     * Unlike the other navigation methods, this one finishes the current activity after starting
     * the schedule, so back does not return here.
     */
    public void calendarView() {
        Intent calendarIntent = new Intent(PacketActivity.this, CalendarClass.class);
        Bundle extras = new Bundle();
        extras.putParcelable("user", user);
        extras.putInt("holidays", holidays);
        extras.putInt("ads", ads);
        extras.putInt("exercises", exercises);
        extras.putParcelable("company", rtBusiness);
        calendarIntent.putExtras(extras);
        startActivity(calendarIntent);
        finish();
    }

    /**
     * Passes the same extras as calendarView without memberId, and keeps this activity on the back
     * stack.
     */
    private void MyReservations() {
        Intent reservationsIntent = new Intent(PacketActivity.this, ReservationsActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("user", user);
        extras.putInt("holidays", holidays);
        extras.putInt("ads", ads);
        extras.putInt("exercises", exercises);
        extras.putParcelable("company", rtBusiness);
        reservationsIntent.putExtras(extras);
        startActivity(reservationsIntent);
    }

    private void profile() {
        Intent profileIntent = new Intent(PacketActivity.this, MyProfile.class);
        Bundle extras = new Bundle();
        extras.putInt("memberId", memberId);
        extras.putInt("holidays", holidays);
        extras.putInt("ads", ads);
        extras.putInt("exercises", exercises);
        extras.putParcelable("company", rtBusiness);
        extras.putParcelable("user", user);
        profileIntent.putExtras(extras);
        startActivity(profileIntent);
    }

    private void packets() {
        Intent packetsIntent = new Intent(PacketActivity.this, PacketsActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("memberId", memberId);
        extras.putInt("holidays", holidays);
        extras.putInt("ads", ads);
        extras.putInt("exercises", exercises);
        extras.putParcelable("company", rtBusiness);
        extras.putParcelable("user", user);
        packetsIntent.putExtras(extras);
        startActivity(packetsIntent);
    }

    /**
     * Forwards only memberId, the business and the user; the feature flags are not passed to
     * settings.
     */
    private void settings() {
        Intent settingsIntent = new Intent(PacketActivity.this, SettingsActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("memberId", memberId);
        extras.putParcelable("company", rtBusiness);
        extras.putParcelable("user", user);
        settingsIntent.putExtras(extras);
        startActivity(settingsIntent);
    }
}
