/*
 * Shows one day of a member's class schedule, fetched from the server, and lets members open a
 * class to reserve it while schedule editors can cancel, delete, edit or add classes. Picking a
 * date, resuming the screen or creating it shows a loading image and starts a Connection task,
 * which posts the day to getclasses.php; the response is kept in classes and turned into
 * RTSchedule rows by addRows on the UI thread. A long press by an editor stores the class in cl
 * and reveals the options menu. Cancel and delete change the list at once, then post to
 * editschedule.php and reload the day if the server does not confirm. A drawer opens the other
 * screens, each given the user and company, most also the holidays, ads and exercises values from
 * the launching intent.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.adapters.ClassAdapter;
import gr.zallatro.rtpulse.adapters.CustomMenuItem;
import gr.zallatro.rtpulse.adapters.DrawerItemCustomAdapter;
import gr.zallatro.rtpulse.entries.RTBusiness;
import gr.zallatro.rtpulse.entries.RTSchedule;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.listeners.ClassListener;
import gr.zallatro.rtpulse.popup.Popup;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also receives date picks from the calendar widget and the accept callback of the
 * delete popup.
 */
@SuppressWarnings("JavadocReference")
public class CalendarClass extends AppCompatActivity implements OnDateSelectedListener, Popup.OnbuttonAcceptListener {

