/*
 * Shows a booked class's details and the exercises the server returns for it, inside a screen with
 * a navigation drawer and an optional banner ad. onCreate reads the member, class, business and
 * feature flags from the launching intent's extras and builds the drawer menu. It then swaps the
 * content for a loading GIF and starts the Connection task. Connection's background step posts the
 * class identifiers, with a bearer token from the obscured preferences, to the exercises endpoint
 * and parses the JSON reply into exerciseItems; its onPostExecute binds the list or shows a
 * no-exercises title, then restores the main layout. Drawer taps are matched by entry label and
 * open other screens with the same extras forwarded, and logout removes the stored token and
 * returns to the login screen.
 */
package gr.zallatro.rtpulse.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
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
import gr.zallatro.rtpulse.adapters.ExercisesListAdapter;
import gr.zallatro.rtpulse.entries.RTBusiness;
import gr.zallatro.rtpulse.entries.RTExercise;
import gr.zallatro.rtpulse.entries.RTSchedule;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExercisesActivity extends AppCompatActivity {
    
    private TextView exerciseSetName;
    private ListView exercisesList;
    
    /**
     * Created in onCreate before Connection starts and appended to only by readStream, one
     * RTExercise per entry in the reply's "exercises" object; still empty when the request is
     * skipped or fails.
     */
    private ArrayList<RTExercise> exerciseItems;
    /**
     * The loading container and the two layouts it swaps with; all three are set by
     * addLoadingImage, so that call must come before setExercises runs removeLoadingImage.
     */
    private RelativeLayout imageLayout;
    private LinearLayout mainLayout;
    private ScrollView topLayout;
    
    private int memberId;
    private RTUser user;
    
    /**
     * Wraps the preference file named PREFS_NAME; the same string is also the key under which the
     * bearer token is stored and removed.
     */
    private SharedPreferences prefs;
    public String PREFS_NAME;
    
    public int memberCredits;
    private Functions functions;
    
    /**
     * Holds five or six entries depending on holidays; selectItem dispatches by label, not by
     * index, so both layouts route correctly.
     */
    private CustomMenuItem[] menu;
    private DrawerItemCustomAdapter adapter;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Class session from the "class" extra; its id, date and class id make up the request body,
     * and its fields fill the header text views.
     */
    private RTSchedule sclass;
    /**
     * Flags read from the extras and forwarded unchanged to the screens opened from the drawer;
     * ads equal to 1 loads the banner, any other value hides it.
     */
    private int holidays;
    private int ads;
    private int exercises;
    private RTBusiness rtBusiness;
    
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        // Must come before every findViewById call below, which would otherwise return null.
        setContentView(R.layout.exercises_navigation);
        
        // SHARED PREFERENCES
        PREFS_NAME = getResources().getString(R.string.prefs);
        
        functions = new Functions(this);
        
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.exercises_layout);
        // TOUCH DRAWER ELEMENTS
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,
                R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // On close the title goes back to the business name; on open it shows the menu
                // label.
                Objects.requireNonNull(getSupportActionBar()).setTitle(rtBusiness.getName());
                invalidateOptionsMenu();
            }
            
            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.menu));
                invalidateOptionsMenu();
            }
        };
        
        prefs = new ObscuredSharedPreferences(this, getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        
        // Bundle.getInt returns 0 for a missing key, so an absent "holidays" gives the five-entry
        // menu and an absent "ads" hides the banner.
        Bundle extras = getIntent().getExtras();
        sclass = getIntent().getParcelableExtra("class");
        
        holidays = extras.getInt("holidays");
        ads = extras.getInt("ads");
        exercises = extras.getInt("exercises");
        
        rtBusiness = extras.getParcelable("company");
        
        // Registering the toggle is what makes the title callbacks above and the toggle's icon
        // state follow the drawer.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(rtBusiness.getName());
        
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        
        // A positive holidays value adds the settings entry, making six entries with logout at
        // index 5; otherwise settings is absent and logout sits at index 4.
        if (holidays > 0) {
            menu = new CustomMenuItem[6];
            menu[0] = new CustomMenuItem(R.drawable.ic_schedule, getString(R.string.schedule));
            menu[1] = new CustomMenuItem(R.drawable.ic_profile, getString(R.string.profile));
            menu[2] = new CustomMenuItem(R.drawable.ic_reservations, getString(R.string.myreservations));
            menu[3] = new CustomMenuItem(R.drawable.ic_packet, getString(R.string.menu_packet));
            menu[4] = new CustomMenuItem(R.drawable.ic_settings, getString(R.string.settings));
            menu[5] = new CustomMenuItem(R.drawable.ic_logout, getString(R.string.logout));
        }
        else {
            menu = new CustomMenuItem[5];
            menu[0] = new CustomMenuItem(R.drawable.ic_schedule, getString(R.string.schedule));
            menu[1] = new CustomMenuItem(R.drawable.ic_profile, getString(R.string.profile));
            menu[2] = new CustomMenuItem(R.drawable.ic_reservations, getString(R.string.myreservations));
            menu[3] = new CustomMenuItem(R.drawable.ic_packet, getString(R.string.menu_packet));
            menu[4] = new CustomMenuItem(R.drawable.ic_logout, getString(R.string.logout));
        }
        
        ListView mDrawerList = (ListView) findViewById(R.id.list);
        adapter = new DrawerItemCustomAdapter(this, R.layout.menuitem, menu);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        // Must exist before Connection runs, because readStream appends to it from the background
        // thread.
        exerciseItems = new ArrayList<RTExercise>();
        
        user = extras.getParcelable("user");
        memberId = user.getId();
        String userName = user.getName();
        String lname = user.getLname();
        String imagePath = user.getImage();
        
        memberCredits = user.getCredtis();
        
        ((TextView) findViewById(R.id.class_name)).setText(sclass.getName());
        ((TextView) findViewById(R.id.class_date)).setText(sclass.getDate());
        ((TextView) findViewById(R.id.class_time)).setText(sclass.getTime());
        ((TextView) findViewById(R.id.class_duration)).setText(sclass.getDuration());
        ((TextView) findViewById(R.id.class_trainer)).setText(sclass.getTrainer());
        
        exerciseSetName = (TextView) findViewById(R.id.exercise_set_title);
        
        exercisesList = (ListView) findViewById(R.id.class_exercises_listview);
        
        ((TextView) findViewById(R.id.user_name_lname)).setText(userName + " " + lname);
        
        String DOMAIN = getResources().getString(R.string.domain);
        
        // Hides the main layout behind the loading GIF until setExercises restores it after the
        // request finishes.
        addLoadingImage();
        
        // Example: memberId 42 and image "a.jpg" give DOMAIN + "/images/members/42/a.jpg"; an
        // empty path leaves the photo view as laid out.
        if (!imagePath.equals("")) { // Download the photo only if a path is set
            Functions.DownloadImageTask task = new Functions.DownloadImageTask(
                    (ImageView) findViewById(R.id.user_photo));
            // Set url here
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DOMAIN + "/images/members/"
                    + memberId + "/" + imagePath);
        }
        
        // Started on the thread pool, so it runs alongside the photo download instead of queuing
        // behind it on the serial executor.
        Connection con = new Connection();
        con.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        AdView mAdView = (AdView) findViewById(R.id.exercises_ads);
        if (ads == 1) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else {
            mAdView.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restoration makes the toggle's icon match whether the drawer is open or
        // closed.
        mDrawerToggle.syncState();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer; other items fall
        // through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Runs on the UI thread from onPostExecute. A non-empty list is bound to the adapter; an empty
     * one, including after a failed or skipped request, replaces the title with the no-exercises
     * text in a normal typeface. The loading image is removed in both cases.
     */
    private void setExercises() {
        if (exerciseItems.size() > 0) {
            ExercisesListAdapter adapter = new ExercisesListAdapter(ExercisesActivity.this,
                    R.layout.exercise_list_item, exerciseItems);
            exercisesList.setAdapter(adapter);
        }
        else {
            exerciseSetName.setText(getString(R.string.no_exercises));
            exerciseSetName.setTypeface(null, Typeface.NORMAL);
        }
        
        removeLoadingImage();
    }
    
    /**
     * Runs on Connection's background thread. It returns with nothing added when offline or when
     * sending fails, showing a toast through runOnUiThread; on a read or parse failure, items
     * appended before the failure remain.
     */
    private void getExercises() throws IOException {
        
        if (!functions.isNetworkAvailable()) {
            final CharSequence text = getResources().getString(R.string.no_internet_access);
            final int duration = Toast.LENGTH_LONG;
            
            // Called from a background task, so the toast is shown on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(ExercisesActivity.this, text, duration);
                    toast.show();
                }
            });
        }
        else {
            String DOMAIN = getResources().getString(R.string.domain);
            
            URL url = new URL(DOMAIN + "/mobile/exercises.php");
            
            // Disables HTTP connection reuse for the whole process, not just this request.
            System.setProperty("http.keepAlive", "false");
            HttpsURLConnection urlConnection = null;
            
            try {
                urlConnection = (HttpsURLConnection) url.openConnection();
                
                BufferedReader br = null;
                
                try {
                    // Form body built from the class session, for example
                    // "scheduleId=7&rsdate=<date>&classId=3".
                    String content = "scheduleId=" + sclass.getId() + "&rsdate=" + sclass.getDate() + "&classId=" + sclass.getClassId() ;
                    
                    // Falls back to an empty token when none is stored, which sends the header as
                    // "Bearer " alone.
                    String token = prefs.getString(PREFS_NAME, "");
                    urlConnection.setRequestProperty("Authorization",
                            "Bearer " + token);
                    
                    // Connect and each read are limited to 4000 ms; a timeout throws into the
                    // catch below and shows the error toast.
                    urlConnection.setReadTimeout(4000);
                    urlConnection.setConnectTimeout(4000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
                    urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
                    
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(content.length()));
                    
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.setUseCaches(false);
                    // Output must be enabled before getOutputStream; writing the body sends the
                    // POST.
                    urlConnection.setDoOutput(true);
                    
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    writeStream(wr, content);
                    
                    // HttpURLConnection.getInputStream throws for error status codes, so a 4xx or
                    // 5xx reply also ends in the error toast with no items.
                    br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                }
                catch (Exception e) {
                    // Any failure while sending returns with nothing added and the member told;
                    // the finally block still disconnects.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ExercisesActivity.this, getString(R.string.unknown_error_not), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                
                try {
                    // Failures while reading or parsing are swallowed; setExercises still runs
                    // afterwards with whatever was appended.
                    readStream(br);
                }
                catch (Exception e) {
                    // do nothing
                }
            }
            finally {
                // Runs on every exit, including the early return from the catch above.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }
    
    /**
     * writeBytes writes the low byte of each char, and closing the stream completes the request
     * body.
     */
    private void writeStream(DataOutputStream out, String content) throws IOException {
        out.writeBytes(content);
        out.flush();
        out.close();
    }
    
    /**
     * Joins all lines without separators, then expects an object such as
     * {"TITLE":"Legs","exercises":{"a":{"ID":1,"NAME":"Squat","DURATION":30,"BREAKS":10,"REPEATS":3,"DESCRIPTION":"..."}}},
     * which yields one RTExercise.
     */
    private void readStream(BufferedReader in) throws IOException {
        
        String line = "";
        StringBuilder totalOutput = new StringBuilder();
        while ((line = in.readLine()) != null) {
            totalOutput.append(line);
        }
        
        try {
            JSONObject jsonObj = new JSONObject(totalOutput.toString());
            
            String title = jsonObj.getString("TITLE");
            // An empty title hides the header; any other value replaces the layout's title text.
            if(title.equals(""))
                exerciseSetName.setVisibility(View.GONE);
            else
                exerciseSetName.setText(title);
            
            JSONObject exercises = jsonObj.getJSONObject("exercises");
            
            // Items are added in the order JSONObject iterates its keys.
            for (Iterator iter = exercises.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                
                // A malformed entry is logged and skipped, and the remaining entries are still
                // added.
                try {
                    JSONObject exercise = (JSONObject) exercises.get(key);
                    exerciseItems.add(new RTExercise(exercise.getInt("ID"), exercise.getString("NAME"),
                            exercise.getInt("DURATION"), exercise.getInt("BREAKS"), exercise.getInt("REPEATS"), exercise.getString("DESCRIPTION")));
                    
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException e) {
            // A missing TITLE or exercises field abandons parsing; entries already added stay in
            // the list.
            e.printStackTrace();
        }
        
        // Reached only when reading succeeds; a read exception propagates before the close.
        in.close();
    }
    
    /**
     * Opens the reservations screen with the member, the three flags and the business.
     */
    private void MyReservations() {
        
        Intent myBooks = new Intent(ExercisesActivity.this, ReservationsActivity.class);
        
        Bundle bundleData = new Bundle();
        
        bundleData.putParcelable("user", user);
        bundleData.putInt("holidays", holidays);
        bundleData.putInt("ads", ads);
        bundleData.putInt("exercises", exercises);
        bundleData.putParcelable("company", rtBusiness);
        bundleData.putParcelable("user", user);
        
        myBooks.putExtras(bundleData);
        startActivity(myBooks);
        
    }
    
    /**
     * Opens the profile screen; unlike the reservations screen it also passes memberId separately.
     */
    private void profile() {
        Intent i = new Intent(ExercisesActivity.this, MyProfile.class);
        
        Bundle bundleData = new Bundle();
        
        bundleData.putInt("memberId", memberId);
        bundleData.putInt("holidays", holidays);
        bundleData.putInt("ads", ads);
        bundleData.putInt("exercises", exercises);
        bundleData.putParcelable("company", rtBusiness);
        bundleData.putParcelable("user", user);
        
        i.putExtras(bundleData);
        startActivity(i);
    }
    
    /**
     * Opens the packets screen with the same extras as the profile screen.
     */
    private void packets() {
        Intent i = new Intent(ExercisesActivity.this, PacketsActivity.class);
        
        Bundle bundleData = new Bundle();
        
        bundleData.putInt("memberId", memberId);
        bundleData.putInt("holidays", holidays);
        bundleData.putInt("ads", ads);
        bundleData.putInt("exercises", exercises);
        bundleData.putParcelable("company", rtBusiness);
        bundleData.putParcelable("user", user);
        
        i.putExtras(bundleData);
        startActivity(i);
    }
    
    /**
     * Opens settings with only memberId, the business and the member; the flags are not passed.
     */
    private void settings() {
        Intent i = new Intent(ExercisesActivity.this, SettingsActivity.class);
        
        Bundle bundleData = new Bundle();
        
        bundleData.putInt("memberId", memberId);
        bundleData.putParcelable("company", rtBusiness);
        bundleData.putParcelable("user", user);
        
        i.putExtras(bundleData);
        startActivity(i);
    }
    
    /**
     * Removing the token key means later authorised requests send an empty token. On API 16 and
     * above finishAffinity also closes the activities below this one in the task before Login is
     * started.
     */
    private void logout() {
        
        prefs.edit().remove(PREFS_NAME).apply();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }
        
        startActivity(new Intent(ExercisesActivity.this, Login.class));
        finish();
    }
    
    /**
     * Dispatches the tap first, then highlights the tapped row in the drawer adapter.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
            adapter.setSelectedIndex(position);
        }
    }
    
    /**
     * Compares the tapped entry's label with the current string resources; a label matching none
     * of them does nothing.
     */
    private void selectItem(int position) {
        // Open the screen matching the selected menu entry
        if (menu[position].name.equals(getResources().getString(R.string.schedule))) {
            // The schedule screen gets this activity's own launch extras, including the "class"
            // extra, rather than a rebuilt bundle.
            startActivity(new Intent(ExercisesActivity.this, CalendarClass.class).putExtras(getIntent()));
        }
        else if (menu[position].name.equals(getResources().getString(R.string.myreservations))) {
            MyReservations();
        }
        else if (menu[position].name.equals(getResources().getString(R.string.profile))) {
            profile();
        }
        else if (menu[position].name.equals(getResources().getString(R.string.menu_packet))) {
            packets();
        }
        else if (menu[position].name.equals(getResources().getString(R.string.settings))) {
            settings();
        }
        else if (menu[position].name.equals(getResources().getString(R.string.logout))) {
            logout();
        }
    }
    
    /**
     * Runs getExercises off the UI thread and then setExercises on it; the Boolean result is
     * always true and is not read.
     */
    private class Connection extends AsyncTask<String, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Below API 19 the request is skipped, so the list stays empty and the
                // no-exercises text is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getExercises();
                }
            }
            catch (IOException e) {
                // Only IOException reaches here; getExercises already handles failures while
                // sending or reading the reply.
                e.printStackTrace();
            }
            
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            setExercises();
        }
    }
    
    /**
     * Replaces the ScrollView's content with a full-size container holding a 100 by 100 pixel
     * animated GIF centred in it.
     */
    private void addLoadingImage() {
        topLayout = (ScrollView) findViewById(R.id.exercises_scroll_layout);
        mainLayout = (LinearLayout) findViewById(R.id.view_exercises_mainlayout);
        imageLayout = new RelativeLayout(this);
        // The loading layout fills the ScrollView; the GIF itself is 100 by 100 pixels, centered.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageLayout.setLayoutParams(relativeParams);
        
        GifImageView gifImageView = new GifImageView(this);
        
        RelativeLayout.LayoutParams gifParams = new RelativeLayout.LayoutParams(100, 100);
        gifParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        gifImageView.setLayoutParams(gifParams);
        
        try {
            // Loads the GIF bytes from a raw resource; if reading fails the view stays empty, but
            // the layout swap below still happens.
            gifImageView.setBytes(IOUtils.toByteArray(getResources().openRawResource(
                    (R.drawable.loading))));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        gifImageView.startAnimation();
        
        imageLayout.addView(gifImageView);
        // The main layout is removed first because a ScrollView accepts only one direct child and
        // addView would throw otherwise.
        topLayout.removeView(mainLayout);
        topLayout.addView(imageLayout);
    }
    
    /**
     * Reverses addLoadingImage, putting the main layout back as the ScrollView's only child.
     */
    private void removeLoadingImage() {
        topLayout.removeView(imageLayout);
        topLayout.addView(mainLayout);
    }
}
