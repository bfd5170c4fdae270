package gr.zallatro.rtpulse.functions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

/**
 * Βοηθητικές λειτουργίες που μοιράζονται οι οθόνες: έλεγχος δικτύου και λήψη φωτογραφιών.
 */
public class Functions {

    private Context context;

    public Functions(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /** The member's own token, kept by Login in the obscured preferences; empty before a login. */
    public static String userToken(Context context) {
        String name = context.getString(R.string.prefs);
        return new ObscuredSharedPreferences(context, context.getSharedPreferences(name, Context.MODE_PRIVATE)).getString(name, "");
    }

    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            URL url = null;
            Bitmap mIcon11 = null;
            try {
                url = new URL(urldisplay);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            try {
                // The URL must be https, because the connection is cast to HttpsURLConnection.
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                InputStream in = con.getInputStream();
                // The bitmap is decoded only on HTTP 200. Otherwise null is returned.
                if(con.getResponseCode()==HttpURLConnection.HTTP_OK) {
                    mIcon11 = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // On a failed download the view keeps the image it already had.
            if(result!=null){
                bmImage.setImageBitmap(result);
            }
        }
    }
}
