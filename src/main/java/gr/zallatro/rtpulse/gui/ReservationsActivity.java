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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.adapters.CustomMenuItem;
import gr.zallatro.rtpulse.adapters.DrawerItemCustomAdapter;
import gr.zallatro.rtpulse.entries.RTBusiness;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

import java.util.Objects;

/**
 * Activity class that displays schedule's info for each member. Holds the Fragments for the reservations tab displayed on this menu.
 */

public class ReservationsActivity extends AppCompatActivity {

	/** Code for getting/storing SharedPreferences values **/
	public String PREFS_NAME;
	private SharedPreferences prefs;

	// RTUser Stuff
	private int memberId, memberCredits, permissionLevel;
	private String memberName, memberLName, mImage;
	private RTUser user;

	// Drawer Stuff
	private ActionBarDrawerToggle mDrawerToggle;
	private CustomMenuItem[] menu;
	// Adapter
	private DrawerItemCustomAdapter adapter;

	// Store the holiday limit for a user according to the permission Level of the user and access to Ads Activity and Exercises Activity
	private int holidays, ads, exercises;

	// Store the RTBusiness Info
	private RTBusiness rtBusiness;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.myreservations_navigation);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Create the adapter that will return a fragment for one of the two sections
		// of the activity.
		SectionsPagerAdapter pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		TabLayout tabLayout = findViewById(R.id.myreservations_tablayout);
		tabLayout.addTab(tabLayout.newTab().setText(pagerAdapter.getPageTitle(0)));
		tabLayout.addTab(tabLayout.newTab().setText(pagerAdapter.getPageTitle(1)));

		// Set up the ViewPager with the sections adapter.
		ViewPager mViewPager = findViewById(R.id.myreservations_container);
		mViewPager.setAdapter(pagerAdapter);

		tabLayout.setupWithViewPager(mViewPager);
		
		// Set the SharedPreferences stuff
		PREFS_NAME = getResources().getString(R.string.prefs);

		// Set the layouts and listeners for the Drawer
		DrawerLayout mDrawerLayout = findViewById(R.id.myreservations_layout);
		mDrawerToggle = new ActionBarDrawerToggle(ReservationsActivity.this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				Objects.requireNonNull(getSupportActionBar()).setTitle(rtBusiness.getName());
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.menu));
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu();
			}
		};

		// Get the values from the Intent
		Bundle extras_main = getIntent().getExtras();
		holidays = extras_main.getInt("holidays");
		ads = extras_main.getInt("ads");
		exercises = extras_main.getInt("exercises");
		rtBusiness = extras_main.getParcelable("company");

		mDrawerLayout.addDrawerListener(mDrawerToggle);
		Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show or hide the default home button
		getSupportActionBar().setHomeButtonEnabled(true); // enable or disable the default home button
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
		getSupportActionBar().setTitle(rtBusiness.getName());
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		// Decide what exactly is given to the Drawer of the menu button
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

		// Populate the ListView
		ListView mDrawerList = findViewById(R.id.list);
		adapter = new DrawerItemCustomAdapter(this, R.layout.menuitem, menu);
		adapter.setSelectedIndex(2); // The index "2" is for the "MyReservations" so it makes the appropriate menu box selected
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Get the SharedPreferences manager
		prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));

		// Pass the arguments among the Fragments
		user = extras_main.getParcelable("user");
		memberId = user.getId();
		memberName = user.getName();
		memberLName = user.getLname();
		memberCredits = user.getCredtis();
		permissionLevel = user.getPermissionLevel();
		mImage = user.getImage();

		// Set the photo
		if (!(mImage.equals(""))) {
			ImageView userPhoto = findViewById(R.id.user_photo);
			new Functions.DownloadImageTask(userPhoto).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.domain) + "/images/members/" + memberId + "/" + mImage);
		}

		// Pass the name of the user onto the main view
		TextView tv = findViewById(R.id.user_name_lname);
		tv.setText(memberName + " " + memberLName);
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
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/** Function for displaying the curent schedule **/
	public void calendarView() {
		Intent myReservations = new Intent(this, CalendarClass.class);
		Bundle extras = new Bundle();
		extras.putParcelable("user", user);
		extras.putInt("holidays", holidays);
		extras.putInt("ads", ads);
		extras.putInt("exercises", exercises);
		extras.putParcelable("company", rtBusiness);
		myReservations.putExtras(extras);
		startActivity(myReservations);
	}

	/** Function for displaying the profile of the member **/
	private void profile() {
		Intent myReservations = new Intent(this, MyProfile.class);
		Bundle extras = new Bundle();
		extras.putInt("memberId", memberId);
		extras.putInt("holidays", holidays);
		extras.putInt("ads", ads);
		extras.putInt("exercises", exercises);
		extras.putParcelable("company", rtBusiness);
		extras.putParcelable("user", user);
		myReservations.putExtras(extras);
		startActivity(myReservations);
	}

	private void packets() {
		Intent myReservations = new Intent(this, PacketsActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("memberId", memberId);
		extras.putInt("holidays", holidays);
		extras.putInt("ads", ads);
		extras.putInt("exercises", exercises);
		extras.putParcelable("company", rtBusiness);
		extras.putParcelable("user", user);
		myReservations.putExtras(extras);
		startActivity(myReservations);
	}

	private void settings() {
		Intent myReservations = new Intent(this, SettingsActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("memberId", memberId);
		extras.putParcelable("company", rtBusiness);
		extras.putParcelable("user", user);
		myReservations.putExtras(extras);
		startActivity(myReservations);
	}

	/** Function for displaying the Login activity in case of log out of the system **/
	private void logout() {
		// FORCE LOGIN_ACTIVITY TO SHOW
		prefs.edit().remove(PREFS_NAME).apply();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			finishAffinity();
		}

		Intent myReservations = new Intent(this, Login.class);
		startActivity(myReservations);
		finish();
	}

	/** Function for changing the view when an item from side Drawer is selected **/
	private void selectItem(int position) {
		if (menu[position].name.equals(getResources().getString(R.string.schedule))) {
			calendarView();
		} else if (menu[position].name.equals(getResources().getString(R.string.profile))) {
			profile();
		} else if (menu[position].name.equals(getResources().getString(R.string.menu_packet))) {
			packets();
		} else if (menu[position].name.equals(getResources().getString(R.string.settings))) {
			settings();
		} else if (menu[position].name.equals(getResources().getString(R.string.logout))) {
			logout();
		}
	}

	/**
	 * Listener for the items in the side Drawer.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
			adapter.setSelectedIndex(position);
		}
	}

	/** This class is used to create the tabs and their fragments **/
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		SectionsPagerAdapter(FragmentManager fm) {
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.myreservations);
				case 1:
					return getString(R.string.past_reservations);
				default:
					return null;
			}
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				default:// Tab One
					Bundle bundle = new Bundle();
					bundle.putInt("memberId", memberId);
					bundle.putString("memberName", memberName);
					bundle.putString("memberLName", memberLName);
					bundle.putString("memberCredits", memberCredits + "");
					bundle.putString("permissionLevel", permissionLevel + "");
					bundle.putString("memberImage", mImage);
					bundle.putInt("holidays", holidays);
					bundle.putInt("ads", ads);
					bundle.putParcelable("company", rtBusiness);

					MyReservations mrFrag = new MyReservations();
					mrFrag.setArguments(bundle);
					return mrFrag;

				case 1:// Tab Two for past reservations
					bundle = new Bundle();
					bundle.putInt("memberId", memberId);
					bundle.putString("memberName", memberName);
					bundle.putString("memberLName", memberLName);
					bundle.putString("memberCredits", memberCredits + "");
					bundle.putString("permissionLevel", permissionLevel + "");
					bundle.putString("memberImage", mImage);
					bundle.putInt("holidays", holidays);
					bundle.putInt("ads", ads);
					bundle.putParcelable("company", rtBusiness);

					MyPastReservations mprFrag = new MyPastReservations();
					mprFrag.setArguments(bundle);
					return mprFrag;
			}
		}
	}
}
