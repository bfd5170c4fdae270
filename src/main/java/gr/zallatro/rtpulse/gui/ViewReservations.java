/*
 * Shows the bookings and the wait list of one scheduled class, with the member's name and photo, a
 * navigation drawer and an optional ad banner. onCreate reads the class, member, business and
 * flags from the launching intent, then builds the drawer and a pager whose pages
 * SectionsPagerAdapter creates and keeps in res and waitRes. When a popup is accepted,
 * onButtonSelected takes the selected row of the shown tab, and ResConnection sends a withdrawal
 * through reserve on a background thread. On success it removes that row from its tab. Drawer
 * entries start other activities with the same extras, or log out.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.adapters.CustomMenuItem;
import gr.zallatro.rtpulse.adapters.DrawerItemCustomAdapter;
import gr.zallatro.rtpulse.adapters.ReservationItem;
import gr.zallatro.rtpulse.entries.RTBusiness;
import gr.zallatro.rtpulse.entries.RTSchedule;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.popup.Popup;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class ViewReservations extends AppCompatActivity implements Popup.OnbuttonAcceptListener {
	private SharedPreferences prefs;
	private RTUser user;
	/**
	 * Flags passed in by the caller and handed on to every activity opened from the drawer;
	 * holidays above zero adds a settings entry, and ads equal to 1 shows the banner.
	 */
	private int exercises, ads, memberId, holidays;
	public int memberCredits;
	/**
	 * Used both as the name of the preferences file and as the key under which the bearer token is
	 * stored in it.
	 */
	public String PREFS_NAME;
	private RTSchedule sclass;
	private RTBusiness company;

	private ViewPager mViewPager;
	private ViewReservationsTab res;
	private ViewWaitReservationsTab waitRes;
	private ActionBarDrawerToggle mDrawerToggle;
	private CustomMenuItem[] menu;
	private DrawerItemCustomAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_reservation_navigation);
		PREFS_NAME = getResources().getString(R.string.prefs);
		DrawerLayout mDrawerLayout = findViewById(R.id.view_reservations_layout);

		// Switches the action bar title between the business name while the drawer is closed and
		// the menu label while it is open, and rebuilds the options menu each time.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close)
		{
			public void onDrawerClosed(View view)
			{
				super.onDrawerClosed(view);
				Objects.requireNonNull(getSupportActionBar()).setTitle(company.getName());
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.menu));
				invalidateOptionsMenu();
			}

		};

		// Token reads in reserve and the removal in logout both go through this wrapper around the
		// private preferences file.
		prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));

		// The class comes from the intent directly, the rest from its extras bundle; onCreate
		// throws if any of them is missing, because each is dereferenced below.
		Bundle bundle = getIntent().getExtras();
		sclass = this.getIntent().getParcelableExtra("class");
		holidays = bundle.getInt("holidays");
		ads = bundle.getInt("ads");
		exercises = bundle.getInt("exercises");
		company = bundle.getParcelable("company");

		mDrawerLayout.addDrawerListener(mDrawerToggle);
		Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(company.getName());
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		// The settings entry exists only when holidays is above zero, so positions differ between
		// the two menus. That is why selectItem matches entries by their label and not by their
		// index.
		if( holidays > 0 )
		{
			menu = new CustomMenuItem[6];
			menu[0] = new CustomMenuItem(R.drawable.ic_schedule, getString(R.string.schedule));
			menu[1] = new CustomMenuItem(R.drawable.ic_profile, getString(R.string.profile));
			menu[2] = new CustomMenuItem(R.drawable.ic_reservations, getString(R.string.myreservations));
			menu[3] = new CustomMenuItem(R.drawable.ic_packet, getString(R.string.menu_packet));
			menu[4] = new CustomMenuItem(R.drawable.ic_settings, getString(R.string.settings));
			menu[5] = new CustomMenuItem(R.drawable.ic_logout, getString(R.string.logout));
		}
		else
		{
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

		// The titles are read from the adapter before it is attached, so the same getPageTitle
		// strings label the tabs.
		SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		TabLayout tabLayout = findViewById(R.id.viewreservationstab);

		tabLayout.addTab(tabLayout.newTab().setText(mSectionsPagerAdapter.getPageTitle(0)));
		tabLayout.addTab(tabLayout.newTab().setText(mSectionsPagerAdapter.getPageTitle(1)));
		
		mViewPager = findViewById(R.id.reservationspager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// Links the tabs to the pager, so tapping a tab turns the page and swiping selects the
		// tab.
		tabLayout.setupWithViewPager(mViewPager);
		
		user = bundle.getParcelable("user");
		memberId = user.getId();

		String uname = user.getName();
		String ulanme = user.getLname();
		String uimage = user.getImage();
		// Kept public so other code can read the member's credit balance.
		memberCredits = user.getCredtis();

		TextView className = findViewById(R.id.class_name);
		TextView classDate = findViewById(R.id.class_date);
		TextView classTime = findViewById(R.id.class_time);
		TextView classDuration = findViewById(R.id.class_duration);
		TextView classCoach = findViewById(R.id.class_trainer);

		className.setText(sclass.getName());
		classDate.setText(sclass.getDate());
		classTime.setText(sclass.getTime());
		classDuration.setText(sclass.getDuration());
		classCoach.setText(sclass.getTrainer());

		TextView user_name_lname = findViewById(R.id.user_name_lname);
		user_name_lname.setText(uname + " " + ulanme);
		
		// The photo is fetched only when the member has an image name. The URL is built from the
		// domain, the member id and that name, for example domain/images/members/42/face.jpg for
		// member 42.
		if(!uimage.equals(""))
		{
			new Functions.DownloadImageTask( (ImageView) findViewById(R.id.user_photo) ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.domain)+"/images/members/"+ memberId +"/"+uimage);
		}

		AdView mAdView = findViewById(R.id.view_reservations_ads);
		if( ads == 1 )
		{
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
		else 
		{
			mAdView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer's state once the layout has been
        // restored.
        mDrawerToggle.syncState();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Activate the navigation drawer toggle
    	return mDrawerToggle.onOptionsItemSelected(item)  || super.onOptionsItemSelected(item);
    }

	private void MyReservations()
	{
		Intent intent = new Intent(this, ReservationsActivity.class);
		Bundle bun = new Bundle();
		bun.putParcelable("user", user);
		bun.putInt("holidays", holidays);
		bun.putInt("ads", ads);
		bun.putInt("exercises", exercises);
		bun.putParcelable("company", company);
		intent.putExtras(bun);
		startActivity(intent);
	}

	private void profile()
	{
		Intent intent = new Intent(this, MyProfile.class);
		Bundle bun = new Bundle();
		bun.putInt("memberId", memberId);
		bun.putInt("holidays", holidays);
		bun.putInt("ads", ads);
		bun.putInt("exercises", exercises);
		bun.putParcelable("company", company);
		bun.putParcelable("user", user);
		intent.putExtras(bun);
		startActivity(intent);
	}

	private void packets()
	{
		Intent intent = new Intent(this, PacketsActivity.class);
		Bundle bun = new Bundle();
		bun.putInt("memberId", memberId);
		bun.putInt("holidays", holidays);
		bun.putInt("ads", ads);
		bun.putInt("exercises", exercises);
		bun.putParcelable("company", company);
		bun.putParcelable("user", user);
		intent.putExtras(bun);
		startActivity(intent);
	}

	private void settings()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		Bundle bun = new Bundle();
		bun.putInt("memberId", memberId);
		bun.putParcelable("company", company);
		bun.putParcelable("user", user);
		intent.putExtras(bun);
		startActivity(intent);
	}

	private void logout()
	{
		prefs.edit().remove(PREFS_NAME).apply();
		// finishAffinity closes every activity of this task on API 16 and above, so back cannot
		// return to a signed-in screen. Below that level only this activity is finished.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			finishAffinity();
		}
		startActivity(new Intent(this, Login.class));
		finish();
	}

	private void selectItem(int position)
	{
		// The labels are looked up again on every tap. The schedule entry matches no branch, so
		// tapping it only moves the highlight in DrawerItemClickListener.
		if( menu[position].name.equals(getResources().getString(R.string.myreservations)) )
		{
			MyReservations();
		}
		else if( menu[position].name.equals(getResources().getString(R.string.profile)) )
		{
			profile();
		}
		else if( menu[position].name.equals(getResources().getString(R.string.menu_packet)) )
		{
			packets();
		}
		else if( menu[position].name.equals(getResources().getString(R.string.settings)) )
		{
			settings();
		}
		else if( menu[position].name.equals(getResources().getString(R.string.logout)) )
		{
			logout();
		}
	}

	@Override
	public void onButtonSelected()
	{
		boolean returnCredit;
		ReservationItem resItem;
		// Page 0 holds the bookings and page 1 the wait list. The first checkbox of the row's
		// popup decides whether the credit is returned, and getSelected gives the row that opened
		// the popup.
		if( mViewPager.getCurrentItem() == 0 )
		{
			returnCredit = res.getAdapter().getPopupWindow().getChecked()[0];
			resItem = res.getAdapter().getItem(res.getAdapter().getSelected());
		}
		else
		{
			returnCredit = waitRes.getAdapter().getPopupWindow().getChecked()[0];
			resItem = waitRes.getAdapter().getItem(waitRes.getAdapter().getSelected());
		}

		// Runs on the thread pool so the network call stays off the UI thread.
		new ResConnection(resItem, returnCredit).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class ResConnection extends AsyncTask<String, Void, Boolean>
	{
		ReservationItem resItem;
		boolean returnCredit;
		// The tab the withdrawn row is in, even if another one is shown when the answer comes.
		int tab = mViewPager.getCurrentItem();

		private ResConnection(ReservationItem resItem, boolean returnCredit)
		{
			this.resItem = resItem;
			this.returnCredit = returnCredit;
		}

		@Override
		protected Boolean doInBackground(String... strings)
		{
			try
			{
				// An IOException can come from opening the connection, which happens before
				// reserve's own try block, so it is caught here and counted as a failure.
				return reserve(resItem, returnCredit);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Runs on the UI thread. The row is removed from its tab once the server has withdrawn it.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			// On failure the row stays; reserve has already shown a toast for a "failed" answer or
			// an exception.
			if( !result )
			{
				return;
			}
			if( tab == 0 )
			{
				res.removeSelectedItem();
			}
			else
			{
				waitRes.removeSelectedItem();
			}
		}
	}

	private boolean reserve(ReservationItem resItem, boolean returnCredit) throws IOException
	{
		URL url = new URL(getResources().getString(R.string.domain)+"/mobile/getreserve.php");
		// Turns off HTTP keep-alive for the whole process, so each request opens a fresh
		// connection.
		System.setProperty("http.keepAlive", "false");

		HttpsURLConnection urlConnection;
		String userdata;
		urlConnection = (HttpsURLConnection) url.openConnection();
		BufferedReader jsonops = null;
		DataOutputStream printout;

		// Date and time are taken in the Athens zone, whatever the device's zone is.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Athens"));

		// Calendar months count from 0, hence the +1. For example, day 5 and MONTH 2 of 2024 with
		// HOUR_OF_DAY 9 and MINUTE 7 give currentDate "05/03/2024" and currentTime "09:07".
		String currentDate = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + '/' + String.format("%02d", (cal.get(Calendar.MONTH) +1)) + '/' + String.format("%d", cal.get(Calendar.YEAR));
		String currentTime = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ':' + String.format("%02d", cal.get(Calendar.MINUTE));
		try
		{
			// Form body naming the booking's member and id, the credit choice as "true" or
			// "false", the device's current date and time, and the withdrawal option.
			userdata = "userId="+resItem.getUserId()+"&resId="+resItem.getId()+"&returnCredit="+returnCredit+"&currentDate="+currentDate+"&currentTime="+currentTime+"&option=" + "withdrawal";
			// The stored token is sent as a bearer token; an empty string is sent when none is
			// stored.
			urlConnection.setRequestProperty("Authorization", "Bearer " + prefs.getString(PREFS_NAME, ""));
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
			urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
			// writeBytes below writes one byte per char, so the string length equals the number of
			// bytes sent.
			urlConnection.setRequestProperty("Content-Length", Integer.toString(userdata.length()));
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setUseCaches (false);
			urlConnection.setDoOutput(true);

			// Closing the output stream before reading sends the whole body, and getInputStream
			// then waits for the reply.
			printout = new DataOutputStream(urlConnection.getOutputStream());
			printout.writeBytes(userdata);
			printout.flush ();
			printout.close ();
			jsonops = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			StringBuilder result = new StringBuilder();
			String line;
			while ((line = jsonops.readLine()) != null)
			{
				result.append(line);
			}
			String response = result.toString();
			// The reply is all lines joined without separators. Only the exact text "failed"
			// counts as a refusal; any other reply, empty included, counts as success.
			if(response.equals("failed"))
			{
				// Runs on a background thread, so the toast has to be posted to the UI thread
				runOnUiThread(() -> Toast.makeText(ViewReservations.this, getString(R.string.unknown_error_not), Toast.LENGTH_LONG).show());
			}

			jsonops.close();
			return !response.equals("failed");
		}
		catch (Exception ignored)
		{
			// Any error, including a timeout after 10 seconds or an HTTP error status, shows the
			// same toast, and the method returns false.
			runOnUiThread(() -> Toast.makeText(ViewReservations.this, getString(R.string.unknown_error_not), Toast.LENGTH_LONG).show());
		}

		finally
		{
			// The connection is released on every path, including success and early exceptions
			// inside the try.
			if(urlConnection!=null)
			{
				urlConnection.disconnect();
			}
		}
		return false;
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			// Handles the choice before the adapter is told which entry to highlight.
			selectItem(position);
			adapter.setSelectedIndex(position);
		}
	}

	private class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		SectionsPagerAdapter(FragmentManager fm)
		{
			// Only the page on screen is moved to the resumed state; the other stays started.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position)
		{
			Bundle args;
			switch( position )
			{
				case 1 :
					args = new Bundle();
					args.putParcelable("user", user);
					args.putParcelable("schedule", sclass);
					args.putInt("holidays", holidays);
					args.putInt("ads", ads);
					args.putParcelable("company", company);
					// Each created fragment is kept in a field, so onButtonSelected and
					// ResConnection can reach its adapter later.
					waitRes = new ViewWaitReservationsTab();
					waitRes.setArguments(args);
					return waitRes;
				default:
					args = new Bundle();
					args.putParcelable("user", user);
					args.putParcelable("schedule", sclass);
					args.putInt("holidays", holidays);
					args.putInt("ads", ads);
					args.putParcelable("company", company);
					res = new ViewReservationsTab();
					res.setArguments(args);
					return res;
			}
		}

		@Override
		public int getCount()
		{
			// Classes with no wait list get one page, so position 1 is never requested and waitRes
			// stays null.
			if( sclass.getWaitList() == 0 )
			{
				return 1;
			}
			else
			{
				return 2;
			}
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			switch( position )
			{
				case 1:
					return getString(R.string.wait_list);
				case 0:
					return getString(R.string.reservation_list);
			}
			// Positions other than 0 and 1 have no title.
			return null;
		}
	}
}
