/*
 * Loads the bookings of one scheduled class from the server and shows them in a list, or shows a
 * message when there are none. onCreateView swaps the list for a loading animation and starts
 * Connection. In the background, getRerervations posts the class details and readStream fills
 * listReservation from the JSON reply. Then setRerervations, on the UI thread, attaches the
 * adapter and replaces the animation with the list or the message. The activity reaches the
 * adapter through getAdapter and drops a withdrawn row with removeSelectedItem.
 */
package gr.zallatro.rtpulse.gui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.felipecsl.gifimageview.library.GifImageView;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.adapters.ReservationItem;
import gr.zallatro.rtpulse.adapters.ReservationListAdapter;
import gr.zallatro.rtpulse.entries.RTSchedule;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewReservationsTab extends Fragment
{
	private RTSchedule sclass;
	private LinearLayout topLayout;
	private ListView reservationsList;
	private TextView noresView;
	private RelativeLayout imageLayout;
	private ArrayList<ReservationItem> listReservation;
	private ReservationListAdapter reservationAdapter;
	private Context mContext;
	// Set when the bookings could not be fetched.
	private boolean failed;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.view_reservations, container, false);

		mContext = getActivity();
		listReservation = new ArrayList<> ();
		// The schedule comes from the arguments that SectionsPagerAdapter set on this fragment.
		sclass = getArguments().getParcelable("schedule");

		topLayout = root.findViewById(R.id.viewreservationstop);
		reservationsList = root.findViewById(R.id.class_reservation);
		noresView = root.findViewById(R.id.viewrenores);

		// Must run before the task starts, because setRerervations removes the view added here.
		addLoadingImage();

		new Connection().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return root;
	}

	private void getRerervations() throws IOException
	{
		URL url = new URL(getResources().getString(R.string.domain)+"/mobile/viewreservations.php");
		System.setProperty("http.keepAlive", "false");

		HttpsURLConnection urlConnection;

		urlConnection = (HttpsURLConnection) url.openConnection();
		try
		{
			String userdata;
			BufferedReader jsonops;
			DataOutputStream printout;

			// Only the trainer name is URL-encoded (UTF-8), so spaces and non-ASCII letters reach
			// the form body as ASCII escapes that writeBytes sends unchanged.
			userdata = "scheduleid="+ sclass.getId() +"&rsdate="+ sclass.getDate() +"&time="+ sclass.getTime() +"&trainer="+ URLEncoder.encode(sclass.getTrainer(), "UTF-8");
			urlConnection.setRequestProperty("Authorization", "Bearer " + Functions.userToken(mContext));
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
			urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
			urlConnection.setRequestProperty("Content-Length", Integer.toString(userdata.length()));
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setUseCaches (false);
			urlConnection.setDoOutput(true);

			printout = new DataOutputStream(urlConnection.getOutputStream ());
			writeStream(printout, userdata);
			jsonops = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			readStream(jsonops);
		}
		catch (Exception ignored)
		{
			// Any error leaves the rows parsed so far and marks the fetch as failed, so
			// setRerervations can show the error text.
			failed = true;
		}

		finally
		{
			if(urlConnection!=null)
			{
				urlConnection.disconnect();
			}
		}
	}

	private void writeStream(DataOutputStream printout, String userdata) throws IOException 
	{
		printout.writeBytes(userdata);
		printout.flush();
		printout.close();
	}

	private void readStream(BufferedReader jsonops) throws IOException 
	{
		StringBuilder result = new StringBuilder();
    	String line;
    	while ((line = jsonops.readLine()) != null)
    	{
    		result.append(line);
    	}
    	try 
		{
			// The reply must be one JSON object whose values are objects holding FIRSTNAME,
			// LASTNAME, ID, USERID, SEAT and ATTENDANCE. An entry missing a field is skipped, and
			// the others are still added.
			JSONObject json = new JSONObject(result.toString());
			Iterator<String> iter = json.keys();
			
	        while(iter.hasNext())
			{        	
	        	String key = iter.next();
				try 
				{
					JSONObject explrObject =(JSONObject) json.get(key);
					String name = explrObject.getString("FIRSTNAME");
					String lastname = explrObject.getString("LASTNAME");
					listReservation.add(new ReservationItem(explrObject.getInt("ID"), explrObject.getInt("USERID"), name + " " + lastname , explrObject.getInt("SEAT"), explrObject.getBoolean("ATTENDANCE")));
				}
	        	catch (JSONException ignored) {}
				
	        }
		} 
		catch (JSONException e) 
		{	
			// A reply that is not a JSON object leaves the list empty and failed unset, so the
			// no-bookings message is shown.
			e.printStackTrace();
		}
    	
    	jsonops.close();
	}

	private void setRerervations()
	{
		// Runs after the background work has finished, so the list filled on the other thread is
		// complete here.
		reservationAdapter = new ReservationListAdapter(mContext, listReservation);

		reservationsList.setAdapter(reservationAdapter);
		// A failed fetch is told as such, not as a class without bookings.
		if( failed )
		{
			noresView.setText(R.string.unknown_error_not);
		}
		removeLoadingImage();
	}

	void removeSelectedItem()
	{
		// Removes by index, the row the adapter marks as selected, and then redraws the list.
		listReservation.remove(reservationAdapter.getSelected());
		reservationAdapter.notifyDataSetChanged();
	}

	private class Connection extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... strings)
		{
			try
			{
				getRerervations();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Always reports success; failures are recorded in the failed field instead.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			setRerervations();
		}
	}

	private void addLoadingImage()
	{
		imageLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imageLayout.setLayoutParams(rllp);
		GifImageView loading = new GifImageView(mContext);
		// A 100 by 100 pixel animation centred in a layout that fills the parent. If the raw
		// resource can't be read, the animation stays empty.
		RelativeLayout.LayoutParams rlp = new  RelativeLayout.LayoutParams(100, 100);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(rlp);
		try
		{
			loading.setBytes(IOUtils.toByteArray(getResources().openRawResource(R.drawable.loading)));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		loading.startAnimation();
		imageLayout.addView(loading);
		// Both the message and the list are taken out, so only the animation shows until
		// removeLoadingImage puts one of them back.
		topLayout.removeView(noresView);
		topLayout.removeView(reservationsList);
		topLayout.addView(imageLayout);
	}

	private void removeLoadingImage()
	{
		topLayout.removeView(imageLayout);
		// An empty list shows noresView, which holds the error text when the fetch failed and the
		// layout's own text otherwise.
		if( listReservation.size() == 0 )
		{
			topLayout.addView(noresView);
		}
		else
		{
			topLayout.addView(reservationsList);
		}
	}

	/**
	 * Null until the fetch has finished and setRerervations has run.
	 */
	public ReservationListAdapter getAdapter()
	{
		return reservationAdapter;
	}
}
