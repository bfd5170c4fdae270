/*
 * Shows the signed-in member's profile inside a navigation-drawer screen and lets them replace
 * their profile photo. onCreate reads the session token from preferences and reads the member,
 * business and feature flags from the intent extras. It then builds the drawer menu and starts a
 * Connection task that posts to the profile endpoint. getUser_2 and readStream leave the parsed
 * answer in userJson, and updateView copies it into the views and the RTUser. A new photo goes
 * from gallery or camera through onActivityResult into a UCrop crop, and handleCropResult then
 * starts an upload-mode Connection whose reply is handled in onPostExecute.
 */
package gr.zallatro.rtpulse.gui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.yalantis.ucrop.UCrop;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.adapters.CustomMenuItem;
import gr.zallatro.rtpulse.adapters.DrawerItemCustomAdapter;
import gr.zallatro.rtpulse.entries.RTBusiness;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;
import gr.zallatro.rtpulse.preferences.ObscuredSharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile extends AppCompatActivity {
    /**
     * The member shown here. onCreate replaces the empty RTUser with the parcelable from the
     * extras, updateView refills it from the server reply, and it is forwarded to every screen
     * this activity opens.
     */
    private RTUser user;
    private RTBusiness rtBusiness;
    /**
     * Session token, read from the obscured preferences under the key equal to PREFS_NAME. It is
     * sent both as the POST body and as a Bearer Authorization header, and logout removes it.
     */
    private String token;
    /**
     * Serves both as the preferences file name and as the key the token is stored under.
     */
    public String PREFS_NAME;
    private SharedPreferences prefs;
    /**
     * Parsed reply of the profile request. getUser_2 sets it to null before each request, so
     * updateView sees null whenever the request or the parse did not succeed.
     */
    private JSONObject userJson;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerItemCustomAdapter adapter;
    /**
     * Flags received in the extras and passed on unchanged to the next screens. holidays above
     * zero adds the settings entry to the menu, and ads equal to 1 loads the banner.
     */
    private int holidays, ads, exercises;
    /**
     * Drawer entries. Indices differ between the five- and six-entry menus, which is why
     * selectItem matches entries by name rather than by position.
     */
    private CustomMenuItem[] menu;
    private LinearLayout topLayout;
    private RelativeLayout imageLayout;
    private ScrollView mainLayout;
    private ImageView profile_photo, user_photo;
    /**
     * The current profile-loading task. onResume reads its status to decide whether a reload may
     * start. Upload tasks are created locally in handleCropResult and are never stored here.
     */
    private Connection conn;
    /**
     * Each code serves both startActivityForResult and the permission request for the same action,
     * so both callbacks route by the same number.
     */
    private static final int GALLERY_REQUEST_CODE = 100, CAMERA_REQUEST_CODE = 101;
    private String resultString, cameraFilePath;
    private BottomSheetDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myprofile_navigation);
        user = new RTUser();

        DrawerLayout mDrawerLayout = findViewById(R.id.myprofile_layout);
        // Swaps the action bar title between the business name when the drawer is closed and the
        // menu label when it is open. rtBusiness is read inside these callbacks, so it must be set
        // before the drawer can move, which onCreate does.
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description */
                R.string.drawer_close /* "close drawer" description */ ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                Objects.requireNonNull(getSupportActionBar()).setTitle(rtBusiness.getName());
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.menu));
                invalidateOptionsMenu();
            }
        };
        // The token is looked up under the same string that names the preferences file; an empty
        // string comes back when no token is stored.
        PREFS_NAME = getResources().getString(R.string.prefs);
        prefs = new ObscuredSharedPreferences(this, getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        token = prefs.getString(PREFS_NAME,"");

        // The activity expects to be started with a bundle carrying these keys. The parcelable
        // user here replaces the empty RTUser created above.
        Bundle extras = getIntent().getExtras();
        holidays = extras.getInt("holidays");
        ads = extras.getInt("ads");
        exercises = extras.getInt("exercises");
        rtBusiness = extras.getParcelable("company");
        user = extras.getParcelable("user");

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(rtBusiness.getName());
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // With holidays above zero the menu has six entries, with settings at index 4 and logout
        // at 5. With holidays of 0 it has five entries and logout sits at index 4.
        if (holidays>0){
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
        // Set the adapter for the list view
        ListView mDrawerList = findViewById(R.id.list);
        adapter = new DrawerItemCustomAdapter(this, R.layout.menuitem, menu);
        // Index 1 is the profile entry, i.e. this screen. selectItem has no branch for it, so
        // tapping it only moves the highlight.
        adapter.setSelectedIndex(1);
        mDrawerList.setAdapter(adapter);
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        profile_photo = findViewById(R.id.profile_user_photo);
        user_photo = findViewById(R.id.user_photo);
        ImageButton userPhotos = findViewById(R.id.changeImage);
        // The bottom sheet view is inflated once, and its two items are wired below; each item
        // closes the sheet before starting its picker.
        View dialogView = this.getLayoutInflater().inflate(R.layout.bottom_sheet_choose_image, null);
        dialog = new BottomSheetDialog(this);
        dialog.setContentView(dialogView);
        userPhotos.setOnClickListener(view -> dialog.show());
        TextView editProfile = findViewById(R.id.editprofile);
        MyProfile mContext = this;
        // EditProfile gets the current user and business. Its changes show up here because
        // returning to this activity runs onResume, which reloads the profile once the earlier
        // task has finished.
        editProfile.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, EditProfile.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", user);
            bundle.putParcelable("company", rtBusiness);
            intent.putExtras(bundle);
            startActivity(intent);
        });
        TextView editMedical = findViewById(R.id.editmedical);
        editMedical.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, EditUserInfo.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", user);
            bundle.putParcelable("company", rtBusiness);
            intent.putExtras(bundle);
            startActivity(intent);
        });
        // Members without edit rights still see the profile, but the photo, profile and medical
        // edit controls are removed from the layout.
        if (!user.isCanEditProfile()) {
            userPhotos.setVisibility(View.GONE);
            editProfile.setVisibility(View.GONE);
            editMedical.setVisibility(View.GONE);
        }
        dialogView.findViewById(R.id.galleryitem).setOnClickListener(view -> {
            dialog.dismiss();
            pickFromGallery();
        });
        dialogView.findViewById(R.id.cameraitem).setOnClickListener(view -> {
            dialog.dismiss();
            captureFromCamera();
        });
        // The spinner and the first profile request start here. Because executeOnExecutor marks
        // the task as running at once, the onResume that follows onCreate does not start a second
        // request.
        addLoadingImage();
        conn = new Connection(0);
        conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AdView adView = findViewById(R.id.myprofile_ad);
        // Only the value 1 loads a banner; any other value hides the ad view entirely.
        if (ads==1) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a reload only when no task exists or the last one has finished. This refreshes
        // the data after returning from the edit screens and avoids stacking a second spinner over
        // a running load.
        if (conn == null || conn.getStatus() == AsyncTask.Status.FINISHED) {
            addLoadingImage();
            conn = new Connection(0);
            conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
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
        // Pass the event to ActionBarDrawerToggle; if it handled it, we are done
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results, including a crop that ends in an error, are ignored,
        // leaving the current photo in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode){
                // The camera writes to the file chosen in createImageFile, so the path is taken
                // from the field rather than from data.
                case CAMERA_REQUEST_CODE:
                    openImageCropActivity(Uri.parse(cameraFilePath));
                    break;
                case GALLERY_REQUEST_CODE:
                    // The gallery reply carries the chosen image's URI in data.
                    openImageCropActivity(data.getData());
                    break;
                case UCrop.REQUEST_CROP:
                    // A finished crop leads to the upload.
                    handleCropResult(data);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When the permission is granted, the same action is started again, and this time it
        // passes its permission check. A denial does nothing further.
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureFromCamera();
                }
                break;
            case GALLERY_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery();
                }
                return;
        }
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
            adapter.setSelectedIndex(position);
        }
    }

    /**
     * Runs on the UI thread from onPostExecute. It removes the spinner first, so the scroll view
     * comes back even when the request failed.
     */
    private void updateView(){
        removeLoadingImage();
        // The profile request failed: nothing is filled in and the member is told.
        if (userJson == null) {
            Toast.makeText(this, getString(R.string.unknown_error_not), Toast.LENGTH_LONG).show();
            return;
        }
        TextView name = findViewById(R.id.profile_name);
        TextView lastname = findViewById(R.id.profile_lname);
        TextView credits = findViewById(R.id.profile_credits);
        TextView birthday = findViewById(R.id.profile_birthday);
        TextView height = findViewById(R.id.profile_height);
        TextView weight = findViewById(R.id.profile_weight);
        TextView email = findViewById(R.id.profile_email);
        TextView phone = findViewById(R.id.profile_phone);
        TextView address = findViewById(R.id.profile_address);
        TextView job = findViewById(R.id.profile_job);
        TextView em_phone = findViewById(R.id.profile_em_phone);
        TextView smoke = findViewById(R.id.profile_smoke);
        TextView hypertention = findViewById(R.id.profile_hypertention);
        TextView hypotention = findViewById(R.id.profile_hypotention);
        TextView breath_problems = findViewById(R.id.profile_breath_problems);
        TextView pharma = findViewById(R.id.profile_pharma);
        TextView anatomic = findViewById(R.id.profile_anatomic);
        TextView chronic = findViewById(R.id.profile_chronic);
        TextView userNameLname = findViewById(R.id.user_name_lname);
        TextView country = findViewById(R.id.profile_country);
        TextView city = findViewById(R.id.profile_city);
        TextView zip = findViewById(R.id.profile_zip);
        TextView gender = findViewById(R.id.profile_gender);

        // Fields are read in order inside a single try. The first missing key or wrongly typed
        // value throws, and every view and user field after it stays unfilled.
        try {
            name.setText(userJson.getString("NAME"));
            lastname.setText(userJson.getString("LNAME"));
            int userId = userJson.getInt("ID");
            user.setId(userId);
            // The user's image is cleared and is set only when IMG is non-empty. Both photo views
            // then download from <domain>/images/members/<id>/<IMG>; for example, ID 42 with IMG
            // "a.jpg" gives <domain>/images/members/42/a.jpg.
            String image = userJson.getString("IMG");
            user.setImage("");
            if(!image.equals("")){
                new Functions.DownloadImageTask(findViewById(R.id.profile_user_photo)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.domain) + "/images/members/" + user.getId() + "/" + image);
                new Functions.DownloadImageTask(findViewById(R.id.user_photo)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.domain) + "/images/members/" + user.getId() + "/" + image);
                user.setImage(image);
            }
            userNameLname.setText(userJson.getString("NAME") + " " + userJson.getString("LNAME"));
            user.setId(Integer.valueOf(userJson.getString("ID")));
            user.setName(userJson.getString("NAME"));
            user.setLname(userJson.getString("LNAME"));
            credits.setText(userJson.getString("CREDITS"));
            user.setCredtis(Integer.valueOf(userJson.getString("CREDITS")));
            // A negative credit count is shown as the unlimited label. For example, CREDITS "-1"
            // shows unlimited, while "12" shows 12.
            if (user.getCredtis()<0) {
                credits.setText(getString(R.string.unlimited));
            }
            user.setPermissionLevel(Integer.valueOf(userJson.getString("PERMISSION_LEVEL")));
            user.setBirthday(userJson.getString("BIRTHDAY"));
            user.setPhone(userJson.getString("PHONE"));
            user.setEmphone(userJson.getString("EMPHONE"));
            user.setJob(userJson.getString("OCCUPATION"));
            user.setAddress(userJson.getString("ADDRESS"));
            user.setCity(userJson.getString("CITY"));
            user.setCountry(userJson.getString("COUNTRY"));
            user.setZip(userJson.getString("ZIP"));
            user.setGender(userJson.getInt("GENDER"));
            user.setHeight(userJson.getInt("HEIGHT"));
            user.setWeight(userJson.getInt("WEIGHT"));
            birthday.setText(userJson.getString("BIRTHDAY"));
            height.setText(userJson.getString("HEIGHT"));
            weight.setText(userJson.getString("WEIGHT"));
            email.setText(userJson.getString("EMAIL"));
            phone.setText(userJson.getString("PHONE"));
            address.setText(userJson.getString("ADDRESS"));
            job.setText(userJson.getString("OCCUPATION"));
            em_phone.setText(userJson.getString("EMPHONE"));
            // A Locale with an empty language and COUNTRY as its region yields the country's name
            // in the device language. For example, "GR" is shown as "Greece" on an English device.
            Locale loc = new Locale("", user.getCountry());
            country.setText(loc.getDisplayCountry());
            city.setText(user.getCity());
            zip.setText(user.getZip());
            // GENDER is used directly as an index into genderarray, so it must fall within that
            // array's bounds.
            gender.setText(getResources().getStringArray(R.array.genderarray)[user.getGender()]);
            // Flag fields show no for 0 and yes for any other number. The free-text fields below
            // show no when empty and their own text otherwise.
            smoke.setText(userJson.getInt("SMOKING") == 0 ? getString(R.string.no) : getString(R.string.yes));
            hypertention.setText(userJson.getInt("HYPERTENSION") == 0 ? getString(R.string.no) : getString(R.string.yes));
            hypotention.setText(userJson.getInt("HYPOTENSION") == 0 ? getString(R.string.no) : getString(R.string.yes));
            breath_problems.setText(userJson.getString("BREATHING").equals("") ? getString(R.string.no) : userJson.getString("BREATHING"));
            pharma.setText(userJson.getString("MEDICATION").equals("") ? getString(R.string.no) : userJson.getString("MEDICATION"));
            anatomic.setText(userJson.getInt("NECK") == 0 ? getString(R.string.no) : getString(R.string.yes));
            chronic.setText(userJson.getString("DISEASES").equals("") ? getString(R.string.no) : userJson.getString("DISEASES"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Connection background thread. It posts "token=<token>" with the token also in a
     * Bearer header, 10 second timeouts, no redirect following and no cache. The reply is handed
     * to readStream, which fills userJson.
     */
    private void getUser_2() throws IOException {
        URL url = new URL(getResources().getString(R.string.domain) + "/mobile/myprofile.php");
        // This is a process-wide system property, so it turns off persistent connections for later
        // HttpURLConnection use as well.
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        // Cleared before the request so that any failure below leaves null for updateView to
        // detect.
        userJson = null;
        try {
            String query = "token=" + token;
            String basicAuth = "Bearer " + token;
            urlConnection.setRequestProperty("Authorization", basicAuth);
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            // writeBytes sends one byte per char, so the char count of the query equals the byte
            // count of the body.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(query.length()));
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            DataOutputStream wr;
            wr = new DataOutputStream(urlConnection.getOutputStream());
            writeStream(wr, query);
            BufferedReader in;
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            readStream(in);
        } catch (Exception e) {
        } finally {
            // The connection is released whether the exchange finished or threw.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Sends the cropped file as multipart/form-data built by hand. There are three parts, userId,
     * type "userimage" and the file bytes, and each starts with "--" plus the boundary, then its
     * headers, a blank line, the value and CRLF. The body ends with "--" plus the boundary plus
     * "--".
     */
    private void uploadImage(Uri uri) throws IOException {
        File sourceFile;
        URL u = new URL(getResources().getString(R.string.domain) + "/mobile/uploadImage.php");
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection urlConnection = (HttpsURLConnection) u.openConnection();
        resultString = null;
        try {
            final String delimiter = "--";

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                sourceFile = new File(Objects.requireNonNull(uri.getPath()));
            }
            else {
                sourceFile = new File(uri.toString().substring(7));
            }
            String basicAuth = "Bearer " + token;
            urlConnection.setRequestProperty("Authorization", basicAuth);
            // A random UUID boundary is very unlikely to occur inside the image bytes, which would
            // otherwise cut the file part short.
            String boundary =  UUID.randomUUID().toString();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            urlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
            DataOutputStream mOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            mOutputStream.writeBytes(delimiter + boundary + "\r\n");
            mOutputStream.writeBytes("Content-Disposition: form-data; name=\"userId\"" + "\r\n\r\n");
            mOutputStream.writeBytes(user.getId()+ "\r\n");
            mOutputStream.writeBytes(delimiter + boundary + "\r\n");
            mOutputStream.writeBytes("Content-Disposition: form-data; name=\"type\"" + "\r\n\r\n");
            mOutputStream.writeBytes("userimage" + "\r\n");
            mOutputStream.writeBytes(delimiter + boundary + "\r\n");
            mOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+sourceFile.getName()+"\""+"\r\n\r\n");
            // The whole file is read into memory and written in one call.
            mOutputStream.write(FileUtils.readFileToByteArray(sourceFile));
            mOutputStream.writeBytes("\r\n");
            mOutputStream.writeBytes(delimiter + boundary+ delimiter + "\r\n");
            mOutputStream.flush();
            mOutputStream.close();
            // Reply lines are joined without separators into resultString, which onPostExecute
            // parses on the UI thread.
            BufferedReader in=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                resultString = sb.toString();
                in.close();
            } catch (Exception e) {
            }
        }catch (IOException e){
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Closing the body stream completes the request, so the server's reply can then be read from
     * getInputStream.
     */
    private void writeStream(DataOutputStream out, String query) throws IOException {
        out.writeBytes(query);
        out.flush();
        out.close();
    }

    /**
     * Joins the reply lines without line breaks and parses them as one JSON object. If parsing
     * fails, userJson keeps the null set by getUser_2.
     */
    private void readStream(BufferedReader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }
        String result = sb.toString();
        try {
            userJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        in.close();
    }
    /**
     * Without read permission it only asks for it, and onRequestPermissionsResult calls this
     * method again once the permission is granted. Otherwise it opens the picker, limited to JPEG
     * and PNG where the MIME filter extra exists.
     */
    private void pickFromGallery(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Permission to access the external storage is required to get the user's profile picture
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, GALLERY_REQUEST_CODE);
        } else {
            //Init image picker to get photo from library
            Intent intent = new Intent(Intent.ACTION_PICK);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                String[] mimeTypes = new String[]{"image/jpeg", "image/png"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            startActivityForResult(intent, GALLERY_REQUEST_CODE);
        }
    }

    /**
     * Both branches issue the same system request with the given code, whose answer arrives in
     * onRequestPermissionsResult. No explanation screen is shown in between.
     */
    protected void requestPermission(final String permission, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            //We return from the system asking permission the first time and after we have denied
            //the permission.
            ActivityCompat.requestPermissions(this,new String[]{permission},requestCode);
        } else {
            //We reach this case first time the application is asking permission,
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    private void captureFromCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, CAMERA_REQUEST_CODE);
        } else {
            try
            {
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "gr.zallatro.fixinart.provider", createImageFile()));
                startActivityForResult(captureIntent, CAMERA_REQUEST_CODE);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a name from "JPEG_", a yyyyMMdd_HHmmss timestamp and "_". createTempFile then adds a
     * unique suffix and ".jpg", so two photos taken in the same second still get separate files.
     * If the folder cannot be written, the IOException is caught in captureFromCamera.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format( new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image = File.createTempFile(imageFileName, ".jpg", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
        cameraFilePath = "file://" + image.getAbsolutePath();
        return image;
    }

    /**
     * A background task in two modes. Option 0 loads the profile and then calls updateView. Any
     * other option uploads the file set through setFilePath and then handles the reply. Results
     * travel through the activity fields userJson and resultString, not through the returned
     * Boolean.
     */
    private class Connection extends AsyncTask<String, Void, Boolean> {
        private int option;
        private Uri file;

        private Connection(int option) {
            this.option = option;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if (option == 0) {
                    getUser_2();
                } else {
                    uploadImage(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The returned value is ignored by onPostExecute, which checks the fields instead.
            return true;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread, so updating views and showing toasts here is permitted.
            if (option == 0) {
                updateView();
            } else {
                try{
                    // No answer, or one that cannot be read, is the upload's failure.
                    if (resultString == null) {
                        throw new JSONException("no answer");
                    }
                    JSONObject json_data = new JSONObject(resultString);
                    // On success, the new file name from "newimge" becomes the user's image. Any
                    // other result shows the server's message text.
                    if (json_data.getString("result").equals("success")){
                        user.setImage(json_data.getString("newimge"));
                    } else {
                        String message = json_data.getString("message");
                        Toast.makeText(MyProfile.this, message, Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Toast.makeText(MyProfile.this, getString(R.string.unknown_error_not), Toast.LENGTH_SHORT).show();
                }
                // The photos are downloaded again whenever the user has an image name, so a failed
                // upload shows the previous photo again.
                if (!user.getImage().equals("")){
                    new Functions.DownloadImageTask(profile_photo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.domain) + "/images/members/" + user.getId() + "/" + user.getImage());
                    new Functions.DownloadImageTask(user_photo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.domain) + "/images/members/" + user.getId() + "/" + user.getImage());
                }
            }
        }

        /**
         * Must be called before executing an upload-mode task; otherwise uploadImage receives a
         * null URI.
         */
        void setFilePath(Uri file) {
            this.file = file;
        }
    }

    /**
     * Matches by display name, so the same code serves both menu sizes. For example, with five
     * entries, position 4 is logout.
     */
    private void selectItem(int position) {
        if (menu[position].name.equals(getResources().getString(R.string.schedule))){
            calendarView();
        } else if (menu[position].name.equals(getResources().getString(R.string.myreservations))) {
            MyReservations();
        } else if (menu[position].name.equals(getResources().getString(R.string.menu_packet))) {
            packets();
        } else if (menu[position].name.equals(getResources().getString(R.string.settings))) {
            settings();
        } else if (menu[position].name.equals(getResources().getString(R.string.logout))) {
            logout();
        }
    }

    /**
     * Each navigation method forwards the member, business and flags it needs, because the next
     * screen rebuilds its own state from these extras just as onCreate does here.
     */
    public void calendarView(){
        Intent intent = new Intent(this, CalendarClass.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", user);
        bundle.putInt("holidays", holidays);
        bundle.putInt("ads", ads);
        bundle.putInt("exercises", exercises);
        bundle.putParcelable("company", rtBusiness);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void MyReservations(){
        Intent intent = new Intent(this, ReservationsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", user);
        bundle.putInt("holidays", holidays);
        bundle.putInt("ads", ads);
        bundle.putInt("exercises", exercises);
        bundle.putParcelable("company", rtBusiness);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void packets(){
        Intent intent = new Intent(this, PacketsActivity.class);
        Bundle bundle = new Bundle();
        // The packets and settings screens also get the member id as a separate int.
        bundle.putInt("memberId",user.getId());
        bundle.putInt("holidays", holidays);
        bundle.putInt("ads", ads);
        bundle.putInt("exercises",exercises);
        bundle.putParcelable("company", rtBusiness);
        bundle.putParcelable("user", user);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void settings(){
        Intent intent = new Intent(this, SettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("memberId",user.getId());
        bundle.putParcelable("company", rtBusiness);
        bundle.putParcelable("user", user);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Builds a new full-size RelativeLayout holding a centred 100x100 animated GIF from the raw
     * loading resource. It then swaps this overlay in place of the scroll view inside topLayout,
     * and removeLoadingImage reverses the swap.
     */
    private void addLoadingImage(){
        topLayout = findViewById(R.id.myprofile_main_layout);
        mainLayout = findViewById(R.id.myprofile_scroll);
        imageLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageLayout.setLayoutParams(params);
        GifImageView imageView = new GifImageView(this);
        RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(100,100);
        photoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(photoParams);
        try {
            imageView.setBytes(IOUtils.toByteArray(getResources().openRawResource(R.drawable.loading)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageView.startAnimation();
        imageLayout.addView(imageView);
        topLayout.removeView(mainLayout);
        topLayout.addView(imageLayout);
    }

    /**
     * Removes the overlay stored in imageLayout and adds the scroll view back as the last child of
     * topLayout.
     */
    private void removeLoadingImage(){
        topLayout.removeView(imageLayout);
        topLayout.addView(mainLayout);
    }

    /**
     * The crop writes to the cache dir as "profile." plus the extension found in the source URI.
     * For example, ".../photo.png" gives profile.png, and a URI without an extension gives
     * "profile.". Each crop with the same extension overwrites the previous file, and the 80:100
     * ratio gives a portrait frame.
     */
    private void openImageCropActivity(Uri uri) {
        String fileExtension = "profile." + MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), fileExtension)))
                .withAspectRatio(80, 100)
                .start(this);
    }
    /**
     * Starts a separate upload task that is not stored in conn, so the onResume reload check does
     * not wait for it.
     */
    private void handleCropResult(Intent result) {
        final Uri resultUri = UCrop.getOutput(result);

        if (resultUri != null) {
            Connection conn = new Connection(1);
            conn.setFilePath(resultUri);
            conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }
    private void logout(){
        // Removing the token means the next start has no session to reuse.
        prefs.edit().remove(PREFS_NAME).apply();
        // finishAffinity closes every activity in this task on systems that support it. finish
        // below still ends this activity on older ones after Login has been started.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            finishAffinity();
        }
        startActivity(new Intent(this, Login.class));
        finish();
    }
}
