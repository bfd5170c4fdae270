/*
 * Shows a form for adding a scheduled class or editing the one passed in the "class" extra, with a
 * navigation drawer for moving to other member screens. On creation two Connection tasks fetch the
 * trainer and class lists from the server, and readStream fills the matching ArrayLists.
 * onPostExecute then hands each result to setOptions on the UI thread, which binds it to a
 * spinner. The save button starts a third Connection that posts the form to the server, copies the
 * stored schedule back into sclass and reports the outcome in a toast. While a request runs,
 * addLoadingImage swaps the form for an animated image and removeLoadingImage swaps it back.
 */
package gr.zallatro.rtpulse.gui;

import android.annotation.SuppressLint;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.felipecsl.gifimageview.library.GifImageView;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.adapters.CustomMenuItem;
import gr.zallatro.rtpulse.adapters.DrawerItemCustomAdapter;
import gr.zallatro.rtpulse.entries.RTBusiness;
import gr.zallatro.rtpulse.entries.RTClass;
import gr.zallatro.rtpulse.entries.RTSchedule;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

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

public class EditClass extends AppCompatActivity {

    /**
     * Drawer entries. The array has six items when holidays is positive and five otherwise, so
     * positions differ between the two layouts.
     */
    private CustomMenuItem[] menu;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Obscured preferences whose entry under the key PREFS_NAME holds the token sent as the Bearer
     * value in every request; logout removes it.
     */
    private SharedPreferences prefs;
    /**
     * Read from a string resource. It serves both as the preferences file name and as the key of
     * the stored token.
     */
    public String PREFS_NAME;
    private DrawerItemCustomAdapter adapter;
    private ArrayList<RTUser> trainers;
    private ArrayList<RTClass> classes;
    private Spinner trainersSpinner;
    private Spinner classesSpinner;
    private EditText seatsEditText;
    private DatePicker classDate;
    private TimePicker timePicker;
    private CheckBox weekCheckBox;
    /**
     * Index in trainers whose ID equals the edited schedule's trainer ID. It stays 0 when adding,
     * so the spinner opens on the first trainer.
     */
    private int selectedTrainer;
    /**
     * Index in classes whose ID equals the edited schedule's class ID, with the same default of 0
     * as selectedTrainer.
     */
    private int selectedClass;
    /**
     * Null means the form adds a new schedule. Otherwise the form edits this entry, and saveClass
     * sends "edit" together with its previous values.
     */
    private RTSchedule sclass;
    /**
     * Latest save task, kept so the button can ignore clicks while a save is still running.
     */
    private Connection saveConn;
    private ScrollView topLayout;
    private LinearLayout mainLayout;
    private RelativeLayout imageLayout;
    /**
     * A positive value adds the settings entry to the drawer. The value is also forwarded to the
     * screens opened from the drawer.
     */
    private int holidays;
    private int memberId;
    private int ads;
    private RTBusiness rtBusiness;
    private RTUser user;
    private Functions functions;
    private int exercises;
    // Null once the server has stored the class; else what the save is to report instead.
    private String saveError;
    /**
     * Time string sent with the last save, kept so readStream can write it into sclass. The time
     * stored there is what the client sent, not a field read from the reply.
     */
    private String time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_class_navigation);

        PREFS_NAME =this.getResources().getString(R.string.prefs);

        functions = new Functions(this);

        DrawerLayout mDrawerLayout = (DrawerLayout)findViewById(R.id.edit_class_layout);

        // Overrides the toggle so the action bar shows the menu title while the drawer is open and
        // the business name once it closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                Objects.requireNonNull(getSupportActionBar()).setTitle(rtBusiness.getName());
                invalidateOptionsMenu();
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.menu));
                invalidateOptionsMenu();
            }
        };

        this.prefs = new ObscuredSharedPreferences(
                this, this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The extras bundle is used without a null check, so this screen expects the caller to
        // supply holidays, ads, exercises, company and user.
        holidays = bundle.getInt("holidays");
        ads = bundle.getInt("ads");
        exercises = bundle.getInt("exercises");
        rtBusiness = bundle.getParcelable("company");

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(rtBusiness.getName());

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // The two branches differ only in the settings entry at position 4, which is present only
        // when holidays is positive.
        if (holidays > 0) {

            menu = new CustomMenuItem[6];
            menu[0] = new CustomMenuItem(R.drawable.ic_schedule, getString(R.string.schedule));
            menu[1] = new CustomMenuItem(R.drawable.ic_profile,getString(R.string.profile));
            menu[2] = new CustomMenuItem(R.drawable.ic_reservations,getString(R.string.myreservations));
            menu[3] = new CustomMenuItem(R.drawable.ic_packet,getString(R.string.menu_packet));
            menu[4] = new CustomMenuItem(R.drawable.ic_settings, getString(R.string.settings));
            menu[5] = new CustomMenuItem(R.drawable.ic_logout,getString(R.string.logout));

        } else {

            menu = new CustomMenuItem[5];
            menu[0] = new CustomMenuItem(R.drawable.ic_schedule, getString(R.string.schedule));
            menu[1] = new CustomMenuItem(R.drawable.ic_profile,getString(R.string.profile));
            menu[2] = new CustomMenuItem(R.drawable.ic_reservations,getString(R.string.myreservations));
            menu[3] = new CustomMenuItem(R.drawable.ic_packet,getString(R.string.menu_packet));
            menu[4] = new CustomMenuItem(R.drawable.ic_logout,getString(R.string.logout));

        }

        ListView mDrawerList = findViewById(R.id.list);
        this.adapter = new DrawerItemCustomAdapter(this, R.layout.menuitem, menu);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        trainers = new ArrayList<>();
        classes = new ArrayList<>();
        selectedTrainer = 0;
        selectedClass = 0;

        // Read directly from the intent; it is absent when a new class is being added.
        sclass = getIntent().getParcelableExtra("class");
        user = bundle.getParcelable("user");
        memberId = user.getId();

        String name = user.getName();
        String lname = user.getLname();
        String image = user.getImage();
        ((TextView)findViewById(R.id.user_name_lname)).setText(name+" "+lname);
        // The photo is fetched only when the user has an image name, from the members images path
        // built from the domain and memberId.
        if(!image.equals(""))
            new Functions.DownloadImageTask((ImageView)findViewById(R.id.user_photo))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.getResources().getString(R.string.domain)+"/images/members/"+memberId+"/"+image);

        trainersSpinner = (Spinner)findViewById(R.id.trainer_spinner);
        classesSpinner = (Spinner)findViewById(R.id.class_spinner);
        seatsEditText = (EditText)findViewById(R.id.class_seats);
        classDate = (DatePicker)findViewById(R.id.class_datePicker);
        timePicker = (TimePicker) findViewById(R.id.class_timePicker);
        weekCheckBox = (CheckBox)findViewById(R.id.class_weekly_checkBox);
        timePicker.setIs24HourView(true);
        Button saveBtn = (Button)findViewById(R.id.class_save_button);

        // Prefills the form from the edited schedule. The date is expected as day/month/year, and
        // the time as hour:minute.
        if(sclass != null) {

            seatsEditText.setText(String.valueOf(sclass.getSeats()));
            String[] sdate = sclass.getDate().split("/");
            // DatePicker months are zero-based, so a stored month of 3 becomes 2 here. saveClass
            // adds the 1 back.
            classDate.updateDate(Integer.valueOf(sdate[2]),Integer.valueOf(sdate[1])-1,Integer.valueOf(sdate[0]));

            String[] time = sclass.getTime().split(":");

            // setHour and setMinute exist only from API 23. Older releases use the deprecated
            // setCurrentHour and setCurrentMinute, which do the same job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                timePicker.setHour(Integer.valueOf(time[0]));

            } else {

                timePicker.setCurrentHour(Integer.valueOf(time[0]));

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                timePicker.setMinute(Integer.valueOf(time[1]));

            } else {

                timePicker.setCurrentMinute(Integer.valueOf(time[1]));

            }

            weekCheckBox.setChecked(sclass.isWeekly());

        }

        // Hides the form until the lists arrive. Only the class list's setOptions branch removes
        // the loading image.
        addLoadingImage();

        // Both AsyncTasks are started with execute(). Type 0 loads trainers and type 1 loads
        // classes; the table name is sent as the table parameter.
        new Connection(0,"TRAINERS").execute();

        new Connection(1,"Class").execute();

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new save starts only if none has run yet or the last one has finished, so
                // repeated taps cannot post overlapping requests.
                if((saveConn == null) || (saveConn.getStatus() == AsyncTask.Status.FINISHED)) {

                    // An empty seats field is rejected here. Other fields come from spinners and
                    // pickers, which always hold a value.
                    if (seatsEditText.getText().toString().equals("")) {

                        makeText(getString(R.string.fill_seats));

                    } else {

                        addLoadingImage();
                        saveConn = new Connection(2,"");
                        saveConn.execute();

                    }

                }

            }
        });

    }

    // Called after onCreate has finished
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mDrawerToggle.syncState();

    }

    // Called when the device configuration changes while the activity is running
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        mDrawerToggle.onConfigurationChanged(config);

    }

    // Lets the drawer toggle handle the home button first
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (mDrawerToggle.onOptionsItemSelected(item)) {

            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void getOptions(String table, int option) throws IOException {

        URL url = new URL(this.getResources().getString(R.string.domain)+"/mobile/getTable.php");
        // Turns off HTTP keep-alive for the whole process, so each request opens a fresh
        // connection.
        System.setProperty("http.keepAlive", "false");

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        try {

            String urlParameters = "table=" + table;

            // Missing token falls back to an empty string, which sends "Bearer " with nothing
            // after it.
            connection.setRequestProperty("Authorization", "Bearer "+prefs.getString(PREFS_NAME, ""));
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            connection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            // The length counts characters. That matches the body bytes because writeStream writes
            // one byte per character.
            connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches (false);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream ());
            writeStream(wr,urlParameters);

            //Get Response
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            readStream(rd , option);

        } catch (Exception e) {

            // Any failure, including a bad reply or a timeout, is reported as a generic error
            // toast posted to the UI thread. The lists then stay as they are, and setOptions still
            // runs.
            runOnUiThread(() -> makeText(getResources().getString(R.string.unknown_error_not)));

        } finally {

            if (connection != null) {

                connection.disconnect();

            }

        }

    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void saveClass(int option) throws IOException {

        if (!functions.isNetworkAvailable()) {

            // Runs on a background thread, so the toast has to be posted to the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    makeText(getResources().getString(R.string.no_internet_access));
                }
            });

            return ;
        }

        URL url = new URL(this.getResources().getString(R.string.domain)+"/mobile/editschedule.php");
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        try {

            String action = "add";
            String extraParameters = "";
            // An edit also sends the schedule ID and its old date, time and trainer, which the
            // server can use to find the entry being changed.
            if(sclass != null){

                action = "edit";
                extraParameters = "&scheduleId="+sclass.getId()+"&prevsdate="+sclass.getDate()+"&prevtime="+sclass.getTime()+"&prevtrainer="+URLEncoder.encode(String.valueOf(sclass.getTrainer()), "UTF-8");

            }

            connection.setRequestProperty("Authorization", "Bearer "+prefs.getString(PREFS_NAME, ""));

            // Both spinner positions index the lists filled by readStream. The lists and the
            // adapters hold the same objects in the same order, so a position maps straight to an
            // entry.
            RTClass rtClass = classes.get(classesSpinner.getSelectedItemPosition());

            RTUser rtUser = trainers.get(trainersSpinner.getSelectedItemPosition());

            // Built as day/month/year without zero padding, for example day 7 of the fourth month
            // gives "7/4/<year>", the same layout onCreate splits.
            String sdate = classDate.getDayOfMonth()+"/"+(classDate.getMonth()+1)+"/"+classDate.getYear();

            // The later set of year, month and day decides the date, and the week settings above
            // do not change it. The weekday is computed in the Europe/Athens time zone.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Athens"));
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(classDate.getYear(), classDate.getMonth(), classDate.getDayOfMonth());
            // Calendar counts Sunday as 1 through Saturday as 7. Subtracting 1 and mapping 0 to 7
            // gives Monday 1 through Sunday 7, so a Sunday (1) becomes 0 and then 7.
            int day = calendar.get(Calendar.DAY_OF_WEEK)-1;
            day = day != 0 ? day : 7;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Zero-padded 24-hour time; for example 9 hours and 5 minutes gives "09:05".
                time = String.format("%02d:%02d", timePicker.getHour(), timePicker.getMinute());

            } else {

                time = String.format("%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());

            }

            // Only seats and the previous trainer are URL-encoded. The date, time and IDs are sent
            // as built, and weekly is sent as "true" or "false".
            String urlParameters = "action="+action +
                    "&classId="+rtClass.getId()+
                    "&sdate="+sdate+
                    "&day="+day+
                    "&time="+time+
                    "&weekly="+weekCheckBox.isChecked()+
                    "&seats="+URLEncoder.encode(seatsEditText.getText().toString(), "UTF-8")+
                    "&trainerId="+rtUser.getId()+
                    extraParameters;

            // Saves use a 4-second timeout, while getOptions waits up to 10 seconds.
            connection.setReadTimeout(4000);
            connection.setConnectTimeout(4000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            connection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches (false);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            writeStream(wr,urlParameters);

            //Get Response
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            readStream(rd,option);

        } catch (Exception e) {

        } finally {

            if (connection != null) {

                connection.disconnect();

            }

        }

    }

    /**
     * Writes the form body and then closes the stream. The body must be complete before
     * getInputStream is called, because that call starts reading the reply.
     */
    private void writeStream(DataOutputStream wr, String urlParameters) throws IOException {

        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();

    }

    /**
     * Joins every line of the reply without separators, parses it as one JSON object and closes
     * the reader. Option 2 handles a save result. Options 0 and 1 append one entry per top-level
     * key of the reply to trainers or classes.
     */
    private void readStream(BufferedReader in, int option) throws IOException{

        StringBuilder response = new StringBuilder();
        String line;

        //Read Server Response
        while((line = in.readLine()) != null) {

            response.append(line);

        }

        try {

            // A reply that is not valid JSON ends up in the outer catch. For a save that leaves
            // saveError at its generic message.
            String text = "" + response;
            JSONObject obj = new JSONObject(text);

            // Only the save reply (type 2) takes this branch. On "success" the stored schedule is
            // copied into sclass, and any other result leaves sclass unchanged and keeps the
            // server's message for setOptions(2).
            if (option > 1){

                if (obj.get("result").equals("success")) {

                    JSONObject job = (JSONObject) obj.get("schedule");
                    // An added class becomes the entry this screen edits, so saving again
                    // changes it instead of adding another.
                    if (sclass == null) {
                        sclass = new RTSchedule(job.getString("NAME"));
                    }
                    sclass.setId(job.getInt("ID"));
                    sclass.setDate(job.getString("SDATE"));
                    sclass.setDuration(job.getString("DURATION"));
                    sclass.setClassId(job.getInt("CLASSID"));
                    sclass.setTrainerId(job.getInt("TRAINERID"));
                    sclass.setTrainer(job.getString("TRAINER"));
                    sclass.setName(job.getString("NAME"));
                    sclass.setDay(job.getInt("DAY"));
                    sclass.setSeats(job.getInt("SEATS"));
                    sclass.setWeekly(job.getBoolean("WEEKLY"));
                    sclass.setTime(time);
                    saveError = null;

                } else {

                    saveError = obj.get("message").toString();

                }

                return;

            } else {

                // Each top-level value is expected to be an object describing one record. Records
                // are added in the order the keys iterate.
                Iterator keys = obj.keys();

                int count = 0;

                while (keys.hasNext()) {

                    // count tracks this key's position and grows for every key, including those
                    // whose record fails to parse.
                    String id = (String) keys.next();

                    JSONObject job;

                    try {

                        job = (JSONObject) obj.get(String.valueOf(id));

                        // The matching record's position is remembered so setOptions can select
                        // it. Without an edited schedule both indexes stay 0.
                        if (option == 0) {

                            if(sclass!=null)
                                if(sclass.getTrainerId() == job.getInt("ID"))
                                    selectedTrainer = count;

                            // Only the listed fields are read. A record missing any of them raises
                            // JSONException and is skipped.
                            trainers.add(new RTUser(job.getInt("PERMISSION_LEVEL"), job.getString("IMG"), job.getInt("CREDITS"), job.getString("LNAME"), job.getString("NAME"), job.getString("EMAIL"), job.getInt("ID")));

                        } else if (option == 1) {

                            if(sclass!=null)
                                if(sclass.getClassId() == job.getInt("ID"))
                                    selectedClass = count;

                            classes.add(new RTClass(job.getInt("ID"), job.getString("NAME"),job.getInt("DURATION")));

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                    count++;

                }

            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

        in.close();

    }

    /**
     * Runs on the UI thread from onPostExecute. It binds the loaded lists to the spinners, or
     * shows the save result for option 2.
     */
    private void setOptions(int option) {

        if(option==0) {

            ArrayAdapter<RTUser> arrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, trainers);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            trainersSpinner.setAdapter(arrayAdapter);
            // Selecting a position in an empty list has no visible effect, so a failed load leaves
            // the spinner blank.
            trainersSpinner.setSelection(selectedTrainer);

        } else if (option == 1) {

            ArrayAdapter<RTClass> arrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, classes);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            classesSpinner.setAdapter(arrayAdapter);
            classesSpinner.setSelection(selectedClass);
            // The loading image is removed only after the class list is bound. If the trainer list
            // arrives later, its spinner is simply filled in behind the visible form.
            removeLoadingImage();

        } else if (option == 2) {

            // The class is reported saved only when the server stored it.
            makeText(saveError == null ? this.getResources().getString(R.string.save_class) : saveError);

            removeLoadingImage();

        }

    }

    /**
     * Opens the reservations screen with the same user, flags and business this screen received.
     */
    private void MyReservations(){

        Intent intent = new Intent(this, ReservationsActivity.class);
        Bundle bundle = new Bundle();

        bundle.putParcelable("user", user);
        bundle.putInt("holidays", holidays);
        bundle.putInt("ads", ads);
        bundle.putInt("exercises",exercises);
        bundle.putParcelable("company",rtBusiness);

        intent.putExtras(bundle);

        startActivity(intent);

    }

    /**
     * Forwards memberId besides the data MyReservations passes.
     */
    private void profile(){

        Intent intent = new Intent(this, MyProfile.class);
        Bundle bundle = new Bundle();

        bundle.putInt("memberId", memberId);
        bundle.putInt("holidays", holidays);
        bundle.putInt("ads", ads);
        bundle.putInt("exercises",exercises);
        bundle.putParcelable("company",rtBusiness);
        bundle.putParcelable("user", user);

        intent.putExtras(bundle);

        startActivity(intent);

    }

    private void packets(){

        Intent intent = new Intent(this, PacketsActivity.class);
        Bundle bundle = new Bundle();

        bundle.putInt("memberId", memberId);
        bundle.putInt("holidays", holidays);
        bundle.putInt("ads", ads);
        bundle.putInt("exercises",exercises);
        bundle.putParcelable("company",rtBusiness);
        bundle.putParcelable("user", user);

        intent.putExtras(bundle);

        startActivity(intent);

    }

    /**
     * Settings receives only the member, the business and the user, without the holidays, ads or
     * exercises values.
     */
    private void settings(){

        Intent intent = new Intent(this, SettingsActivity.class);
        Bundle bundle = new Bundle();

        bundle.putInt("memberId", memberId);
        bundle.putParcelable("company",rtBusiness);
        bundle.putParcelable("user", user);

        intent.putExtras(bundle);

        startActivity(intent);

    }

    private void logout() {

        // Removes the stored bearer token, so the next request cannot authenticate until the user
        // logs in again.
        prefs.edit().remove(PREFS_NAME).apply();
        // finishAffinity closes every activity in this task from API 16. On older releases only
        // this screen is finished, after Login starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            finishAffinity();

        }

        startActivity(new Intent(this, Login.class));

        finish();

    }

    // The click listener for ListView in the navigation drawer
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Opens the chosen screen and marks the entry as selected in the drawer adapter.
            selectItem(position);
            adapter.setSelectedIndex(position);
        }
    }

    /**
     * Matches entries by their displayed name rather than by position, so the same code works for
     * both the five-entry and six-entry menus. The schedule entry matches no branch and does
     * nothing here.
     */
    private void selectItem(int position) {

        // Opens the screen for the chosen menu entry
        if (menu[position].name.equals(this.getResources().getString(R.string.myreservations))) {

            MyReservations();

        } else if (menu[position].name.equals(this.getResources().getString(R.string.profile))) {

            profile();

        }  else if (menu[position].name.equals(this.getResources().getString(R.string.menu_packet))) {

            packets();

        } else if (menu[position].name.equals(this.getResources().getString(R.string.settings))) {

            settings();

        } else if (menu[position].name.equals(this.getResources().getString(R.string.logout))) {

            logout();

        }

    }

    /**
     * Type 0 loads trainers, type 1 loads classes and type 2 saves. The same type picks the
     * readStream branch and the setOptions branch.
     */
    @SuppressLint("StaticFieldLeak")
    private class Connection extends AsyncTask<String, Void, Boolean> {

        int type;
        String table;

        private Connection(int type, String table){

            this.type = type;
            this.table = table;

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                if (type == 2) {

                    // Until the server replies that it stored the class, the save counts as failed.
                    saveError = getResources().getString(R.string.unknown_error_not);
                    // Preset so that a save which is skipped, fails or gets no success reply still
                    // reports an error. readStream clears it only on success.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        saveClass(type);

                } else {

                    getOptions(table,type);

                }

            } catch (IOException e) {

                e.printStackTrace();

            }

            // Always returns true. Failures show up only through the lists, saveError or the error
            // toast.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {

             // Runs on the UI thread after the request ends, whether or not it succeeded.
             setOptions(type);

        }

    }

    /**
     * Replaces the form inside the ScrollView with a centred 100×100 animated GIF read from a raw
     * resource.
     */
    private void addLoadingImage() {
        topLayout = (ScrollView) findViewById(R.id.edit_class_top_layout);
        mainLayout = (LinearLayout) findViewById(R.id.edit_class_main_layout);

        //Just a plain RelativeLayout a shown image will be shown within
        imageLayout = new RelativeLayout(this);
        // Fills the ScrollView so the centring rule places the animation in the middle of the
        // screen.
        imageLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        //The ImageView
        GifImageView imageView = new GifImageView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100,100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams);

        // Add Image to ImageView
        try {
            // If the bytes cannot be read, the error is only printed and the view shows no
            // animation.
            imageView.setBytes(IOUtils.toByteArray(getResources().openRawResource(R.drawable.loading)));
        } catch (IOException e) {
            e.printStackTrace();
        }

        imageView.startAnimation();

        //Add ImageView to layout
        imageLayout.addView(imageView);

        //Replace ScrollView's child with the loading image (also can use removeAllViews)
        topLayout.removeView(mainLayout);
        topLayout.addView(imageLayout);
    }

    /**
     * Reverses addLoadingImage. It assumes the loading layout is currently shown; otherwise the
     * form would be added a second time.
     */
    private void removeLoadingImage(){
        topLayout.removeView(imageLayout);//remove the loading layout
        topLayout.addView(mainLayout);//add back the content layout
    }

    /**
     * Shows a long toast. It must run on the UI thread, which is why the background paths post
     * their calls through runOnUiThread.
     */
    private void makeText(String text){

        Toast.makeText(this, text, Toast.LENGTH_LONG).show();

    }

}
