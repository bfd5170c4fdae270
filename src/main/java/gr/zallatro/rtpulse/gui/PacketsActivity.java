/*
 * Shows the signed-in member's purchased packets inside a screen with a navigation drawer, a
 * loading animation and an optional banner ad. onCreate reads the stored token and the caller's
 * extras, builds the drawer and an empty packet list, swaps in a loading GIF, then starts a
 * profile request. When the profile arrives, setUser fills the drawer header and starts a second
 * request for the packets. setPackets fills the list and swaps the GIF back out. Both requests run
 * on background threads and hand their parsed JSON to the UI thread through the shared response
 * field.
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.adapters.CustomMenuItem;
import gr.zallatro.rtpulse.adapters.DrawerItemCustomAdapter;
import gr.zallatro.rtpulse.adapters.PacketAdapter;
import gr.zallatro.rtpulse.entries.RTBusiness;
import gr.zallatro.rtpulse.entries.RTSubscription;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.listeners.PacketListener;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketsActivity extends AppCompatActivity {

    private DrawerItemCustomAdapter adapter;
    /**
     * Drawer entries. It has six entries when holidays is above zero (Settings is included) and
     * five otherwise, so code must not rely on a fixed index for Settings or Logout.
     */
    private CustomMenuItem[] menu;
    /**
     * Session token read from preferences; it is sent both as the POST body and as a Bearer
     * header.
     */
    private String token;
    /**
     * Used both as the preferences file name and as the key the token is stored under; logout
     * removes that key.
     */
    public String PREFS_NAME;
    private SharedPreferences prefs;
    private ActionBarDrawerToggle mDrawerToggle;
    private RTBusiness rtBusiness;
    private int holidays;
    private int ads;
    private int exercises;
    private RTUser user;
    /**
     * Written by Connection.doInBackground and read in onPostExecute; null means the last request
     * produced no parseable JSON.
     */
    private JSONObject response;
    private RecyclerView packetRecycler;
    /**
     * List handed to PacketAdapter in onCreate; setPackets appends to it and then notifies the
     * adapter.
     */
    private List<RTSubscription> packets;
    /**
     * Holder for the centred loading GIF, created in addLoadingImage and removed again in
     * removeLoadingImage.
     */
    private RelativeLayout imageLayout;
    private LinearLayout topLayout;
    private PacketAdapter packetAdapter;

    /**
     * Precondition: the launching intent must carry extras with "holidays", "ads", "exercises",
     * "company" and "user". Without extras, getExtras() returns null and the getInt calls fail,
     * and a missing "company" fails at getName.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_navigation);
        packets = new ArrayList<>();

        DrawerLayout drawerLayout = findViewById(R.id.mypackets_layout);

        // Swaps the action bar title between the business name and the menu label as the drawer
        // closes and opens; invalidateOptionsMenu makes the options menu rebuild for the new
        // state.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close){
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

        PREFS_NAME = getResources().getString(R.string.prefs);
        prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        // An empty string stands for no stored token; it is still sent to the server as is.
        token = prefs.getString(PREFS_NAME, "");

        Bundle bundle = getIntent().getExtras();

        holidays = bundle.getInt("holidays");
        ads = bundle.getInt("ads");
        exercises = bundle.getInt("exercises");
        rtBusiness = bundle.getParcelable("company");
        user = bundle.getParcelable("user");

        drawerLayout.addDrawerListener(mDrawerToggle);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setTitle(rtBusiness.getName());
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Both branches share the first four entries, so index 3 is always the packets entry.
        if(holidays>0){
            menu = new CustomMenuItem[6];
            menu[0] = new CustomMenuItem(R.drawable.ic_schedule, getString(R.string.schedule));
            menu[1] = new CustomMenuItem(R.drawable.ic_profile, getString(R.string.profile));
            menu[2] = new CustomMenuItem(R.drawable.ic_reservations, getString(R.string.myreservations));
            menu[3] = new CustomMenuItem(R.drawable.ic_packet,getString(R.string.menu_packet));
            menu[4] = new CustomMenuItem(R.drawable.ic_settings, getString(R.string.settings));
            menu[5] = new CustomMenuItem(R.drawable.ic_logout, getString(R.string.logout));
        }else {
            menu = new CustomMenuItem[5];
            menu[0] = new CustomMenuItem(R.drawable.ic_schedule, getString(R.string.schedule));
            menu[1] = new CustomMenuItem(R.drawable.ic_profile, getString(R.string.profile));
            menu[2] = new CustomMenuItem(R.drawable.ic_reservations, getString(R.string.myreservations));
            menu[3] = new CustomMenuItem(R.drawable.ic_packet,getString(R.string.menu_packet));
            menu[4] = new CustomMenuItem(R.drawable.ic_logout, getString(R.string.logout));
        }

        ListView drawerList = findViewById(R.id.list);
        adapter = new DrawerItemCustomAdapter(this, R.layout.menuitem,menu);
        // Highlights the packets entry, since this screen is that entry.
        adapter.setSelectedIndex(3);
        drawerList.setAdapter(adapter);

        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        packetRecycler = findViewById(R.id.packetsrecycler);
        packetRecycler.setLayoutManager(new LinearLayoutManager(this));
        packetAdapter = new PacketAdapter(PacketsActivity.this,packets);
        packetRecycler.setAdapter(packetAdapter);
        // Taps on a row open the detail screen for the subscription at that adapter position.
        packetRecycler.addOnItemTouchListener(new PacketListener(PacketsActivity.this, new PacketListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showPacket(packetAdapter.getItem(position));
            }
        }));

        // Must run before the first request, because every completion path in
        // Connection.onPostExecute ends up calling removeLoadingImage. That call expects
        // imageLayout and topLayout to be set and the recycler to be detached.
        addLoadingImage();

        // Option 0 requests the profile; packets are fetched only after it succeeds, from setUser.
        new Connection(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AdView mAdView = findViewById(R.id.mypackets_ad);
        // Only the value 1 shows a banner; any other value hides the view with GONE so it takes no
        // space.
        if(ads == 1) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else{
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Syncing after restoration makes the drawer indicator match whether the drawer was left open
     * or closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The toggle consumes the home button tap to open or close the drawer; other items fall
     * through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Navigation runs first, then the tapped row is highlighted. This matters for entries that
     * keep this activity alive underneath, so the highlight shows when the member returns.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
            adapter.setSelectedIndex(position);
        }
    }

    /**
     * Runs on a background thread. It re-reads the token, then POSTs to the profile endpoint.
     * Every exception inside the try is swallowed, so failure shows only as response staying null.
     */
    private void getUserProfile() throws IOException {
        PREFS_NAME = getResources().getString(R.string.prefs);
        prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        token = prefs.getString(PREFS_NAME, "");

        URL url = new URL(getResources().getString(R.string.domain) + "/mobile/myprofile.php");

        // Turns off HTTP connection reuse for the whole process, not just this request.
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

        try
        {
            String param = "token=" + token;
            urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            // Both timeouts are 10000 ms, so a silent server fails after about 10 seconds per
            // phase.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("POST");
            // writeBytes sends one byte per char, so the char count equals the bytes written:
            // "token=abc" gives 9.
            urlConnection.setRequestProperty( "Content-Length", Integer.toString( param.length() ) );
            // A redirect is not followed, so only the endpoint's own response is read.
            urlConnection.setInstanceFollowRedirects( false );
            urlConnection.setUseCaches( false );
            urlConnection.setDoOutput( true );

            DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream());
            writeStream(wr,param);

            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            try {
                readStream(in);
            }catch (Exception e) {
            }
        } catch(Exception e) {

        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Same request shape as getUserProfile, but against the packets endpoint. It uses the token
     * field already loaded rather than re-reading preferences.
     */
    private void getPackets() throws IOException {
        URL url = new URL(getResources().getString(R.string.domain) + "/mobile/getpackets.php");

        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

        try
        {
            String param = "token=" + token;
            urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty( "Content-Length", Integer.toString( param.length() ) );
            urlConnection.setInstanceFollowRedirects( false );
            urlConnection.setUseCaches( false );
            urlConnection.setDoOutput( true );

            DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream());
            writeStream(wr,param);

            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            try {
                readStream(in);
            }catch (Exception e) {
            }
        } catch(Exception e) {

        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Closing the stream here ends the request body, and it must happen before the response is
     * read.
     */
    private void writeStream(DataOutputStream out, String param) throws IOException {
        out.writeBytes(param);
        out.flush();
        out.close();
    }

    /**
     * Lines are joined with no separator, which JSON parsing tolerates. On an empty or non-JSON
     * body, response stays null.
     */
    private void readStream(BufferedReader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null)
        {
            sb.append(line);
        }
        try {
            response = new JSONObject(sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        in.close();
    }

    /**
     * Runs on the UI thread after the profile response. It fills the shared user object and the
     * drawer header, then chains the packets request. A missing key throws JSONException, which
     * onPostExecute turns into an error toast without fetching packets.
     */
    private void setUser(JSONObject json) throws JSONException {
        user.setId(json.getInt("ID"));
        String photo = json.getString("IMG");
        user.setImage("");
        // The image field is reset first so an empty IMG leaves it empty. A photo "a.jpg" for
        // member 42 downloads from domain + "/images/members/42/a.jpg" into the header view.
        if(!photo.equals("")) {
            new Functions.DownloadImageTask((ImageView) findViewById(R.id.user_photo)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.domain) + "/images/members/" + user.getId() + "/" + photo);
            user.setImage(photo);
        }
        ((TextView)findViewById(R.id.user_name_lname)).setText(json.getString("NAME")+" "+json.getString("LNAME"));
        user.setCredtis(Integer.valueOf(json.getString("ID")));
        user.setName(json.getString("NAME"));
        user.setLname(json.getString("LNAME"));
        user.setCredtis(Integer.valueOf(json.getString("CREDITS")));
        user.setPermissionLevel(Integer.valueOf(json.getString("PERMISSION_LEVEL")));

        // The packets request starts only here, so a profile parse failure means no packet list is
        // shown.
        new Connection(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes the loading GIF before parsing, so a parse failure still leaves the list visible.
     * Packets added before the failing entry stay in the list.
     */
    private void setPackets(JSONObject json) throws JSONException {
        removeLoadingImage();
        Log.d("packetsresult", json.toString());
        JSONObject packetsjson = json.getJSONObject("packets");

        // Iterate over all the packets
        Iterator<?> keys   = packetsjson.keys();
        // The "packets" value is an object whose keys are ignored; each value must itself be an
        // object with all eight fields, or JSONException stops the loop.
        while( keys.hasNext() ) {
            String key = (String)keys.next();

            JSONObject packObj = (JSONObject) packetsjson.get(key);

            RTSubscription pack = new RTSubscription();
            pack.setId(packObj.getInt("id"));
            pack.setCredits(packObj.getInt("credits"));
            pack.setName(packObj.getString("name"));
            pack.setDuration(packObj.getString("duration"));
            pack.setDurationType(packObj.getString("durationtype"));
            pack.setFromdate(packObj.getString("fromdate"));
            pack.setPurcdate(packObj.getString("purcdate"));
            pack.setExpires(packObj.getString("expires"));

            packets.add(pack);
        }
        packetAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the detail screen for one subscription, passing along the member, flags and business.
     */
    private void showPacket(RTSubscription subscription){
        Intent i = new Intent(PacketsActivity.this, PacketActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user",user);
        bundle.putInt("holidays", holidays);
        bundle.putInt("ads", ads);
        i.putExtras(bundle);
        i.putExtra("packet", subscription);
        // "company" is put into the bundle after the first putExtras has already copied it, so the
        // second putExtras is what delivers it.
        bundle.putParcelable("company", rtBusiness);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Dropping the token key signs the member out. finishAffinity (API 16 and later) closes the
     * other screens of this task before the login screen starts.
     */
    private void logout(){
        prefs.edit().remove(PREFS_NAME).apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }
        Intent i = new Intent(PacketsActivity.this, Login.class);
        startActivity(i);
        finish();
    }

    /* Called when a list item is selected */
    private void selectItem(int position) {
        // Entries are matched by label rather than position, so the five- and six-entry menus
        // share one switch. The packets entry matches no branch and does nothing.
        if(menu[position].name.equals(getResources().getString(R.string.schedule)))
        {
            calendarView();
        }else if(menu[position].name.equals(getResources().getString(R.string.profile)))
        {
            profile();
        }else if(menu[position].name.equals(getResources().getString(R.string.myreservations)))
        {
            MyReservations();
        }else if(menu[position].name.equals(getResources().getString(R.string.settings)))
        {
            settings();
        }else if(menu[position].name.equals(getResources().getString(R.string.logout)))
        {
            logout();
        }
    }

    /**
     * The option chooses the request: 0 fetches the profile, any other value fetches packets. Each
     * instance runs once on the thread pool executor.
     */
    private class Connection extends AsyncTask<String, Void, Boolean> {
        private int option;

        private Connection(int o){
            option = o;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // A failed request leaves no answer, rather than the one before it.
            response = null;
            try {
                if(option==0) {
                    getUserProfile();
                }else {
                    getPackets();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Always returns true; success is judged from response instead.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(response==null) {
                // The request failed: the loading GIF goes and the member is told.
                removeLoadingImage();
                Toast.makeText(PacketsActivity.this, getString(R.string.unknown_error_not), Toast.LENGTH_LONG).show();
            }else if(option==0) {
                try {
                    setUser(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // No packets request follows, so the loading GIF goes here.
                    removeLoadingImage();
                    Toast.makeText(PacketsActivity.this, getString(R.string.unknown_error_not), Toast.LENGTH_LONG).show();
                }
            }else {
                try {
                    setPackets(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PacketsActivity.this, getString(R.string.unknown_error_not), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Unlike the other navigation methods, this one finishes the current screen, so Back does not
     * return here.
     */
    public void calendarView(){
        Intent i = new Intent(PacketsActivity.this, CalendarClass.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user",user);
        bundle.putInt("holidays", holidays);
        bundle.putInt("ads", ads);
        bundle.putInt("exercises", exercises);
        bundle.putParcelable("company",rtBusiness);
        i.putExtras(bundle);
        startActivity(i);
        finish();
    }

    /**
     * Keeps this screen on the back stack; the member id is passed separately from the parcelled
     * user.
     */
    private void profile(){
        Intent i = new Intent(PacketsActivity.this, MyProfile.class);
        Bundle bundle = new Bundle();
        bundle.putInt("memberId",user.getId());
        bundle.putInt("holidays", holidays);
        bundle.putInt("ads", ads);
        bundle.putInt("exercises", exercises);
        bundle.putParcelable("company", rtBusiness);
        bundle.putParcelable("user", user);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Passes the same extras as calendarView but leaves this screen running.
     */
    private void MyReservations(){
        Intent i = new Intent(PacketsActivity.this, ReservationsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user",user);
        bundle.putInt("holidays", holidays);
        bundle.putInt("ads", ads);
        bundle.putInt("exercises", exercises);
        bundle.putParcelable("company", rtBusiness);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Passes no flags, only the member, its id and the business.
     */
    public void settings(){
        Intent i = new Intent(PacketsActivity.this, SettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("memberId",user.getId());
        bundle.putParcelable("company", rtBusiness);
        bundle.putParcelable("user", user);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Swaps the packet list out of packets_top for a full-size layout holding a centred 100 by 100
     * GIF.
     */
    private void addLoadingImage(){
        topLayout = findViewById(R.id.packets_top);
        imageLayout = new RelativeLayout(this);
        imageLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        GifImageView gifImageView = new GifImageView(this);
        RelativeLayout.LayoutParams gifLayoutParams = new RelativeLayout.LayoutParams(100, 100);
        gifLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        gifImageView.setLayoutParams(gifLayoutParams);

        try {
            // If the raw resource cannot be read, the error is only logged and the view shows no
            // image.
            gifImageView.setBytes(IOUtils.toByteArray(getResources().openRawResource(R.drawable.loading)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifImageView.startAnimation();

        imageLayout.addView(gifImageView);
        // The recycler is detached here so removeLoadingImage can add it back; running this twice
        // without a removal in between would add a second holder.
        topLayout.removeView(packetRecycler);
        topLayout.addView(imageLayout);
    }

    /**
     * Must run exactly once after each addLoadingImage. Re-adding the recycler while it already
     * has a parent would throw IllegalStateException.
     */
    private void removeLoadingImage(){
        topLayout.removeView(imageLayout);
        topLayout.addView(packetRecycler);
    }
}
