/*
 * Shows one scheduled class to the signed-in member and lets them reserve a place in it or
 * withdraw from it. onCreate reads the business, user and class from the launching Intent's extras
 * and fills the views, the navigation drawer and the seat counters. The reserve button opens a
 * confirmation Popup, whose accept callback starts a ReserveConnection background task. That task
 * posts the request to the server, and readStream stores the returned seat, reservation id and
 * credits in shared fields. On the UI thread, updateReserve then adjusts the free and wait-list
 * counters, flips the button between reserve and withdraw, and redraws credits and seat text.
 */
package gr.zallatro.rtpulse.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import gr.zallatro.rtpulse.entries.RTSchedule;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.popup.Popup;
import gr.zallatro.rtpulse.popup.PopupSelectUser;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Reserve extends AppCompatActivity implements Popup.OnbuttonAcceptListener{

    /**
     * Name of the preferences file, loaded from resources in onCreate. The same string is also
     * used as the key of the stored bearer token that requestReserve sends and logout removes.
     */
    public String PREFS_NAME;
    private int classId;
    /**
     * Reservation id returned by the server on success. It stays 0 until readStream sets it, and
     * requestReserve only sends it when it is non-zero.
     */
    private int resId;
    private int memberId;
    private int holidays;
    private int seats;
    /**
     * The member's position in the class. A value above seats means a wait-list place, shown as
     * seat minus seats. For example, seat 22 with seats 20 shows wait position 2.
     */
    private int seat;
    private int freeSeats;
    private int waitSeats;
    private int cl;
    private int day;
    /**
     * -1 means unlimited. That value is shown as text instead of a number and is never coloured
     * red.
     */
    private int memberCredits; //given from server
    private String date;
    private String clssTime;
    private String stringCredits;
    private String description;
    private String clssName;
    /**
     * Action sent to the server. It is "accept" for a new reservation and "withdrawal" for a
     * cancel, and reserve() recomputes it from userReserved before every request.
     */
    private String option;
    /**
     * Prefix of the confirmation popup text. The class name is appended to it, and it is swapped
     * together with the button label after each successful request.
     */
    private String message;
    /**
     * Error message set by the background request. A null value after a request is what
     * updateReserve takes as success.
     */
    private String error;
    private String trainer;
    private RTBusiness rtBusiness;
    private TextView mCredits;

    private Spannable WordtoSpan;
    private RTSchedule schedule;
    private CustomMenuItem[] menu;
    private int ads;
    private int exercises;
    private RTUser user;
    private Functions functions;
    private DrawerItemCustomAdapter adapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView classDescription;
    private TextView classDuration;
    private TextView memberSeat;
    private TextView classFreeSeats;
    private TextView classWaitSeats;
    private ProgressBar freeSeatspb;
    private ProgressBar waitSeatspb;
    private Button reserveButton;
    private String seatBefore;
    private LinearLayout topLayout;
    private LinearLayout mainLayout;
    private RelativeLayout imageLayout;
    private TextView userReservedText;
    /**
     * Whether the member currently holds a reservation for this class. It decides the option sent
     * and which way updateReserve moves the seat counters.
     */
    private boolean userReserved;
    /**
     * Sent to the server as cancelCredit. No code in this class assigns it any value other than 0.
     */
    private int cancelCredit;
    private SharedPreferences prefs;
    /**
     * The running reservation request, if any. The click handler checks its status so that no
     * second request can start while one is still pending.
     */
    private ReserveConnection resConn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserve_navigation);
        PREFS_NAME = getResources().getString(R.string.prefs);
        functions = new Functions(Reserve.this);
        Bundle bundle = getIntent().getExtras();
        // The "company", "user" and "class" parcelables must all be present. Later lines call
        // methods on them without any null check.
        rtBusiness = bundle.getParcelable("company");

        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(
                R.id.reserve_layout);
        // The toggle swaps the action bar title between the business name and the menu label as
        // the drawer closes or opens. invalidateOptionsMenu makes the action bar options be
        // rebuilt after each change.
        mDrawerLayout.addDrawerListener(
                mDrawerToggle = new ActionBarDrawerToggle(
                        this,                  /* host Activity */
                        mDrawerLayout,         /* DrawerLayout object */
                        R.string.drawer_open,  /* "open drawer" description */
                        R.string.drawer_close  /* "close drawer" description */
                ) {

                    /** Called when a drawer has settled in a completely closed state. */
                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                        Objects.requireNonNull(getSupportActionBar()).setTitle(rtBusiness.getName());
                        invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                    }

                    /** Called when a drawer has settled in a completely open state. */
                    public void onDrawerOpened(View view) {
                        super.onDrawerOpened(view);
                        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.menu));
                        invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                    }
                });

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(rtBusiness.getName());
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        holidays =bundle.getInt("holidays");
        ads = bundle.getInt("ads");
        exercises = bundle.getInt("exercises");
        schedule = bundle.getParcelable("class");



        // The drawer has six entries (including settings) when holidays is positive, and five
        // otherwise. selectItem matches entries by label rather than index, so both layouts work
        // with the same handler.
        if(holidays>0) {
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
            menu[3] = new CustomMenuItem(R.drawable.ic_profile,  getString(R.string.menu_packet));
            menu[4] = new CustomMenuItem(R.drawable.ic_logout, getString(R.string.logout));
        }

        // Set the adapter for the list view
        ListView mDrawerList = (ListView) findViewById(R.id.list);
        adapter = new DrawerItemCustomAdapter(Reserve.this, R.layout.menuitem, menu);
        mDrawerList.setAdapter(adapter);
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Preferences are wrapped in ObscuredSharedPreferences. The bearer token that
        // requestReserve reads and logout removes is therefore accessed through this wrapper.
        prefs = new ObscuredSharedPreferences(this, this.
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        TextView firstName = (TextView) this.findViewById(R.id.firstname);
        mCredits = (TextView) findViewById(R.id.credits);
        TextView className = (TextView) this.findViewById(R.id.className);
        TextView classTrainer = (TextView) this.findViewById(R.id.trainer);
        TextView classDate = (TextView) this.findViewById(R.id.classDate);
        classDuration = (TextView) this.findViewById(R.id.duration);
        memberSeat = (TextView) this.findViewById(R.id.seat);
        classFreeSeats = (TextView) this.findViewById(R.id.freeSeatsNo);
        classWaitSeats = (TextView) this.findViewById(R.id.waitListNo);
        classDescription = (TextView) this.findViewById(R.id.description);
        freeSeatspb = (ProgressBar) findViewById(R.id.progressBar1);
        waitSeatspb = (ProgressBar) findViewById(R.id.progressBar2);
        userReservedText = (TextView) findViewById(R.id.hasReservedLabel);
        View rclasscolor = this.findViewById(R.id.rclasscolor);
        ImageView rclassimage = (ImageView) this.findViewById(R.id.rclassimage);

        //User
        user = bundle.getParcelable("user");
        String photoUrl = user.getImage();
        String personFirst = user.getName();
        memberCredits = user.getCredtis();
        firstName.setText(personFirst);

        //Class Image
        new Functions.DownloadImageTask(rclassimage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                schedule.getImg());

        //Credits
        String credits = ""+memberCredits;
        // Unlimited credits (-1) are shown as a fixed literal word instead of the number.
        if(memberCredits==-1) {
            credits = "Απεριόριστα";
        }
        stringCredits  = "Credits: " + credits;
        WordtoSpan = new SpannableString(stringCredits);
        // With 3 or fewer credits, only the last character is coloured red. For example, 2 credits
        // gives "Credits: 2" with the "2" in red. Otherwise, the whole number is coloured black,
        // e.g. the span covers "12" at the end of "Credits: 12".
        if(memberCredits <=3 && memberCredits!=-1) {
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), stringCredits.length()-1,
                    stringCredits.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            WordtoSpan.setSpan( new ForegroundColorSpan(Color.BLACK),
                    stringCredits.length()-credits.length(), stringCredits.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mCredits.setText(WordtoSpan);

        //Class values
        memberId = user.getId();
        // The schedule colour is stored without a leading '#'. Color.parseColor throws
        // IllegalArgumentException if the combined string is not a valid colour.
        rclasscolor.setBackgroundColor
                (Color.parseColor("#" + schedule.getColor()));
        // The class id, day and cl extras arrive as strings. A missing value throws from
        // requireNonNull, and a non-numeric one throws NumberFormatException.
        classId = Integer.valueOf(Objects.requireNonNull(bundle.getString("classId")));
        String personLast = user.getLname();
        option = "accept";

        // Boolean.valueOf gives true only for the string "true" (ignoring case). A missing or
        // other value leaves the member treated as not reserved.
        userReserved = Boolean.valueOf(bundle.getString("userReserved"));
        String button = getString(R.string.reserve_button);
        message = this.getString(R.string.reserve_confirm);
        // A member who already holds a place starts in withdraw mode. The button label, the option
        // and the popup message all switch together, and the reserved label is shown.
        if(userReserved) {
            button = getString(R.string.cancel_reserve_text);
            option = "withdrawal";
            message = this.getString(R.string.reserve_withdraw);
            userReservedText.setVisibility(View.VISIBLE);
            userReservedText.requestLayout();
        }

        description = bundle.getString("classDescription");
        className.setText(bundle.getString("className"));
        clssName = bundle.getString("className");
        // The trainer line is hidden when the schedule has an empty trainer. When shown, its text
        // comes from the classTrainer extra rather than from the schedule.
        if(!schedule.getTrainer().equals("")) {
            classTrainer.setText(getResources().getString(R.string.trainer) + ": "
                    + bundle.getString("classTrainer"));
        } else {
            classTrainer.setVisibility(View.GONE);
        }
        trainer = bundle.getString("classTrainer");
        clssTime = bundle.getString("classTime");
        date = bundle.getString("classDate");
        classDate.setText(date + "\n" + clssTime);
        classDescription.setText(description);
        classDuration.setText(getResources().getString(R.string.duration) + " " +
                bundle.getString("classDuration"));
        day = Integer.valueOf(Objects.requireNonNull(bundle.getString("classDay")));
        seats = schedule.getSeats();
        seat = schedule.getSeat();
        freeSeats = schedule.getFreeSeats();
        waitSeats = schedule.getWaitSeats();
        cl = Integer.valueOf(Objects.requireNonNull(bundle.getString("cl")));
        seatBefore = getResources().getString(R.string.seat) + " " + seat;

        // A seat number above the class capacity is a wait-list place, so the text shows the queue
        // position instead of a seat number.
        if(seat > seats) {
            seatBefore = getResources().getString(R.string.waitSeats) + ": " + (seat-seats);
        }

        cancelCredit = 0;

        memberSeat.setText(seatBefore);

        classFreeSeats.setText("" + freeSeats);
        classWaitSeats.setText("" + schedule.getWaitSeats());

        reserveButton = (Button) findViewById(R.id.reserveButton);
        Button returnButton = (Button) findViewById(R.id.returnButton);
        ImageButton changeuser = (ImageButton) findViewById(R.id.changeuser);

        reserveButton.setText(button);

        reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A new confirmation popup opens only when no request has been started yet or the
                // last one has finished. This keeps a second tap from sending an overlapping
                // request.
                if(resConn == null || resConn.getStatus() == AsyncTask.Status.FINISHED) {
                    Popup popup = new Popup();
                    popup.setMessage(message + clssName);
                    popup.show(getSupportFragmentManager(), "popup");
                }
            }
        });

        // The member photo is fetched from the domain's members image folder, under the member id.
        // The fetch is skipped when the user has no image name.
        if (!photoUrl.equals("")) {
            new Functions.DownloadImageTask((ImageView) findViewById(R.id.user_photo))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    getResources().getString(R.string.domain) + "/images/members/" +
                            memberId + "/" + photoUrl);
        }
        //Hide the reserve button for users who cannot reserve
        if(!user.isCanReserve()) {
            reserveButton.setVisibility(View.GONE);
        }

        TextView myName = (TextView) findViewById(R.id.user_name_lname);
        myName.setText(personFirst + " " + personLast);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                previous();
            }
        });

        Button exercisesButton = (Button) findViewById(R.id.exercisesButton);
        if(!schedule.hasExercises()) {
            exercisesButton.setVisibility(View.GONE);
        } else {
            exercisesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ClassExercises();
                }
            });
        }
        // A class with no wait list hides its wait counter, its progress bar and its label.
        if(schedule.getWaitList()==0) {
            classWaitSeats.setVisibility(View.GONE);
            waitSeatspb.setVisibility(View.GONE);
            findViewById(R.id.waitList).setVisibility(View.GONE);
        }

        //Only permission levels 1 and 3 may switch user
        if(user.getPermissionLevel()!=3 && user.getPermissionLevel()!=1) {
            changeuser.setVisibility(View.GONE);
        }
        changeuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PopupSelectUser user = new PopupSelectUser();
                user.setSchedule(schedule);
                user.show(getSupportFragmentManager(), "dialog");
            }
        });

        // These run after every seat field is set from the schedule. setProgressBars divides by
        // seats, and checkSeats reads the button label set just above.
        setProgressBars();
        checkSeats();

        AdView mAdView = (AdView) findViewById(R.id.adViewReserve);
        // Banner ads load only when the ads extra equals 1. Any other value hides the ad view.
        if(ads==1) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState runs here so that the drawer indicator matches the drawer's restored open or
        // closed state.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so that the drawer toggle can update its indicator after a configuration
        // change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called through onButtonSelected once the popup is accepted. Without a network, it only shows
     * a toast and sends nothing. Otherwise, it hides the content behind the loading animation
     * before starting the task, and updateReserve later restores the content.
     */
    private void reserve() {
        if(userReserved) {
            option = "withdrawal";
        } else {
            option = "accept";
        }
        if (!functions.isNetworkAvailable()) {
            Toast.makeText(this, getResources().getString(R.string.no_internet_access),
                    Toast.LENGTH_LONG).show();
        } else {
            addLoadingImage();
            resConn = new ReserveConnection();
            resConn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on the UI thread after the request. It always removes the loading view first, so the
     * content returns whether the request succeeded or failed. On error, it only shows the message
     * and leaves every counter and label untouched.
     */
    private void updateReserve() {
        removeLoadingImage();

        if(error != null) {
            Toast.makeText(Reserve.this, error,
                    Toast.LENGTH_LONG).show();
        } else {
            // A withdrawal frees a place. Leaving a wait-list place (seat above seats) keeps free
            // seats at 0 and raises the wait count by one. Leaving a real seat raises free seats
            // by one.
            if(userReserved) {
                if(seat>seats) {
                    freeSeats = 0;
                    waitSeats = waitSeats+1;
                } else {
                    freeSeats = freeSeats + 1;
                }
                userReserved = false;
                userReservedText.setVisibility(View.GONE);
            } else {
                // A new reservation uses up a place. A wait-list place lowers the wait count by
                // one and pins free seats at 0. A real seat lowers free seats by one and resets
                // the wait count to the schedule's value.
                if(seat>seats) {
                    waitSeats = waitSeats-1;
                    freeSeats = 0;
                } else {
                    freeSeats = freeSeats - 1;
                    if(waitSeats!=schedule.getWaitSeats()) {
                        waitSeats = schedule.getWaitSeats();
                    }
                }
                userReserved = true;
                userReservedText.setVisibility(View.VISIBLE);
            }

            setProgressBars();
            classFreeSeats.setText("" + freeSeats);
            classWaitSeats.setText("" + waitSeats);

            // The button label and popup message flip only when the server returned a positive
            // seat. For example, with seat 0 the button keeps its previous label.
            if (seat > 0) {
                // Which way the label flips is decided by comparing the current label with the
                // reserve string, not by userReserved.
                if (getString(R.string.reserve_button).equals(reserveButton.getText().toString())) {
                    reserveButton.setText(getResources().getString(R.string.cancel_reserve_text));
                    message = getString(R.string.reserve_withdraw);
                } else {
                    reserveButton.setText(getResources().getString(R.string.reserve_button));
                    message = getString(R.string.reserve_confirm);
                }
            }

            checkSeats();
            seatBefore = getResources().getString(R.string.seat) + " " + seat;

            if(seat > seats) {
                seatBefore = getResources().getString(R.string.waitSeats)
                        + ": " + (seat - seats);
            }

            // The credit text is rebuilt the same way as in onCreate, using the balance that
            // readStream took from the server. Here the labels come from string resources.
            String credits = ""+memberCredits;
            if(memberCredits==-1) {
                credits = this.getString(R.string.unlimited);
            }
            stringCredits  = getResources().getString(R.string.credits_label) + credits;
            WordtoSpan = new SpannableString(stringCredits);
            if(memberCredits <=3 && memberCredits!=-1) {
                WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED),
                        stringCredits.length()-1,
                        stringCredits.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                WordtoSpan.setSpan(
                        new ForegroundColorSpan(Color.BLACK),
                        stringCredits.length()-credits.length(), stringCredits.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mCredits.setText(WordtoSpan);

            memberSeat.setText(seatBefore);
        }

    }

    /**
     * Runs on the background thread, and writes resId, seat, memberCredits and error for
     * updateReserve to read. Failures inside the request block are caught and turned into a
     * generic error message, so they do not propagate.
     */
    private void requestReserve() throws IOException {
        // Reset first, as updateReserve treats a null error as success.
        error = null;

        //Current date and time in Athens
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Athens"));
        // Gives the current Athens date as day/month/year, with day and month zero-padded.
        // Calendar.MONTH starts at 0, hence the +1. For example, day 5 of the third month formats
        // as "05/03/" followed by the year.
        String currentDate = String.format("%02d/%02d/%d",
                cal.get(Calendar.DATE),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.YEAR));
        String currentTime = String.format("%02d:%02d",
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));

        String url = getResources().getString(R.string.domain)
                + "/mobile/getreserve.php";

        URL obj = new URL(url);
        // This sets a JVM-wide system property, so it affects later HTTP connections in the whole
        // process, not only this one.
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();

        try {
            // The body is form-encoded by hand. Only the class name and trainer go through
            // URLEncoder. classDay is sent one higher than the stored day, and classDuration has
            // its display prefix stripped.
            String urlParameters = "memberId=" + memberId + "&classId=" + classId
                    + "&className=" + URLEncoder.encode(clssName, "UTF-8")
                    + "&classTrainer=" + URLEncoder.encode(trainer, "UTF-8") + "&classDate=" + date
                    + "&currentDate=" +currentDate + "&currentTime=" + currentTime
                    + "&classDay=" + (day+1) + "&classTime=" +clssTime
                    + "&classDuration=" + classDuration.getText().toString().replace("Διάρκεια: " , "")
                    + "&option=" + option + "&seats=" + seats + "&seat=" + seat +
                    "&cancelCredit=" + cancelCredit + "&cl=" + cl;

            // The reservation id is sent only when one is known and the member does not currently
            // hold a reservation.
            if(resId!=0 && !userReserved) {
                urlParameters = urlParameters + "&resId=" + resId;
            }

            // The token is read through the obscured preferences under the PREFS_NAME key. If it
            // is absent, the header is "Bearer " followed by an empty string.
            String key = prefs.getString(PREFS_NAME, "");
            conn.setRequestProperty ("Authorization", "Bearer " + key);

            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            conn.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            // Content-Length is the character count of the body. It matches the byte count only
            // when every character is single-byte.
            conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
            // Redirects are not followed, so any redirect response is read as the body. That body
            // then fails JSON parsing and becomes the generic error.
            conn.setInstanceFollowRedirects(false);

            conn.setUseCaches(false);
            //Send request
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            writeStream(wr, urlParameters);
            // getInputStream is called only after the body is written and the output stream
            // closed. This is what makes the POST actually go out.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // Parsing errors get their own catch, so a malformed reply becomes the generic error.
            // An IOException from the connection is handled by the outer catch instead.
            try {
                readStream(rd);
            } catch (Exception e) {
                error = getString(R.string.unknown_error_not);
            }

        } catch (Exception e) {
            error = getString(R.string.unknown_error_not);
        } finally {
            // The connection is released on every path, including after an error.
            conn.disconnect();
        }
    }

    /**
     * Writes the body, then flushes and closes the stream. Closing it completes the request body
     * before the response is read.
     */
    private void writeStream(DataOutputStream out, String request) throws IOException {
        out.writeBytes(request);
        out.flush();
        out.close();
    }

    /**
     * Joins all response lines into one JSON object. If "result" is "success", it copies the
     * reservation's id, seat and credits into the fields and onto the user. Otherwise, it stores
     * the server's "message" as the error. A missing key throws JSONException, which
     * requestReserve turns into the generic error.
     */
    private void readStream(BufferedReader in) throws IOException, JSONException {
        String decodedString;
        StringBuilder response = new StringBuilder();

        while ((decodedString = in.readLine()) != null) {
            response.append(decodedString);
        }

        JSONObject json = new JSONObject(response.toString());

        if(json.get("result").equals("success")) {
            JSONObject reservation = (JSONObject) json.get("reservation");
            resId = reservation.getInt("id");
            seat = reservation.getInt("seat");
            memberCredits = reservation.getInt("credits");
            user.setCredtis(memberCredits);
        } else {
            error = json.get("message").toString();
        }
        in.close();
    }

    private void setProgressBars() {
        //set progress bars
        if (freeSeats > seats) {
            // Free seats are capped at capacity before the percentage is taken.
            freeSeats = seats;
        }
        // Occupied share of the seats, rounded down by integer division, and seats must be
        // non-zero. For example, 20 seats with 5 free gives (15*100)/20 = 75.
        int pbFree = (((seats - freeSeats) * 100) / (seats));

        // Avoid dividing by zero when the class has no wait list
        int waitList = schedule.getWaitList() != 0 ? schedule.getWaitList() : 1;

        // Filled share of the wait list. For example, a wait list of 5 with 2 wait seats gives
        // (3*100)/5 = 60. With no wait list, the numerator is (0 - waitSeats) * 100 over a divisor
        // of 1, and that bar is hidden anyway.
        int pbWait = (((schedule.getWaitList() - (waitSeats)) * 100) / waitList);

        freeSeatspb.setProgress(pbFree);
        waitSeatspb.setProgress(pbWait);
    }

    private void checkSeats() {
        // The class counts as full when reservations equal seats plus wait-list places.
        if (schedule.getReservations() == schedule.getWaitList() + schedule.getSeats()) {
            // The button is disabled only while its label equals this literal text, so a member in
            // withdraw mode can still cancel from a full class. The label is replaced by a "no
            // more seats" notice.
            if ("Κράτηση".equals(reserveButton.getText().toString())) {
                reserveButton.setEnabled(false);
                userReservedText.setVisibility(View.VISIBLE);
                userReservedText.setText(R.string.no_more_seats);
                classDescription.setText(description);
                userReservedText.requestLayout();
            }
        } else {
            // Any class that is not full re-enables the button, which undoes an earlier disable.
            if(!reserveButton.isEnabled()) {
                reserveButton.setEnabled(true);
            }
        }
    }

    /**
     * Opens the reservations list, passing on the same user, flags and business that this screen
     * received.
     */
    public void MyReservations() {
        Intent myIntent = new Intent(this, ReservationsActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("user", user);
        b.putInt("holidays", holidays);
        b.putInt("ads", ads);
        b.putInt("exercises", exercises);
        b.putParcelable("company", rtBusiness);
        myIntent.putExtras(b);
        startActivity(myIntent);
    }

    /**
     * Opens the profile screen with the member id, the flags, the business and the user.
     */
    private void profile() {
        Intent myIntent = new Intent(this, MyProfile.class);
        Bundle b = new Bundle();
        b.putInt("memberId", memberId);
        b.putInt("holidays", holidays);
        b.putInt("ads", ads);
        b.putInt("exercises", exercises);
        b.putParcelable("company", rtBusiness);
        b.putParcelable("user", user);
        myIntent.putExtras(b);
        startActivity(myIntent);
    }

    /**
     * Opens the packets screen with the same extras that profile sends.
     */
    private void packets() {
        Intent myIntent = new Intent(this, PacketsActivity.class);
        Bundle b = new Bundle();
        b.putInt("memberId", memberId);
        b.putInt("holidays", holidays);
        b.putInt("ads", ads);
        b.putInt("exercises", exercises);
        b.putParcelable("company", rtBusiness);
        b.putParcelable("user", user);
        myIntent.putExtras(b);
        startActivity(myIntent);
    }

    /**
     * Opens settings with only the member id, the business and the user, without the holidays, ads
     * and exercises flags.
     */
    private void settings() {
        Intent myIntent = new Intent(this, SettingsActivity.class);
        Bundle b = new Bundle();
        b.putInt("memberId", memberId);
        b.putParcelable("company", rtBusiness);
        b.putParcelable("user", user);
        myIntent.putExtras(b);
        startActivity(myIntent);
    }

    /**
     * Removes the stored token first. On API 16 and later it also finishes every activity in this
     * task, and then it opens the login screen.
     */
    private void logout() {
        prefs.edit().remove(PREFS_NAME).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }
        Intent myIntent = new Intent(this, Login.class);
        startActivity(myIntent);
        finish();
    }

    private void previous() {
        // Copies the possibly updated credit balance into the static field on CalendarClass before
        // closing this screen.
        CalendarClass.memberCredits = memberCredits;
        super.finish();
    }

    public void ClassExercises() {
        Intent exercisesIntent = new Intent(this, ExercisesActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("user", user);
        b.putInt("holidays", holidays);
        b.putInt("ads", ads);
        b.putInt("exercises", exercises);
        // The schedule goes in as a separate "class" extra, and the bundle with the user, flags
        // and business is merged on top of it.
        exercisesIntent.putExtra("class", schedule);
        b.putParcelable("company", rtBusiness);
        exercisesIntent.putExtras(b);
        startActivity(exercisesIntent);
    }

    /**
     * Accept callback from the confirmation Popup, and the only caller of reserve().
     */
    @Override
    public void onButtonSelected() {
        this.reserve();
    }

    /**
     * Chooses the action by the tapped item's label, not its index, because the menu has five or
     * six entries depending on holidays. A label that matches none of these does nothing.
     */
    private void selectItem(int position) {
        if(menu[position].name.equals(getResources().getString(R.string.schedule))) {
            this.previous();
        } else if(menu[position].name.equals(getResources().getString(R.string.myreservations))) {
            this.MyReservations();
        } else if(menu[position].name.equals(getResources().getString(R.string.profile))) {
            this.profile();
        } else if(menu[position].name.equals(getResources().getString(R.string.menu_packet))) {
            this.packets();
        } else if(menu[position].name.equals(getResources().getString(R.string.settings))) {
            this.settings();
        } else if(menu[position].name.equals(getResources().getString(R.string.logout))) {
            logout();
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Open the selected screen and highlight the item
            selectItem(position);
            // Marks the tapped row as selected in the adapter after its screen has been opened.
            adapter.setSelectedIndex(position);
        }
    }

    /**
     * Runs requestReserve on a pool thread and then updateReserve on the UI thread. The Boolean
     * result is always true and onPostExecute ignores it.
     */
    private class ReserveConnection extends AsyncTask<String, Void, Boolean> {
        protected Boolean doInBackground(final String... args) {
            try {
                // Only an IOException thrown before requestReserve's own try block reaches this
                // catch, for example from building the URL or opening the connection.
                requestReserve();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Always called once the background work ends, whether or not an error was recorded.
         */
        protected void onPostExecute(final Boolean success) {
            updateReserve();
        }

    }

    /**
     * Replaces the main content with a full-size white layer that holds a centred 100x100 animated
     * GIF. It keeps references to both layouts so that removeLoadingImage can swap them back.
     */
    private void addLoadingImage() {
        topLayout = (LinearLayout) findViewById(R.id.reserve_top_layout);
        mainLayout = (LinearLayout) findViewById(R.id.reserve_main_layout);

        imageLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageLayout.setLayoutParams(layoutParams);
        imageLayout.setBackgroundColor(Color.WHITE);

        final GifImageView gifView = new GifImageView(this);

        // Centered loading animation in place of the main layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        gifView.setLayoutParams(params);

        // The GIF bytes are read from a raw resource. If reading fails, the stack trace is printed
        // and the animation still starts.
        try (InputStream loading = getResources().openRawResource(R.drawable.loading)) {
            gifView.setBytes(IOUtils.toByteArray(loading));
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifView.startAnimation();

        imageLayout.addView(gifView);
        // The main layout is detached rather than hidden, so removeLoadingImage must add the same
        // instance back.
        topLayout.removeView(mainLayout);
        topLayout.addView(imageLayout);
    }

    /**
     * Must follow a matching addLoadingImage, because it uses the layouts that call stored. It
     * restores the main content by appending it back to the top layout.
     */
    private void removeLoadingImage() {
        topLayout.removeView(imageLayout);
        topLayout.addView(mainLayout);
    }

}
