/*
 * Fetches the waiting list of one scheduled class from the server and shows it in a list, with a
 * loading animation while the request runs. onCreateView reads the schedule from the fragment
 * arguments, swaps in the loading image and starts a background task. That task posts the schedule
 * fields, parses the JSON reply into listReservation, and then on the main thread setRerervations
 * binds the adapter and removeLoadingImage shows either the list or the no-results view. The
 * adapter exists only after the task has finished.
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
import gr.zallatro.rtpulse.adapters.WaitReservationAdapter;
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

public class ViewWaitReservationsTab extends Fragment {

	private Context mContext;
	private WaitReservationAdapter reservationAdapter;
	private TextView noresView;
	// Set when the waiting list could not be fetched.
	private boolean failed;
    private RTSchedule sclass;
	private ListView reservationsList;
	private LinearLayout topLayout;
	private ArrayList<ReservationItem> listReservation;
	private RelativeLayout imageLayout;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.viewwaitreservations, container, false);
		mContext = inflater.getContext();
		listReservation = new ArrayList<>();
		// A missing arguments bundle makes this throw; every request parameter comes from this
		// schedule.
		sclass = getArguments().getParcelable("schedule");
		topLayout =  rootView.findViewById(R.id.viewwaitreservationstop);
		reservationsList =  rootView.findViewById(R.id.waitlist);
		noresView =  rootView.findViewById(R.id.waitresnores);
		addLoadingImage();
		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// queueing behind them on the default serial executor.
		new Connection().executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
		return rootView;
	}
	
	private class Connection extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... urls) {
			
			try {
				getRerervations();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Always true, so setRerervations runs even when the request failed; the list is then
			// empty and the no-results view tells of the failure.
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			setRerervations();
		}

	}
	
	// HTTP POST request
	private void getRerervations() throws IOException {

		String url = getResources().getString(R.string.domain) + "/mobile/viewwaitreservations.php";
		
		URL obj = new URL(url);
		// This system property turns off connection reuse for the whole process, not only for this
		// request.
		System.setProperty("http.keepAlive", "false");
		HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

		//add request header
		try {
			// Only the trainer is URL-encoded: a trainer value such as "A B" is sent as
			// "trainer=A+B".
			String      urlParameters  = "scheduleid="+ sclass.getId() +"&rsdate="+ sclass.getDate() +"&time="+ sclass.getTime() +"&trainer="+ URLEncoder.encode(sclass.getTrainer(), "UTF-8");

			String token = Functions.userToken(mContext);
			String authHeaderValue = "Bearer " + token;
			con.setRequestProperty("Authorization", authHeaderValue);
			// Both limits are 10000 ms, so a stalled connect or read gives up after ten seconds
			// and lands in the outer catch.
			con.setReadTimeout(10000);
			con.setConnectTimeout(10000);
			con.setRequestMethod("POST");
			con.setRequestProperty("USER-AGENT", "Mozilla/5.0");
			con.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
			con.setRequestProperty("Content-Length", Integer.toString( urlParameters.length() ));
			// A redirect is not followed, so the redirect response itself is what gets read.
			con.setInstanceFollowRedirects( false );
			con.setUseCaches( false );
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream( con.getOutputStream());

			writeStream(wr, urlParameters);
			// HttpsURLConnection throws here for a status of 400 or more, which reaches the outer
			// catch and sets failed.
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			// Errors while reading or parsing are swallowed here, so they leave failed unset and
			// an empty list shows the ordinary no-results view.
			try {
				readStream(in);
			} catch (Exception e) { }
		} catch (Exception e) {
			failed = true;
		}finally {
			if(con!=null) {
				con.disconnect(); 
			}
		} 
	}
	
	/**
	 * writeBytes sends one byte per char; closing the stream ends the request body before the
	 * response is read.
	 */
	private void writeStream(DataOutputStream wr, String urlParameters) throws IOException {
		wr.writeBytes(urlParameters);
		wr.flush();
		wr.close();
	}
	
	private void readStream (BufferedReader in) throws IOException {
		StringBuilder response = new StringBuilder();
		String inputLine;
		// readLine drops line breaks, so a reply spread over several lines is joined before
		// parsing.
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		try {
			// The reply is one object whose values are reservation objects; the keys themselves
			// are not kept.
			JSONObject allreservations = new JSONObject(response.toString());
			Iterator<?> keys = allreservations.keys();
			while( keys.hasNext() ){
				String key = (String)keys.next();
				try {
					JSONObject reservation = (JSONObject) allreservations.get(key);
					// An entry with a missing or mistyped field throws JSONException and only that
					// entry is skipped; the name is first and last name joined by one space.
					listReservation.add(new ReservationItem(reservation.getInt("ID"),reservation.getInt("USERID"),reservation.getString("FIRSTNAME") +" "+ reservation.getString("LASTNAME"),reservation.getInt("SEAT"),reservation.getBoolean("ATTENDANCE")));
				} catch (JSONException e) { }
			}
		} catch (JSONException e) { e.printStackTrace(); }
		in.close();
	}
	
	/**
	 * Runs on the main thread after the worker has finished filling listReservation.
	 */
	private void setRerervations() {
			reservationAdapter = new WaitReservationAdapter(mContext, listReservation);
			reservationsList.setAdapter(reservationAdapter);
		// A failed fetch is told as such, not as an empty waiting list.
		if(failed) {
			noresView.setText(R.string.unknown_error_not);
		}
		removeLoadingImage();
	}
	/**
	 * Needs the adapter, which is null until the fetch has finished.
	 */
	void removeSelectedItem() {
		listReservation.remove(reservationAdapter.getSelected());
		reservationAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only the spinner stays in topLayout until removeLoadingImage puts one of the two removed
	 * views back.
	 */
	private void addLoadingImage() {
		imageLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); 
		imageLayout.setLayoutParams(layout);
		GifImageView gifView = new GifImageView(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		gifView.setLayoutParams(layoutParams);
		try {
			// If the GIF cannot be read, the error is printed and the empty spinner layout is
			// still shown.
			byte[] byteArray = IOUtils.toByteArray(getResources().openRawResource(R.drawable.loading));
			gifView.setBytes(byteArray);
		} catch (IOException e) {e.printStackTrace(); }
		gifView.startAnimation();
		imageLayout.addView(gifView);
		topLayout.removeView(noresView);
		topLayout.removeView(reservationsList);
		topLayout.addView(imageLayout);
		
	}
	
	private void removeLoadingImage() {
		topLayout.removeView(imageLayout);
		// A failed fetch leaves the list empty, so the no-results view appears carrying the error
		// text set just before.
		if(listReservation.size()==0) {
			topLayout.addView(noresView);
		}else {
			topLayout.addView(reservationsList);
		}
	}

	/**
	 * Returns null while the fetch is still running.
	 */
	public WaitReservationAdapter getAdapter() {
		return reservationAdapter;
	}
}