	/**
	 * Name of the preferences file, also used as the key the bearer token is stored under and
	 * removed from on logout.
	 */
	public String PREFS_NAME;
	/**
	 * Taken from the launching intent and passed on to other screens; holidays above zero adds a
	 * settings entry to the drawer.
	 */
	private int holidays;
	/**
	 * Equal to 1 loads a banner ad; any other value hides the ad view.
	 */
	private int ads;
	private int exercises;
	/**
	 * Remaining credits, with -1 meaning unlimited; it is public static, and onResume copies it
	 * into user before redrawing the label.
	 */
	public static int memberCredits;
	private ActionBarDrawerToggle mDrawerToggle;
	private CustomMenuItem[] menu;
	private DrawerItemCustomAdapter adapter;
	private TextView emptyView;
	/**
	 * Adapter position of the row highlighted by the last long press, or -1 when none is.
	 */
	private int previousPosition;
	private RTBusiness rtBusiness;
	/**
	 * Class chosen by the last tap or long press; the menu actions, Reserve and Connection options
	 * 1 and 2 all act on it.
	 */
	private RTSchedule cl;
	private int memberId;
	private Date currentDate;
	private int mMonth;
	private int mYear;
	private int mDay;
	private int mDayOfWeek;
	private Calendar calendar;
	private SharedPreferences prefs;
	private TextView mCredits;
	private String stringCredits;
	private Spannable WordtoSpan;
	private Popup popupWindow;
	private RTUser user;
	/**
	 * Raw JSON body of the last day load, or null when the load failed or returned an empty body.
	 */
	private String classes;
	private String date;
	private LinearLayout classesLayout;
	private RecyclerView classesRecycler;
	private ClassAdapter classAdapter;
	private List<RTSchedule> cls;
	/**
	 * Most recent load task, kept so a new date pick can cancel one still running and onResume can
	 * tell whether one is in progress.
	 */
	private Connection conn;
	// Whether the server replied that it made the last cancel or delete.
	private boolean scheduleEdited;
	private Functions functions;
	private MaterialCalendarView widget;
	private SimpleDateFormat checkDates;
	/**
	 * True only while an editor's long-press selection stands; onCreateOptionsMenu hides every
	 * item otherwise.
	 */
	private boolean menuState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_navigation);

		PREFS_NAME = getResources().getString(R.string.prefs);
		functions = new Functions(this);

		DrawerLayout mDrawerLayout = findViewById(R.id.calendar_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				Objects.requireNonNull(getSupportActionBar()).setTitle(rtBusiness.getName());
				invalidateOptionsMenu(); // creates call to
			} // onPrepareOptionsMenu()

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.menu));
				invalidateOptionsMenu(); // creates call to
			} // onPrepareOptionsMenu()
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		// The token is read through ObscuredSharedPreferences wrapping the private preferences
		// file.
		prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
		Bundle b = getIntent().getExtras();
		holidays = b.getInt("holidays");
		ads = b.getInt("ads");
		exercises = b.getInt("exercises");
		rtBusiness = b.getParcelable("company");
		Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(rtBusiness.getName());
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		previousPosition = -1;

		// The two arrays differ only by the settings entry; selectItem matches entries by name,
		// not position, so the shift of logout from 5 to 4 needs no other change.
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
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		user = b.getParcelable("user");
		memberId = user.getId();
		String fname = user.getName();
		String lname = user.getLname();
		memberCredits = user.getCredtis();
		String img = user.getImage();
		TextView usname = findViewById(R.id.firstname);
		mCredits = findViewById(R.id.credits);
		TextView usnlname = findViewById(R.id.user_name_lname);
		usname.setText(fname);
		usnlname.setText(fname + " " + lname);
		emptyView = findViewById(R.id.emptyday);

		// Example: 2 gives a label ending in "2", and that last character is coloured red; -1
		// shows the unlimited string uncoloured; 5 or more is not coloured.
		String tmp = "" + memberCredits;
		if (memberCredits == -1) {
			tmp = getString(R.string.unlimited);
		}
		stringCredits = getString(R.string.credits_label) + ": " + tmp;
		WordtoSpan = new SpannableString(stringCredits);
		if (memberCredits <= 3 && memberCredits != -1) {
			WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), stringCredits.length() - 1, stringCredits.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mCredits.setText(WordtoSpan);

		cls = new ArrayList<>();
		date = null;
		calendar = Calendar.getInstance();
		currentDate = calendar.getTime();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// Shared "yyyy-MM-dd" format used to strip times and to split the selected date into year,
		// month and day.
		checkDates = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		date = checkDates.format(today);

		widget = findViewById(R.id.calendarView);
		widget.setOnDateChangedListener(this);
		widget.setShowOtherDates(MaterialCalendarView.SHOW_ALL);

		Button weeksMonth = findViewById(R.id.button_weeks);
		Button monthWeeks = findViewById(R.id.button_months);
		// The calendar starts in week mode with today selected; the two buttons switch between
		// week and month display.
		widget.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS).commit();
		widget.setSelectedDate(calendar.getTime());

		weeksMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				widget.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS).commit();
			}
		});

		monthWeeks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				widget.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).commit();
			}
		});

		classesLayout = findViewById(R.id.classeslayout);
		classesRecycler = findViewById(R.id.main_table);
		classesRecycler.setLayoutManager(new LinearLayoutManager(this));
		classAdapter = new ClassAdapter(cls, this);
		classesRecycler.setAdapter(classAdapter);

		classesRecycler.addOnItemTouchListener(
				new ClassListener(this, classesRecycler, new ClassListener.OnItemClickListener() {

					// A tap highlights the row without updating previousPosition and opens Reserve
					// only when a network is available.
					public void onItemClick(View v, final int position) {
						if (!functions.isNetworkAvailable()) {
							Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_LONG)
									 .show();
						} else {
							menuState = false;
							invalidateOptionsMenu();
							cl = classAdapter.getItem(position);
							Objects.requireNonNull(classesRecycler.getLayoutManager()).findViewByPosition(position)
								   .setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
							// The condition reduces to: the class is active, or the user may edit
							// the schedule.
							if (cl.isActive() ||
									(!cl.isActive() && user.isCanEditSchedule())) { // if class is not locked

								sendMessage();
							}
						}
					}


					// Long presses do nothing for members who cannot edit; for editors the
					// highlight moves from the previous row to this one.
					public void onLongItemClick(View view, int position) {
						if (user.isCanEditSchedule()) {
							menuState = true;
							invalidateOptionsMenu();
							cl = classAdapter.getItem(position);
							if (previousPosition != -1) {
								Objects.requireNonNull(classesRecycler.getLayoutManager())
									   .findViewByPosition(previousPosition)
									   .setBackgroundColor(getResources().getColor(android.R.color.white));
							}
							Objects.requireNonNull(classesRecycler.getLayoutManager()).findViewByPosition(position)
								   .setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
							previousPosition = position;
						}
					}
				}));

		if (img != null && !img.equals("")) {
			// The photo URL is the domain, then /images/members/, the member id and the stored
			// file name.
			Functions.DownloadImageTask download = new Functions.DownloadImageTask((ImageView) findViewById(R.id.user_photo));
			download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					getResources().getString(R.string.domain) + "/images/members/" + memberId + "/" + img);
		}

		// The loading image replaces the list until addRows puts the recycler back.
		addLoadingImage();
		conn = new Connection(0);
		conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		try {
			AdView mAdView = findViewById(R.id.adView);
			if (ads == 1) {
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			} else {
				mAdView.setVisibility(View.GONE);
			}
			// Colours the whole credit value red, starting tmp.length() characters from the end;
			// for "…: 12" that span covers "12".
			WordtoSpan
					.setSpan(new ForegroundColorSpan(Color.RED), stringCredits.length() - tmp.length(), stringCredits.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		FloatingActionButton fab = findViewById(R.id.new_class_fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editClass(0);
			}
		});
		// Only editors can add a class through the floating button.
		if (!user.isCanEditSchedule()) {
			fab.hide();
		}
	}


	/**
	 * Redraws the credits label from the shared memberCredits and reloads the day unless a load is
	 * already in progress.
	 */
	public void onResume() {
		super.onResume();
		if (!functions.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_LONG).show(); // show toast
		}
		menuState = false;
		invalidateOptionsMenu();

		user.setCredtis(memberCredits);
		String tmp = "" + memberCredits;
		if (memberCredits == -1) {
			// This label and prefix are fixed strings here, while onCreate takes them from
			// resources.
			tmp = "Απεριόριστα";
		}
		stringCredits = "Credits: " + tmp;
		WordtoSpan = new SpannableString(stringCredits);
		if (memberCredits <= 3 && memberCredits != -1) {
			WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), stringCredits.length() - 1, stringCredits.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mCredits.setText(WordtoSpan);
		// onResume runs right after onCreate, so while the first load is still running no second
		// one is started.
		if (conn == null || conn.getStatus() == AsyncTask.Status.FINISHED) {
			conn = new Connection(0);
			conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			try {
				WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), stringCredits.length() - tmp.length(),
						stringCredits.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}


	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
			adapter.setSelectedIndex(position);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle your other action bar items...
		switch (item.getItemId()) {
			case R.id.cancel_class:
				cancelClass();
				return true;
			case R.id.delete_class:
				// Option 2 asks for delete confirmation; accepting it arrives through
				// onButtonSelected, and editSchedule later reads the popup's first checkbox.
				popupWindow = new Popup();
				popupWindow.setOption(2);
				popupWindow.setMessage(getString(R.string.delete_class_message) + cl.getName());
				popupWindow.show(getSupportFragmentManager(), "popup");
				return true;
			case R.id.edit_class:
				editClass(1);
				return true;
			case R.id.view_reservations:
				viewReservations();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}


	/**
	 * Called again after every invalidateOptionsMenu, so menuState decides on each redraw whether
	 * the class actions show.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.class_menu, menu);
		if (!menuState) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(false);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Rebuilds cls from the JSON in classes and shows either the list or the empty-day view; it
	 * must run on the UI thread, as it touches views.
	 */
	public void addRows() throws JSONException {
		cls.clear();
		previousPosition = -1;
		// addLoadingImage removed the recycler and empty view, so they are added back in this
		// order.
		classesLayout.removeAllViews();
		classesLayout.addView(classesRecycler);
		classesLayout.addView(emptyView);
		menuState = false;
		invalidateOptionsMenu();
		// Formatting and parsing back drops the time of day, leaving midnight of the same date.
		String myDate = checkDates.format(currentDate.getTime());
		try {
			currentDate = checkDates.parse(myDate);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// Moves calendar to the Saturday of the current week: on a Wednesday, day 4, it adds 3
		// days.
		calendar = Calendar.getInstance();
		int NumberOfDay = calendar.get(Calendar.DAY_OF_WEEK);
		calendar.add(Calendar.DATE, 7 - NumberOfDay);

		classesRecycler.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		// An empty body and the text "[]" both count as a day with no classes.
		if (classes != null && classes.length() > 0 && !classes.equals("[]")) {
			JSONObject json = new JSONObject(classes);
			Iterator classList = json.keys();
			while (classList.hasNext()) {
				// Each key's value is one class object; a missing or mistyped field throws
				// JSONException, which ends parsing and is caught in onPostExecute.
				String currentDynamicKey = (String) classList.next();
				JSONObject classObject = (JSONObject) json.get(currentDynamicKey);
				RTSchedule cl = new RTSchedule("");
				cl.setId(classObject.getInt("id"));
				cl.setName(classObject.getString("name"));
				cl.setTrainer(classObject.getString("trainer"));
				cl.setDate(classObject.getString("date"));
				cl.setDay(classObject.getInt("day"));
				cl.setTime(classObject.getString("time"));
				cl.setDuration(classObject.getString("duration"));
				cl.setSeats(classObject.getInt("seats"));
				cl.setUserReserved(classObject.getBoolean("reserved"));
				int totalUserReservations = classObject.getInt("reservations");
				// Example: 10 seats, 12 reservations and a waitlist of 5 give leftSeats -2, then 0
				// free seats and 3 wait seats; the stored waitlist stays 5.
				int leftSeats = cl.getSeats() - totalUserReservations;
				int waitingSeats = classObject.getInt("waitlist");
				cl.setWaitList(waitingSeats);

				if (leftSeats < 0) {
					waitingSeats = waitingSeats - Math.abs(leftSeats);
					leftSeats = 0;
				}
				cl.setReservations(totalUserReservations);
				cl.setFreeSeats(leftSeats);
				cl.setWaitSeats(waitingSeats);

				cl.setSeat(classObject.getInt("seat"));
				cl.setClassId(classObject.getInt("classid"));
				// The server sends an inactive flag, so it is negated here.
				cl.setActive(!classObject.getBoolean("inactive"));
				cl.setTrainerId(classObject.getInt("trainerid"));
				// weekly is set to true when the server sends 1.
				cl.setWeekly(classObject.getInt("weekly") == 1);
				cl.setColor(classObject.getString("color"));
				cl.setDescription(classObject.getString("description"));
				cl.setImg(classObject.getString("image"));
				cl.setHasExercises(classObject.getBoolean("exercises"));
				cls.add(cl);

			}
			// Sorting by time happens only on KitKat and older; newer versions keep the order the
			// JSON keys iterate in. A time that fails to parse compares as equal.
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
				//noinspection SpellCheckingInspection
				final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm");
				Collections.sort(cls, new Comparator<RTSchedule>() {
					@Override
					public int compare(RTSchedule schedule, RTSchedule schedule2) {
						try {
							return dateFormat.parse(schedule.getTime()).compareTo(dateFormat.parse(schedule2.getTime()));
						}


						catch (ParseException e) {
							e.printStackTrace();
						}
						return 0;
					}
				});
			}

			classAdapter.notifyDataSetChanged();

		} else {
			classesRecycler.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the member id, weekday and date of the selected day; Calendar's Sunday, 1, is sent as
	 * day 0 and Saturday, 7, as 6.
	 */
	private void getClasses() throws IOException {

		URL url = new URL(getResources().getString(R.string.domain) + "/mobile/getclasses.php");
		System.setProperty("http.keepAlive", "false");
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		try {

			String POST_PARAMS = "memberId=" + memberId + "&day=" + (mDayOfWeek - 1) + "&date=" + mYear + "-" + (mMonth + 1)
					+ "-" + mDay;

			// The stored bearer token, or an empty string when none is saved.
			String token = prefs.getString(PREFS_NAME, "");
			urlConnection.setRequestProperty("Authorization", "Bearer " + token);
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
			urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
			urlConnection.setRequestProperty("Content-Length",
					Integer.toString(POST_PARAMS.length()));
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			writeStream(wr, POST_PARAMS);

			// Get Response
			BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			// Any failure leaves classes null, which addRows shows as an empty day.
			try {
				readStream(buffer, 0);
			} catch (Exception e) {
				classes = null;
			}

		} catch (Exception e) {
			classes = null;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Option 1 cancels and option 2 deletes a single occurrence of cl, with repeatdel taken from
	 * the popup's first checkbox. The response only tells whether the server made the change.
	 */
	private void editSchedule(int option) throws IOException {
		URL url = new URL(getResources().getString(R.string.domain) + "/mobile/editschedule.php");
		System.setProperty("http.keepAlive", "false");
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		// Reset before the request, so any failure before the reply is parsed counts as not made.
		scheduleEdited = false;
		try {

			String actionName = "cancel";
			boolean repeat = false;
			if (option == 2) {
				actionName = "delete";
				// Only the delete path sets the repeat flag, read from the popup created in
				// onOptionsItemSelected.
				repeat = popupWindow.getChecked()[0];
			}
			String POST_PARAMS =
					"action=" + actionName + "&scheduleId=" + cl.getId() + "&sdate=" + cl.getDate() + "&userId=" + memberId
							+ "&repeatdel=" + repeat;

			String token = prefs.getString(PREFS_NAME, "");
			urlConnection.setRequestProperty("Authorization", "Bearer " + token);
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
			urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
			urlConnection.setRequestProperty("Content-Length",
					Integer.toString(POST_PARAMS.length()));
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			writeStream(wr, POST_PARAMS);

			// Get Response
			BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			try {
				readStream(buffer, 1);
			} catch (Exception e) {
				classes = null;
			}

		} catch (Exception e) {
			classes = null;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * writeBytes sends one byte per character, so the Content-Length taken from the string length
	 * matches what is written; closing ends the body before the response is read.
	 */
	private void writeStream(DataOutputStream out, String POST_PARAMS) throws IOException {
		out.writeBytes(POST_PARAMS);
		out.flush();
		out.close();
	}

	/**
	 * Lines are joined with no separator. Id 0 stores the body in classes, with an empty body
	 * giving null. Id 1 notes whether the reply is a success.
	 */
	private void readStream(BufferedReader in, int id) throws IOException {
		StringBuilder result = new StringBuilder();
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			result.append(inputLine);
		}
		switch (id) {
			case 0:
				classes = null;
				if (!result.toString().equals("")) {
					classes = result.toString();
				}
				in.close();
				break;
			case 1:
				try {
					// Invalid JSON or any result other than "success" leaves scheduleEdited false.
					scheduleEdited = new JSONObject(result.toString()).getString("result").equals("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Opens the reservation screen for the selected class
	 */
	private void sendMessage() {
		Intent intent = new Intent(this, Reserve.class);
		Bundle b = new Bundle();
		b.putInt("memberId", memberId);
		b.putString("classId", cl.getId() + "");
		b.putString("className", cl.getName());
		b.putString("classTrainer", cl.getTrainer());
		b.putString("classDate", cl.getDate());
		b.putString("classDay", cl.getDay() + "");
		b.putString("classTime", cl.getTime());
		b.putString("classDuration", cl.getDuration());
		b.putString("classDescription", cl.getDescription());
		b.putString("classSeats", cl.getSeats() + "");
		b.putString("memberSeat", cl.getSeat() + "");
		b.putString("cl", cl.getClassId() + "");
		b.putString("userReserved", cl.getUserReserved() + "");
		b.putString("classFreeSeats", cl.getFreeSeats() + "");
		b.putString("classWaitSeats", cl.getWaitSeats() + "");
		b.putParcelable("user", user);
		b.putInt("holidays", holidays);
		b.putInt("ads", ads);
		b.putInt("exercises", exercises);
		b.putParcelable("class", cl);
		b.putParcelable("company", rtBusiness);
		intent.putExtras(b);
		startActivity(intent);
	}

	private void MyReservations() {
		Intent intent = new Intent(this, ReservationsActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("user", user);
		b.putInt("holidays", holidays);
		b.putInt("ads", ads);
		b.putInt("exercises", exercises);
		b.putParcelable("company", rtBusiness);
		intent.putExtras(b);
		startActivity(intent);
	}

	private void profile() {

		Intent intent = new Intent(this, MyProfile.class);
		Bundle b = new Bundle();
		b.putInt("memberId", user.getId());
		b.putInt("holidays", holidays);
		b.putInt("ads", ads);
		b.putInt("exercises", exercises);
		b.putParcelable("user", user);
		b.putParcelable("company", rtBusiness);
		intent.putExtras(b);
		startActivity(intent);

	}


	private void packets() {

		Intent intent = new Intent(this, PacketsActivity.class);
		Bundle b = new Bundle();
		b.putInt("memberId", user.getId());
		b.putInt("holidays", holidays);
		b.putInt("ads", ads);
		b.putInt("exercises", exercises);
		b.putParcelable("company", rtBusiness);
		b.putParcelable("user", user);
		intent.putExtras(b);
		startActivity(intent);

	}

	private void settings() {

		Intent intent = new Intent(this, SettingsActivity.class);
		Bundle b = new Bundle();
		b.putInt("memberId", user.getId());
		b.putParcelable("company", rtBusiness);
		b.putParcelable("user", user);
		intent.putExtras(b);
		startActivity(intent);

	}


	private void editClass(int option) {
		// Option 1 edits cl and passes it as "class"; option 0, from the floating button, opens
		// the screen without a class.
		Intent intent = new Intent(this, EditClass.class);
		Bundle b = new Bundle();
		b.putParcelable("user", user);
		b.putInt("holidays", holidays);
		b.putInt("ads", ads);
		b.putInt("exercises", exercises);
		b.putParcelable("company", rtBusiness);
		intent.putExtras(b);
		if (option == 1) {
			intent.putExtra("class", cl);
		}
		startActivity(intent);
	}

	private void viewReservations() {
		Intent intent = new Intent(this, ViewReservations.class);
		Bundle b = new Bundle();
		b.putParcelable("user", user);
		b.putInt("holidays", holidays);
		b.putInt("ads", ads);
		b.putInt("exercises", exercises);
		b.putParcelable("company", rtBusiness);
		intent.putExtras(b);

		intent.putExtra("class", cl);
		startActivity(intent);
	}

	/**
	 * Marks cl inactive with all seats free before the server answers; if the server does not
	 * confirm, the reload brings back the server's state. This uses execute(), not the thread pool
	 * used by loads.
	 */
	private void cancelClass() {
		cl.setActive(false);
		cl.setFreeSeats(cl.getSeats());
		Connection conn = new Connection(1);
		conn.execute();
		classAdapter.notifyDataSetChanged();
		previousPosition = -1;
	}

	/**
	 * Runs once the delete popup is accepted; removes cl from the list at once, then asks the
	 * server, and shows the empty view when the last row goes.
	 */
	private void deleteClass() {
		// cl's row is looked up, as a cancel in between has already cleared previousPosition.
		int position = cls.indexOf(cl);
		cls.remove(cl);
		Connection conn = new Connection(2);
		conn.execute();
		classAdapter.notifyItemRemoved(position);
		previousPosition = -1;
		if (cls.size() == 0) {
			classesRecycler.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void logout() {
		// Removes the stored token; on Jelly Bean and newer finishAffinity closes this task's
		// activities before Login opens.
		prefs.edit().remove(PREFS_NAME).apply();
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			finishAffinity();
		}
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Opens the screen for the selected drawer menu entry
	 */
	private void selectItem(int postion) {
		// The schedule entry matches no branch, so picking it only marks it selected.
		if (menu[postion].name.equals(getResources().getString(R.string.myreservations))) {
			MyReservations();
		} else if (menu[postion].name.equals(getResources().getString(R.string.profile))) {
			profile();
		} else if (menu[postion].name.equals(getResources().getString(R.string.menu_packet))) {
			packets();
		} else if (menu[postion].name.equals(getResources().getString(R.string.settings))) {
			settings();
		} else if (menu[postion].name.equals(getResources().getString(R.string.logout))) {
			logout();
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void addLoadingImage() {
		RelativeLayout relativeLayout = new RelativeLayout(this);

		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(relativeParams);
		GifImageView gif = new GifImageView(this);

		RelativeLayout.LayoutParams gifParams = new RelativeLayout.LayoutParams(100, 100);
		gifParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		gif.setLayoutParams(gifParams);
		try {
			gif.setBytes(IOUtils.toByteArray(getResources().openRawResource(R.drawable.loading)));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		gif.startAnimation();
		relativeLayout.addView(gif);

		relativeLayout.setPadding(30, 30, 30, 30);
		classesLayout.removeAllViews();
		classesLayout.addView(relativeLayout);
	}

	@Override
	public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
		addLoadingImage();
		Date day = date.getDate();
		calendar = Calendar.getInstance();
		calendar.setTime(day);
		mDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		this.date = checkDates.format(day);
		// Splitting "yyyy-MM-dd" yields the numbers; the month is made zero-based to match
		// Calendar.MONTH as stored in onCreate.
		StringTokenizer tokens = new StringTokenizer(this.date, "-");
		mYear = Integer.parseInt(tokens.nextToken());
		mMonth = Integer.parseInt(tokens.nextToken()) - 1;
		mDay = Integer.parseInt(tokens.nextToken());
		if (!functions.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_LONG).show(); // show toast
			return;
		}
		// A cancelled AsyncTask does not run onPostExecute, so an older date's response cannot
		// overwrite this day's rows.
		if (conn != null && conn.getStatus() == AsyncTask.Status.RUNNING) {
			conn.cancel(true);
		}
		conn = new Connection(0);
		conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		widget.invalidateDecorators();
	}

	/**
	 * Option 0 loads the day's classes, 1 cancels cl and 2 deletes it. Option 0 updates the list
	 * afterwards; a cancel or delete the server did not make loads the day again.
	 * doInBackground always returns true, even after an error.
	 */
	private class Connection extends AsyncTask<String, Void, Boolean> {

		/**
		 * 0 loads the day, 1 cancels cl, 2 deletes cl.
		 */
		private int option;

		private Connection(int i) {
			this.option = i;
		}

		protected Boolean doInBackground(String... params) {
			// Exceptions from building the URL or opening the connection, outside editSchedule's
			// and getClasses' own catch blocks, are only printed.
			try {

				if (option == 0) {
					getClasses();
				} else {
					editSchedule(option);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return true;
		}

		protected void onPostExecute(Boolean result) {
			if (option == 0) {

				try {
					addRows();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (!scheduleEdited) {
				// The server did not make the change: the member is told, and the day is loaded
				// again as the server has it.
				Toast.makeText(CalendarClass.this, getString(R.string.unknown_error_not), Toast.LENGTH_LONG).show();
				addLoadingImage();
				conn = new Connection(0);
				conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	@Override
	public void onButtonSelected() {
		deleteClass();
	}
}
