/*
 * Runs the sign-in screen: the server returns the user record for the typed phone, the typed
 * password is compared with its stored password, and then a chain of background tasks checks
 * privileges, picks a nursing station or loads doctor names, records a login session and opens
 * MainActivity. Each task's onPostExecute starts the next step and passes results through shared
 * activity fields such as username, isDoctor, listAllIp, selectedStation and sessionId. Each start
 * builds a new task on AsyncTask.SERIAL_EXECUTOR after cancelling a still-running previous
 * instance. A one-shot location fix taken at creation is sent with the login history, and a
 * confirm-password mode re-checks the saved user or logs it out.
 */
package com.lanvomex.bedsideassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.ui.LoginTaskClickListener;
import app.ui.PrivilegeFailedRunnable2;
import app.ui.PrivilegeAllIpUnknownResponseRetryClick;
import app.ui.PrivilegeAllIpExceptionRetryClick;
import app.ui.PrivilegeAllIpExceptionNotice;
import app.ui.DoctorNamesUnknownResponseRetryClick;
import app.ui.DoctorNamesExceptionRetryClick;
import app.ui.PrivilegeAllIpFailedRetryClick;
import app.ui.LoginAsyncClickListener;
import app.ui.LoginCheckFailedRunnable;
import app.ui.LoginCheckRestartClickListener;
import app.ui.LoginCheckRetryClickListener;
import app.ui.LoginCheckRetryOnClick;
import app.ui.LoginExceptionRetryClick;
import app.ui.LoginFailedRunnable;
import app.ui.LoginHistoryAgainClick;
import app.ui.LoginHistoryErrorNotice;
import app.ui.LoginHistoryExceptionNotice;
import app.ui.LoginHistoryFailedNotice;
import app.ui.LoginHistoryFailureNotice;
import app.ui.LoginHistoryRefreshClick;
import app.ui.LoginHistoryReloadClick;
import app.ui.LoginHistoryRestartClick;
import app.ui.LoginHistoryRetryClick;
import app.ui.LoginHistoryHostUnreachableNotice;
import app.ui.LoginHistorySaveFailedNotice;
import app.ui.LoginHistoryHostUnreachableRetryClick;
import app.ui.LoginPhoneNotFoundRunnable;
import app.ui.LoginPrivilegeAgainClick;
import app.ui.PrivilegeCheckServerBusyNotice;
import app.ui.LoginPrivilegeRefreshClick;
import app.ui.LoginPrivilegeReloadClick;
import app.ui.LoginPrivilegeRetryClick;
import app.ui.DoctorNamesEmptyDataRetryClick;
import app.ui.DoctorNamesServerBusyRetryClick;
import app.ui.DoctorNamesHostUnreachableRetryClick;
import app.ui.PrivilegeAllIpNoResponseRetryClick;
import app.ui.PrivilegeAllIpHostUnreachableRetryClick;
import app.ui.NursingStationsUnknownResponseRetryClick;
import app.ui.PrivilegeAllIpServerBusyRetryClick;
import app.ui.NursingStationsNoResponseRetryClick;
import app.ui.NursingStationsServerBusyRetryClick;
import app.ui.LogOutExceptionRetryClick;
import app.ui.LogOutNoResponseRetryClick;
import app.ui.LoginUnknownResponseRetryClick;
import app.ui.LogOutUnknownResponseRetryClick;
import app.ui.LogOutHostUnreachableRetryClick;
import app.ui.LogOutServerBusyRetryClick;
import app.ui.LogOutEmptyDataRetryClick;
import app.ui.NursingStationsEmptyDataRetryClick;
import app.ui.NursingStationsExceptionRetryClick;
import app.ui.NursingStationsHostUnreachableRetryClick;
import app.ui.LoginServerBusyRetryClick;
import app.ui.PrivilegeAllIpNoResponseNotice;
import app.ui.PrivilegeCheckHostUnreachableNotice;
import app.ui.PrivilegeCheckExceptionNotice;
import app.ui.PrivilegeAllIpHostUnreachableNotice;
import app.ui.PrivilegeCheckRunnable;
import app.ui.LoginPrivilegeRestartListener;
import app.ui.PrivilegeCheckNoResponseNotice;
import app.ui.PrivilegeFailedRunnable;
import app.ui.PrivilegeAllIpServerBusyNotice;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.DirectoryDatabase;
import app.util.FileLogger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.snackbar.Snackbar;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the GoogleApiClient callbacks so it can be registered on the client built in
 * requestLocationUpdates; all three callback methods are empty, and the settings result callback
 * does the real work.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public EditText phoneField, passwordField;

    /**
     * phoneNumber holds the first ten characters of the typed phone, password the trimmed typed
     * password, and storedPassword the encoded password read from the server record; username and
     * selectedStation are filled in by the tasks and later saved to preferences.
     */
    public String phoneNumber, password, username, selectedStation, storedPassword;
    public SharedPreferences preferences;
    public DirectoryDatabase dbHelper;
    public TextView nursingStationField, messageText;
    /**
     * nursingStationMenu is recreated by setupNursingStationSelector and filled either from the
     * local database or by LoadNursingStationsTask; reloadMenu is the long-press menu on the
     * station field.
     */
    public PopupMenu nursingStationMenu, reloadMenu;
    public FrameLayout loadingLayout;
    public ProgressBar progressBar;
    public ImageView loadingImage, checkImage;
    /**
     * hasPrivilege is cleared at each login attempt and set by the privilege tasks; listAllIp
     * chooses the doctor-name endpoint and is saved to preferences; isDoctor starts from a
     * trailing '*' on the phone and is then settled from the server's IsDoctor value;
     * confirmPasswordMode comes from the confirm_password intent extra.
     */
    public boolean hasPrivilege, listAllIp = false, isDoctor, confirmPasswordMode;
    public Button differentUserButton;
    public CardView loginCard;
    public ConstraintLayout loginLayout, nursingStationLayout;
    /**
     * Shown while LogOutTask runs and dismissed only when the logout succeeds.
     */
    public Snackbar logOutSnackbar;
    /**
     * doctorCount is the IsDoctor value of the single matching user record; sessionId is returned
     * by the login history call and must be non-zero before a login is saved to preferences.
     */
    public int doctorCount, sessionId;

    /**
     * Set only when a location permission is granted in onCreate; the location listener uses it to
     * unregister both listeners after the first fix.
     */
    public LocationManager locationManager;
    public LocationListener networkLocationListener, gpsLocationListener;
    /**
     * Holds "latitude,longitude" from the first location fix, or stays empty when no fix arrived
     * before the login history is sent.
     */
    public String geoLocation;
    /**
     * Request code for the location-settings resolution dialog, matched again in onActivityResult.
     */
    public int gpsRequestCode = 102;

    /**
     * Each task field starts with an unused instance so the getStatus checks before a first run
     * never meet null; an AsyncTask instance can execute only once, so every start replaces the
     * field with a new instance.
     */
    public LoginTask loginTask = new LoginTask();
    public LoadNursingStationsTask nursingStationTask = new LoadNursingStationsTask();
    public LoadDoctorNamesTask doctorNamesTask = new LoadDoctorNamesTask();
    public CheckAppPrivilegeTask privilegeTask = new CheckAppPrivilegeTask();
    public CheckAppPrivilegeLockedTask appPrivilegeTask = new CheckAppPrivilegeLockedTask();
    public CheckPrivilegeAllIpTask privilegeAllIpTask = new CheckPrivilegeAllIpTask();
    public SaveLoginHistoryTask loginHistoryTask = new SaveLoginHistoryTask();
    public LogOutTask logOutTask = new LogOutTask();

    /**
     * Only a cancelled location-settings dialog is handled: the user is asked again, OK repeats
     * the settings check through requestLocationUpdates and Exit closes the screen; any other
     * result is left to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode,resultCode,data);
            if (requestCode == gpsRequestCode && resultCode == Activity.RESULT_CANCELED) {
                new AlertDialog.Builder(this)
                        .setMessage("GPS needs to be turned on to continue.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestLocationUpdates();
                            }
                        })
                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LoginActivity.this.finish();
                            }
                        })
                        .create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(phoneField, e.getMessage(),Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds the views, opens preferences and the local database, sets up confirm-password mode and
     * the login button, then asks for one location fix. The whole body is wrapped so an exception
     * is only printed and leaves the screen set up as far as it got.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_login);

            // Starts empty so the login history still has a value when no location fix arrives.
            geoLocation = "";

            messageText = findViewById(R.id.textViewMsg);
            loadingLayout = findViewById(R.id.frameLayoutLoading);
            loadingImage = findViewById(R.id.imageViewLoading);
            checkImage = findViewById(R.id.imageViewCheck);
            loginCard = findViewById(R.id.cardViewLogin);
            phoneField = findViewById(R.id.editTextPhone);
            passwordField = findViewById(R.id.editTextPassword);
            nursingStationField = findViewById(R.id.editTextNStation);
            progressBar = findViewById(R.id.progressBar);
            loginLayout = findViewById(R.id.constraintLayoutLogin);
            nursingStationLayout = findViewById(R.id.constraintLayoutSelectNS);

            loginCard.setBackgroundResource(R.drawable.bg_login_button);

            preferences = getSharedPreferences("default_preferences", Context.MODE_PRIVATE);

            dbHelper = new DirectoryDatabase(this);

            // animated loading image, cached from source
            Glide.with(this).asGif().load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.DATA).into(loadingImage);

            // When set, the screen re-checks the password of the user saved in preferences instead
            // of starting a fresh sign-in.
            confirmPasswordMode = getIntent().getBooleanExtra("confirm_password", false);

            if (confirmPasswordMode) {
                differentUserButton = findViewById(R.id.buttonDifferentUser);
                differentUserButton.setVisibility(View.VISIBLE);
                // Logging out from here ends the saved session on the server; on success
                // LogOutTask clears the login and restarts this screen without the
                // confirm_password extra, so another user can sign in.
                differentUserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    if (logOutTask.getStatus()== AsyncTask.Status.RUNNING) {
                        logOutTask.cancel(true);
                    }
                    logOutTask = new LogOutTask();
                    logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                });

                // An admin who last signed in as a doctor gets a trailing '*', so LoginTask again
                // treats the login as a doctor login; for example a saved phone 1234567890 is
                // shown as 1234567890*.
                if (preferences.getString("username","").equals("admin") && preferences.getBoolean("is_doctor",false)) {
                    phoneField.setText(String.format("%s*",preferences.getString("phone_number","")));
                } else {
                    phoneField.setText(preferences.getString("phone_number",""));
                }

                // The phone is locked in this mode, so only the saved user's password can be
                // confirmed.
                phoneField.setEnabled(false);
                passwordField.requestFocus();
            }

            // Validates both fields and starts LoginTask; isDoctor and doctorCount are reset first
            // because they would otherwise carry values over from a previous attempt.
            loginCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        isDoctor = false;
                        doctorCount = 0;
                        phoneNumber = phoneField.getText().toString().trim();
                        password = passwordField.getText().toString().trim();
                        if (phoneNumber.isEmpty()) {
                            phoneField.setError("Enter Phone Number");
                            phoneField.requestFocus();
                        } else if (password.isEmpty()) {
                            passwordField.setError("Enter Password");
                            passwordField.requestFocus();
                        } else {
                            // A trailing '*' marks a doctor login; LoginTask keeps this flag only
                            // for the admin user.
                            if (phoneNumber.endsWith("*")) {
                                isDoctor = true;
                            }
                            try {
                                // Keeps the first ten characters, which also drops the '*':
                                // "1234567890*" becomes "1234567890". Input shorter than ten
                                // characters throws StringIndexOutOfBoundsException and is
                                // reported below as an invalid number; characters past the tenth
                                // are dropped.
                                phoneNumber = phoneNumber.substring(0,10);
                                FileLogger.log(phoneNumber);
                                // A login still running is cancelled, so onCancelled runs for it
                                // instead of onPostExecute and only the new attempt continues the
                                // chain.
                                if (loginTask.getStatus()== AsyncTask.Status.RUNNING) {
                                    loginTask.cancel(true);
                                }
                                loginTask = new LoginTask();
                                loginTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            } catch (StringIndexOutOfBoundsException e) {
                                phoneField.setError("Input valid number");
                                phoneField.requestFocus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {
                        FileLogger.logExceptionWithMessage("cardLogin click",e);
                    }

                }
            });

            // Location is requested only when fine or coarse permission is already granted; this
            // screen does not ask for the permission, so without it the login goes on with an
            // empty geoLocation.
            try {
                if (ContextCompat.checkSelfPermission(this,
                        "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                        "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Unable to get location permission for app", Toast.LENGTH_SHORT).show();
                } else {
                    locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                    networkLocationListener = new LocationUpdateListener();
                    gpsLocationListener = new LocationUpdateListener();
                    // Both providers are asked for a single fix with a null looper, so callbacks
                    // arrive on this thread's looper; whichever fix comes first is kept, because
                    // the listener then removes both registrations. Any exception from the
                    // location manager is printed and the screen carries on without a location.
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkLocationListener, null);
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsLocationListener, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by both providers: the first fix stores "latitude,longitude" in geoLocation and
     * unregisters both listeners, so a later fix from the other provider does not replace it.
     */
    public class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            try {
                FileLogger.log("accuracy:" + loc.getAccuracy());
                FileLogger.log("provider:" + loc.getProvider());
                FileLogger.log("location:" + loc.getLatitude() + "," + loc.getLongitude());
                geoLocation = loc.getLatitude() + "," + loc.getLongitude();

                locationManager.removeUpdates(gpsLocationListener);
                locationManager.removeUpdates(networkLocationListener);
            } catch (Exception e) {
                FileLogger.logException(e);
            }
        }

        /**
         * Provider on/off and status changes are ignored; if no fix ever arrives, geoLocation
         * stays empty.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Fetches the user records for phoneNumber and, on the UI thread, compares the stored password
     * with one encoded locally, starting CheckAppPrivilegeTask on a match. doInBackground returns
     * "success" only when a valid response was parsed; every other outcome returns an empty string
     * or the exception text and ends in the login-failed toast.
     */
    public class LoginTask extends AsyncTask {

        /**
         * Reference to the enclosing activity, carried by the task object that is passed to the
         * retry listeners and runnables built below.
         */
        public final LoginActivity activity = LoginActivity.this;
        /**
         * userIds gathers the UserID of each record when one phone matches several accounts;
         * recordCount is the number of records in the URD array.
         */
        public String userIds = "";
        public int recordCount = 0;

        @Override
        public Object	doInBackground(Object... params) {

            String s="";

            try {

                JSONObject inputObject = new JSONObject();

                // The API key saved in preferences goes with every request these tasks send; when
                // none is saved, an empty key is sent.
                inputObject.put("key",preferences.getString("api_key",""));
                inputObject.put("_PhoneNo",phoneNumber);

                ApiClient apiClient = new ApiClient();
                String response = apiClient.post(LoginActivity.this, "Login/GetLoginDetailsBSA", inputObject);
                FileLogger.log("s:" + response.length());
                // Responses are classified in order: EmptyData anywhere means the phone is
                // unknown, an APIException prefix a server error, and the exact text Host
                // unreachable a connection failure; anything else is parsed. Each error branch
                // only queues UI on the main thread and leaves s empty.
                if (response.contains("EmptyData")) {
                    runOnUiThread(new LoginPhoneNotFoundRunnable(this));
                } else if (response.startsWith("APIException")) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Server Busy", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new LoginServerBusyRetryClick(this));
                    snackbar.show();
                    });
                } else if (response.equals("Host unreachable")) {
                    runOnUiThread(new LoginFailedRunnable(this));
                } else {
                    // Only a parsed result starting with valid carries data, as JSON after the
                    // first colon; a result starting with Exception carries a message after the
                    // first colon instead.
                    String res = ApiClient.parseResponse(response);

                    FileLogger.log("res:" + res.length());

                    if (res.startsWith("valid")) {

                        JSONObject resObject = new JSONObject(res.substring(res.indexOf(":") + 1));

                        // URD holds one object per account registered with the phone. An empty
                        // array makes getJSONObject(0) throw, and the catch then turns the attempt
                        // into a failed login.
                        JSONArray userArray = resObject.getJSONArray("URD");
                        recordCount = userArray.length();

                        // Several accounts on one phone are never logged in; their IDs are
                        // gathered, each on its own line, for the message built in onPostExecute.
                        if (recordCount>1) {

                            for (int i=0;i<recordCount;i++) {

                                JSONObject userObject = userArray.getJSONObject(i);
                                userIds += "\n" + userObject.getString("UserID");

                            }

                        } else {

                            JSONObject userObject = userArray.getJSONObject(0);
                            username = userObject.getString("UserID");
                            storedPassword = userObject.getString("Password");
                            // IsDoctor is read as a count: onPostExecute treats 1 as a doctor, 0
                            // as not a doctor, and any other value as duplicate accounts.
                            doctorCount = userObject.getInt("IsDoctor");

                            // Only admin may keep a doctor flag taken from the '*' suffix; other
                            // users get theirs from doctorCount in onPostExecute.
                            if (!username.equalsIgnoreCase("admin")) {
                                isDoctor = false;
                            }

                            FileLogger.log(username + " -user:doctorCount- " + doctorCount);

                        }

                        s = "success";

                    } else {
                        if (res.startsWith("Exception")) {
                            runOnUiThread(() -> {
                            Snackbar snackbar = Snackbar.make(progressBar,res.substring(res.indexOf(":") + 1),Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("Retry", new LoginExceptionRetryClick(this));
                            snackbar.show();
                            });
                        } else {
                            runOnUiThread(() -> {
                            Snackbar snackbar = Snackbar.make(progressBar, "Something went wrong",Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("Retry", new LoginUnknownResponseRetryClick(this));
                            snackbar.show();
                            });
                        }
                    }

                }

            } catch (Exception e) {
                // The exception text becomes the result, which onPostExecute reports with the
                // generic login-failed toast.
                FileLogger.logExceptionWithMessage("Exception login.doibackground",e);
                s = e.toString();
            }

            return s;

        }

        /**
         * Runs on the UI thread after doInBackground. For a single record it settles isDoctor and
         * selectedStation and then compares passwords; only a match starts CheckAppPrivilegeTask,
         * and every branch that stops hides the loading overlay.
         */
        @Override
        public void	onPostExecute(Object result) {

            String s = (String)result;

            try {

                FileLogger.log("result login:" + s);

                if (s.equals("success")) {

                    if (recordCount>1) {
                        loadingLayout.setVisibility(View.GONE);
                        phoneField.setError("Phone is associated with multiple user accounts");
                        // Example: two accounts A and B give "These 2 user accounts have the same
                        // phone number, please rectify and try again.\n\nA\nB", with a blank line
                        // because each ID was stored with a leading newline.
                        userIds = "These " + recordCount+" user accounts have the same phone number, please rectify and try again.\n" + userIds;
                        Toast.makeText(LoginActivity.this, userIds, Toast.LENGTH_SHORT).show();
                    } else {
                        // admin is never judged by IsDoctor: it is a doctor login only through the
                        // '*' suffix, and then its station becomes ADMINDOC.
                        if (username.equals("admin")) {
                            if (isDoctor) {
                                selectedStation = "ADMINDOC";
                            }
                        } else if (doctorCount == 1) {
                            isDoctor = true;
                        } else if (doctorCount != 0){
                            loadingLayout.setVisibility(View.GONE);
                            Toast.makeText(LoginActivity.this, doctorCount + " user accounts have same mobile number", Toast.LENGTH_SHORT).show();
                            isDoctor = false;
                            return;
                        } else {
                            isDoctor = false;
                        }

                        // Builds the stored form: the code of the first username character, then
                        // encryptPassword(password), then the username length. Example: username
                        // "nurse1" and password "ab" give "110" + "297298" + "6" = "1102972986";
                        // int + String + int concatenates left to right, so no addition happens.
                        String encodedPassword = (int)username.charAt(0) + encryptPassword(password) + username.length();
                        FileLogger.log("-db:encr- compared");

                        if (storedPassword.equals(encodedPassword)) {
                            if (privilegeTask.getStatus()== AsyncTask.Status.RUNNING) {
                                privilegeTask.cancel(true);
                            }
                            privilegeTask = new CheckAppPrivilegeTask();
                            privilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else {
                            loadingLayout.setVisibility(View.GONE);
                            passwordField.setError("Password Mismatch");
                            passwordField.requestFocus();
                        }
                    }

                } else {
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(LoginActivity.this, "Login Failed. Unable to get user login credentials", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception login.onPostExecute",e);
            }

        }

        /**
         * Clears old field errors and resets storedPassword and hasPrivilege, so values from an
         * earlier attempt cannot satisfy this attempt's comparison or privilege checks.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                phoneField.setError(null);
                passwordField.setError(null);
                nursingStationField.setError(null);
                messageText.setText("Logging In..");
                storedPassword = "";
                hasPrivilege = false;
                loadingLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception login.onPreExecute",e);
            }
        }

    }

    /**
     * Asks login/CheckUserPrivilegeOnly whether username holds privilege ID 700 and keeps the
     * answer in privilege. Error branches set privilege to 2 and show a retry snackbar.
     * doInBackground always returns an empty string, so onPostExecute decides from the privilege
     * field alone.
     */
    public class CheckAppPrivilegeTask extends AsyncTask {

        public final LoginActivity activity = LoginActivity.this;
        /**
         * Codes as onPostExecute reads them: 1 has privilege, 0 has none (also the value after
         * EmptyData), 11 account expired, locked or disabled, 2 check failed; any other value,
         * such as admin's 3, takes the final branch.
         */
        public int privilege;

        @Override
        public Object	doInBackground(Object... params) {

            String s="";

            try {

                // admin gets privilege 3 without a request, and in onPostExecute that value skips
                // CheckAppPrivilegeLockedTask.
                if (username.equals("admin")) {
                    hasPrivilege = true;
                    privilege = 3;
                } else {

                    JSONObject inputObject = new JSONObject();

                    inputObject.put("key",preferences.getString("api_key",""));
                    inputObject.put("_UserName",username);
                    inputObject.put("_AppPrivilegeID","700");

                    ApiClient apiClient = new ApiClient();
                    String response = apiClient.post(LoginActivity.this, "login/CheckUserPrivilegeOnly", inputObject);
                    FileLogger.log("s:" + response);
                    if (response.contains("EmptyData")) {
                        privilege = 0;
                    } else if (response.isEmpty()) {
                        // Each failure queues a notice and then a retry snackbar; runOnUiThread
                        // from this background thread posts them to the main queue in that order.
                        runOnUiThread(new PrivilegeCheckNoResponseNotice(this));
                        privilege = 2;
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, "Response unavailable",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new LoginPrivilegeRestartListener(this));
                        snackbar.show();
                        });
                    } else if (response.startsWith("APIException")) {
                        runOnUiThread(new PrivilegeCheckServerBusyNotice(this));
                        privilege = 2;
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar,"Server Busy",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new LoginPrivilegeReloadClick(this));
                        snackbar.show();
                        });
                    } else if (response.equals("Host unreachable")) {
                        runOnUiThread(new PrivilegeCheckHostUnreachableNotice(this));
                        privilege = 2;
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, "Host unreachable. Check connection.",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new LoginPrivilegeRefreshClick(this));
                        snackbar.show();
                        });
                    } else {
                        String res = ApiClient.parseResponse(response);

                        FileLogger.log("res:" + res);

                        if (res.startsWith("valid")) {

                            JSONObject resObject = new JSONObject(res.substring(res.indexOf(":") + 1));

                            // Only the first entry of UserPrivilegeFunctional is read; an empty
                            // array throws, and the catch reports a failed check (2).
                            JSONArray privilegeArray = resObject.getJSONArray("UserPrivilegeFunctional");

                            JSONObject privilegeObject = privilegeArray.getJSONObject(0);

                            privilege = privilegeObject.getInt("Privilege");

                        } else if (res.startsWith("Exception")) {
                            runOnUiThread(new PrivilegeCheckExceptionNotice(this));
                            privilege = 2;
                            runOnUiThread(() -> {
                            Snackbar snackbar = Snackbar.make(progressBar,res.substring(res.indexOf(":") + 1),Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("Retry", new LoginPrivilegeRetryClick(this));
                            snackbar.show();
                            });
                        } else {
                            privilege = 2;
                            runOnUiThread(() -> {
                            Snackbar snackbar = Snackbar.make(progressBar, "Something went wrong",Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("Retry", new LoginPrivilegeAgainClick(this));
                            snackbar.show();
                            });
                        }
                    }

                }

            } catch (Exception e) {
                // Any network or parsing exception counts as a failed check.
                FileLogger.logExceptionWithMessage("Exception CheckAppPrivilege.doibackground",e);
                privilege = 2;
            }

            return s;

        }

        /**
         * privilege 1 in confirm-password mode ends the flow in MainActivity; otherwise it sets
         * station DOC and moves on to CheckAppPrivilegeLockedTask. 0, 11 and 2 stop with a toast
         * and hide the overlay. Any other value skips the locked check: confirm mode goes to
         * MainActivity, doctor logins get ADMINDOC and CheckPrivilegeAllIpTask, and others get the
         * nursing-station selector.
         */
        @Override
        public void	onPostExecute(Object result) {

            String s = (String)result;

            try {

                FileLogger.log("result privilege:" + s);

                if (privilege == 1) {
                    hasPrivilege = true;
                    if (confirmPasswordMode) {
                        messageText.setText("Password confirmed");
                        navigateToMain();
                    } else {
                        // DOC is the station sent for doctor logins; for other logins the locked
                        // task opens the station selector, whose Start card replaces
                        // selectedStation with the chosen station.
                        selectedStation = "DOC";
                        if (appPrivilegeTask.getStatus()== AsyncTask.Status.RUNNING) {
                            appPrivilegeTask.cancel(true);
                        }
                        appPrivilegeTask = new CheckAppPrivilegeLockedTask();
                        appPrivilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                } else if (privilege == 0) {
                    hasPrivilege = false;
                    Toast.makeText(LoginActivity.this, "User doesn't have privilege for Contoso BSA app", Toast.LENGTH_SHORT).show();
                    loadingLayout.setVisibility(View.GONE);
                } else if (privilege == 11) {
                    hasPrivilege = false;
                    Toast.makeText(LoginActivity.this, "User Account Expired / Locked / Disabled", Toast.LENGTH_SHORT).show();
                    loadingLayout.setVisibility(View.GONE);
                } else if (privilege == 2) {
                    hasPrivilege = false;
                    Toast.makeText(LoginActivity.this, "Failed to check user privilege", Toast.LENGTH_SHORT).show();
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    if (confirmPasswordMode) {
                        messageText.setText("Password confirmed");
                        navigateToMain();
                    } else {
                        if (isDoctor) {
                            selectedStation = "ADMINDOC";
                            if (privilegeAllIpTask.getStatus()== AsyncTask.Status.RUNNING) {
                                privilegeAllIpTask.cancel(true);
                            }
                            privilegeAllIpTask = new CheckPrivilegeAllIpTask();
                            privilegeAllIpTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else {
                            setupNursingStationSelector();
                        }
                    }
                }

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception CheckAppPrivilege.onPostExecute",e);
            }

        }

        /**
         * privilege starts at 0, so an EmptyData answer reads as no privilege; listAllIp is
         * cleared here and set again only by CheckPrivilegeAllIpTask.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                privilege = 0;
                listAllIp = false;
                messageText.setText("Checking privileges..");
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception CheckAppPrivilege.onPreExecute",e);
            }
        }

    }

    /**
     * Sends the same request as CheckAppPrivilegeTask, but to
     * login/CheckUserPrivilegeLockedEnabledExpiry; CheckAppPrivilegeTask starts it after a
     * privilege of 1 outside confirm-password mode. admin again gets 3 without a request. Its
     * onPostExecute sends doctor logins to CheckPrivilegeAllIpTask and other logins to the
     * nursing-station selector.
     */
    public class CheckAppPrivilegeLockedTask extends AsyncTask {

        public final LoginActivity activity = LoginActivity.this;
        /**
         * Both fields refer to the same enclosing activity.
         */
        public final LoginActivity loginActivity = LoginActivity.this;
        /**
         * Read with the same codes as CheckAppPrivilegeTask.privilege: 1, 0, 11, 2, or any other
         * value for the final branch.
         */
        public int privilege;

        @Override
        public Object	doInBackground(Object... params) {

            String s="";

            try {

                if (username.equals("admin")) {
                    hasPrivilege = true;
                    privilege = 3;
                } else {

                    JSONObject inputObject = new JSONObject();

                    inputObject.put("key",preferences.getString("api_key",""));
                    inputObject.put("_UserName",username);
                    inputObject.put("_AppPrivilegeID","700");

                    ApiClient apiClient = new ApiClient();
                    String response = apiClient.post(LoginActivity.this, "login/CheckUserPrivilegeLockedEnabledExpiry", inputObject);
                    FileLogger.log("s:" + response);
                    if (response.contains("EmptyData")) {
                        privilege = 0;
                    } else if (response.isEmpty()) {
                        runOnUiThread(new PrivilegeFailedRunnable2(this));
                        privilege = 2;
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, "Response unavailable",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new LoginTaskClickListener(this));
                        snackbar.show();
                        });
                    } else if (response.startsWith("APIException")) {
                        runOnUiThread(new PrivilegeFailedRunnable(this));
                        privilege = 2;
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar,"Server Busy",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new LoginAsyncClickListener(this));
                        snackbar.show();
                        });
                    } else if (response.equals("Host unreachable")) {
                        runOnUiThread(new PrivilegeCheckRunnable(this));
                        privilege = 2;
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, "Host unreachable. Check connection.",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new LoginCheckRestartClickListener(this));
                        snackbar.show();
                        });
                    } else {
                        String res = ApiClient.parseResponse(response);

                        FileLogger.log("res:" + res);

                        if (res.startsWith("valid")) {

                            JSONObject resObject = new JSONObject(res.substring(res.indexOf(":") + 1));

                            JSONArray privilegeArray = resObject.getJSONArray("UserPrivilegeFunctional");

                            JSONObject privilegeObject = privilegeArray.getJSONObject(0);

                            privilege = privilegeObject.getInt("Privilege");

                        } else if (res.startsWith("Exception")) {
                            runOnUiThread(new LoginCheckFailedRunnable(this));
                            privilege = 2;
                            runOnUiThread(() -> {
                            Snackbar snackbar = Snackbar.make(progressBar,res.substring(res.indexOf(":") + 1),Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("Retry", new LoginCheckRetryClickListener(this));
                            snackbar.show();
                            });
                        } else {
                            privilege = 2;
                            runOnUiThread(() -> {
                            Snackbar snackbar = Snackbar.make(progressBar, "Something went wrong",Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("Retry", new LoginCheckRetryOnClick(this));
                            snackbar.show();
                            });
                        }
                    }

                }

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception CheckAppPrivilege.doibackground",e);
                privilege = 2;
            }

            return s;

        }

        @Override
        public void	onPostExecute(Object result) {

            String s = (String)result;

            try {

                FileLogger.log("result privilege:" + s);

                if (privilege == 1) {
                    hasPrivilege = true;
                    if (confirmPasswordMode) {
                        messageText.setText("Password confirmed");
                        navigateToMain();
                    } else {
                        // Doctor logins keep station DOC and go on to CheckPrivilegeAllIpTask;
                        // other logins choose a nursing station.
                        if (isDoctor) {
                            selectedStation = "DOC";
                            if (privilegeAllIpTask.getStatus()== AsyncTask.Status.RUNNING) {
                                privilegeAllIpTask.cancel(true);
                            }
                            privilegeAllIpTask = new CheckPrivilegeAllIpTask();
                            privilegeAllIpTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else {
                            setupNursingStationSelector();
                        }
                    }
                } else if (privilege == 0) {
                    hasPrivilege = false;
                    Toast.makeText(LoginActivity.this, "User doesn't have privilege to use the app", Toast.LENGTH_SHORT).show();
                    loadingLayout.setVisibility(View.GONE);
                } else if (privilege == 11) {
                    hasPrivilege = false;
                    Toast.makeText(LoginActivity.this, "User Account Expired / Locked / Disabled", Toast.LENGTH_SHORT).show();
                    loadingLayout.setVisibility(View.GONE);
                } else if (privilege == 2) {
                    hasPrivilege = false;
                    Toast.makeText(LoginActivity.this, "Failed to check privilege", Toast.LENGTH_SHORT).show();
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    // Values outside 0, 1, 2 and 11, such as admin's 3, take the same routing but
                    // give doctor logins station ADMINDOC.
                    if (confirmPasswordMode) {
                        messageText.setText("Password confirmed");
                        navigateToMain();
                    } else {
                        if (isDoctor) {
                            selectedStation = "ADMINDOC";
                            if (privilegeAllIpTask.getStatus()== AsyncTask.Status.RUNNING) {
                                privilegeAllIpTask.cancel(true);
                            }
                            privilegeAllIpTask = new CheckPrivilegeAllIpTask();
                            privilegeAllIpTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else {
                            setupNursingStationSelector();
                        }
                    }
                }

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception CheckAppPrivilege.onPostExecute",e);
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                privilege = 0;
                messageText.setText("Checking account status..");
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception CheckPrivilegeAllip.onPreExecute",e);
            }
        }

    }

    /**
     * Checks privilege ID 702 through login/CheckUserPrivilegeOnly and turns the answer into
     * listAllIp, which decides whether LoadDoctorNamesTask calls login/GetDoctorNames or
     * login/GetDoctorNamesByDepartment. Any outcome except a failed check (2) goes on to
     * SaveLoginHistoryTask.
     */
    public class CheckPrivilegeAllIpTask extends AsyncTask {

        public final LoginActivity activity = LoginActivity.this;
        public int privilege;

        @Override
        public Object	doInBackground(Object... params) {

            String s="";

            try {

                // admin is granted this privilege without a request, so an admin doctor login that
                // reaches this task always gets listAllIp.
                if (username.equals("admin")) {
                    privilege = 1;
                } else {

                    JSONObject inputObject = new JSONObject();

                    inputObject.put("key",preferences.getString("api_key",""));
                    inputObject.put("_UserName",username);
                    inputObject.put("_AppPrivilegeID","702");

                    ApiClient apiClient = new ApiClient();
                    String response = apiClient.post(LoginActivity.this, "login/CheckUserPrivilegeOnly", inputObject);
                    FileLogger.log("s:" + response);
                    if (response.contains("EmptyData")) {
                        privilege = 0;
                    } else if (response.isEmpty()) {
                        runOnUiThread(new PrivilegeAllIpNoResponseNotice(this));
                        privilege = 2;
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, "Response unavailable",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new PrivilegeAllIpNoResponseRetryClick(this));
                        snackbar.show();
                        });
                    } else if (response.startsWith("APIException")) {
                        runOnUiThread(new PrivilegeAllIpServerBusyNotice(this));
                        privilege = 2;
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar,"Server Busy",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new PrivilegeAllIpServerBusyRetryClick(this));
                        snackbar.show();
                        });
                    } else if (response.equals("Host unreachable")) {
                        runOnUiThread(new PrivilegeAllIpHostUnreachableNotice(this));
                        privilege = 2;
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, "Host unreachable. Check connection.",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new PrivilegeAllIpHostUnreachableRetryClick(this));
                        snackbar.show();
                        });
                    } else {
                        String res = ApiClient.parseResponse(response);

                        FileLogger.log("res:" + res);

                        if (res.startsWith("valid")) {

                            JSONObject resObject = new JSONObject(res.substring(res.indexOf(":") + 1));

                            JSONArray privilegeArray = resObject.getJSONArray("UserPrivilegeFunctional");

                            JSONObject privilegeObject = privilegeArray.getJSONObject(0);

                            privilege = privilegeObject.getInt("Privilege");

                        } else if (res.startsWith("Exception")) {
                            runOnUiThread(new PrivilegeAllIpExceptionNotice(this));
                            privilege = 2;
                            runOnUiThread(() -> {
                            Snackbar snackbar = Snackbar.make(progressBar,res.substring(res.indexOf(":") + 1),Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("Retry", new PrivilegeAllIpExceptionRetryClick(this));
                            snackbar.show();
                            });
                        } else {
                            privilege = 2;
                            runOnUiThread(() -> {
                            Snackbar snackbar = Snackbar.make(progressBar, "Something went wrong on Privilege",Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("Retry", new PrivilegeAllIpUnknownResponseRetryClick(this));
                            snackbar.show();
                            });
                        }
                    }

                }

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception CheckPrivilegeallip.doibackground",e);
                privilege = 2;
            }

            return s;

        }

        @Override
        public void	onPostExecute(Object result) {

            String s = (String)result;

            try {

                FileLogger.log("result privilege:" + s);

                // 1 sets listAllIp; 2 stops with a retry snackbar and leaves the loading overlay
                // up; every other value, 0 and 11 included, clears listAllIp and still saves the
                // login history, so lacking this privilege does not block the login.
                if (privilege == 1) {
                    listAllIp = true;
                    if (loginHistoryTask.getStatus()== AsyncTask.Status.RUNNING) {
                        loginHistoryTask.cancel(true);
                    }
                    loginHistoryTask = new SaveLoginHistoryTask();
                    loginHistoryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else if (privilege == 2) {
                    Snackbar snackbar = Snackbar.make(progressBar, "Extra privilege check failed",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new PrivilegeAllIpFailedRetryClick(this));
                    snackbar.show();
                } else {
                    listAllIp = false;
                    if (loginHistoryTask.getStatus()== AsyncTask.Status.RUNNING) {
                        loginHistoryTask.cancel(true);
                    }
                    loginHistoryTask = new SaveLoginHistoryTask();
                    loginHistoryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception CheckPrivilegeallip.onPostExecute",e);
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                privilege = 0;
                messageText.setText("Checking privileges..");
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception CheckPrivilegeAllip.onPreExecute",e);
            }
        }

    }

    /**
     * Downloads the nursing-station list, replaces the nursing_stations table with it and fills
     * nursingStationMenu to match, with item IDs from 0. It must run after
     * setupNursingStationSelector has created nursingStationMenu, because the UI-thread steps here
     * use that menu. hasNursingStations is set only once a station has been read, and decides what
     * onPostExecute shows.
     */
    public class LoadNursingStationsTask extends AsyncTask {

        public final LoginActivity activity = LoginActivity.this;
        public boolean hasNursingStations;

        @Override
        public Object	doInBackground(Object... params) {

            String s="";

            try {

                JSONObject inputObject = new JSONObject();

                inputObject.put("key",preferences.getString("api_key",""));

                ApiClient apiClient = new ApiClient();
                String response = apiClient.post(LoginActivity.this, "login/GetNursingStation", inputObject);
                FileLogger.log("s:" + response);
                if (response.contains("EmptyData")) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Not found any nursing station",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new NursingStationsEmptyDataRetryClick(this));
                    snackbar.show();
                    });
                } else if (response.isEmpty()) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Response unavailable",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new NursingStationsNoResponseRetryClick(this));
                    snackbar.show();
                    });
                } else if (response.startsWith("APIException")) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Server Busy",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new NursingStationsServerBusyRetryClick(this));
                    snackbar.show();
                    });
                } else if (response.equals("Host unreachable")) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Host unreachable. Check connection.",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new NursingStationsHostUnreachableRetryClick(this));
                    snackbar.show();
                    });
                } else {
                    String res = ApiClient.parseResponse(response);

                    FileLogger.log("res:" + res);
                    FileLogger.log("res sub:" + res.substring(res.indexOf(":") + 1));

                    if (res.startsWith("valid")) {

                        JSONObject resObject = new JSONObject(res.substring(res.indexOf(":") + 1));

                        JSONArray nursingStationsArray = resObject.getJSONArray("NursingSt");

                        // Menu changes are posted to the UI thread in order, so this clear runs
                        // before the adds queued in the loop below.
                        runOnUiThread(() -> nursingStationMenu.getMenu().clear());

                        dbHelper.open();

                        // The table is emptied before inserting, so the local copy mirrors the
                        // latest download that setupNursingStationSelector reads next time.
                        dbHelper.deleteAll("nursing_stations");

                        for (int i=0;i<nursingStationsArray.length();i++) {
                            hasNursingStations = true;
                            JSONObject nursingStationObject = nursingStationsArray.getJSONObject(i);
                            String nursingStation = nursingStationObject.getString("NursingSt");

                            dbHelper.insertName("nursing_stations",nursingStation);

                            FileLogger.log(nursingStation);

                            // A per-iteration copy of i, needed because the lambda can capture
                            // only an effectively final variable; it becomes the menu item's ID.
                            int item = i;
                            runOnUiThread(() -> nursingStationMenu.getMenu().add(Menu.NONE, item, Menu.NONE, nursingStation));
                        }

                        dbHelper.helper.close();

                    } else if (res.startsWith("Exception")) {
                        runOnUiThread(() -> {
                        // Here the whole parsed text, prefix included, is shown, unlike the tasks
                        // that show only the part after the colon.
                        Snackbar snackbar = Snackbar.make(progressBar, res, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new NursingStationsExceptionRetryClick(this));
                        snackbar.show();
                        });
                    } else {
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, "Something went wrong",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new NursingStationsUnknownResponseRetryClick(this));
                        snackbar.show();
                        });
                    }
                }

            } catch (Exception e) {
                // A failure keeps hasNursingStations as set so far, so onPostExecute still opens
                // the selector if at least one station was read before the exception.
                FileLogger.logExceptionWithMessage("Exception LoadNS.doinbackground ",e);
            }

            return s;

        }

        /**
         * Hides the progress bar in every case; with stations it shows the selector and clears the
         * field so a station must be picked again, otherwise only a toast appears and the layout
         * keeps its current visibility.
         */
        @Override
        public void onPostExecute(Object result) {

            String s = (String)result;
            try {
                progressBar.setVisibility(View.GONE);
                if (hasNursingStations) {
                    nursingStationLayout.setVisibility(View.VISIBLE);
                    nursingStationField.setText("");
                } else {
                    Toast.makeText(LoginActivity.this, "Nursing station list is empty", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception LoadNS post",e);
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                FileLogger.log("LoadNS");
                hasNursingStations = false;
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception LoadNS.onPreExecute",e);
            }
        }

    }

    /**
     * Final step of a doctor login: downloads doctor names into the doctorNames table and, when at
     * least one name was read and SaveLoginHistoryTask left a non-zero sessionId, saves the login
     * to preferences and opens MainActivity.
     */
    public class LoadDoctorNamesTask extends AsyncTask {

        public final LoginActivity activity = LoginActivity.this;
        public boolean hasDoctorNames;

        @Override
        public Object	doInBackground(Object... params) {

            String s="", method;

            try {

                JSONObject inputObject = new JSONObject();

                // With listAllIp the request carries only the key; otherwise
                // login/GetDoctorNamesByDepartment also receives the username.
                if (listAllIp) {
                    method = "login/GetDoctorNames";
                    inputObject.put("key", preferences.getString("api_key", ""));
                } else {
                    method = "login/GetDoctorNamesByDepartment";
                    inputObject.put("key", preferences.getString("api_key", ""));
                    inputObject.put("Username", username);
                }

                ApiClient apiClient = new ApiClient();
                String response = apiClient.post(LoginActivity.this, method, inputObject);
                FileLogger.log("s:" + response);
                if (response.contains("EmptyData")) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Not found any Doctors",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new DoctorNamesEmptyDataRetryClick(this));
                    snackbar.show();
                    });
                } else if (response.startsWith("APIException")) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Server Busy",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new DoctorNamesServerBusyRetryClick(this));
                    snackbar.show();
                    });
                } else if (response.equals("Host unreachable")) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Host unreachable. Check connection.",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new DoctorNamesHostUnreachableRetryClick(this));
                    snackbar.show();
                    });
                } else {
                    String res = ApiClient.parseResponse(response);

                    FileLogger.log("res:" + res);
                    FileLogger.log("res sub:" + res.substring(res.indexOf(":") + 1));

                    if (res.startsWith("valid")) {

                        JSONObject resObject = new JSONObject(res.substring(res.indexOf(":") + 1));

                        JSONArray namesArray = resObject.getJSONArray("DoctorNames");

                        dbHelper.open();

                        dbHelper.deleteAll("doctorNames");

                        // With listAllIp the fixed entry -- All PATIENTS -- is stored ahead of the
                        // names; it does not set hasDoctorNames, so an empty download still counts
                        // as no doctors.
                        if (listAllIp) {
                            dbHelper.insertName("doctorNames","-- All PATIENTS --");
                        }

                        for (int i=0;i<namesArray.length();i++) {
                            hasDoctorNames = true;

                            JSONObject doctorObject = namesArray.getJSONObject(i);
                            String doctorName = doctorObject.getString("Name");

                            dbHelper.insertName("doctorNames",doctorName);
                        }

                        dbHelper.helper.close();
                    } else if (res.startsWith("Exception")) {
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, res, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new DoctorNamesExceptionRetryClick(this));
                        snackbar.show();
                        });
                    } else {
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, "Something went wrong",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new DoctorNamesUnknownResponseRetryClick(this));
                        snackbar.show();
                        });
                    }
                }

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception LoadDN.doinbackground ",e);
            }

            return s;

        }

        /**
         * Needs both a doctor name and a session: names loaded with sessionId 0 give the Invalid
         * Session ID toast, and the loading overlay stays up in both failure branches.
         */
        @Override
        public void onPostExecute(Object result) {

            String s = (String)result;
            try {
                if (hasDoctorNames) {
                    if (sessionId != 0) {
                        // The login is saved with an empty nursing_station because doctor logins
                        // never reach the station selector; commit writes synchronously before
                        // MainActivity starts.
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        prefEditor.putBoolean("is_logged_in",true);
                        prefEditor.putBoolean("list_all_ip",listAllIp);
                        prefEditor.putBoolean("is_doctor",isDoctor);
                        prefEditor.putString("username",username);
                        prefEditor.putString("phone_number", phoneNumber);
                        prefEditor.putString("nursing_station", "");
                        prefEditor.putInt("session_id", sessionId);
                        AppUtils.errorMessage = "";
                        prefEditor.commit();
                        loadingImage.setVisibility(View.GONE);
                        messageText.setText("Login Successful");
                        checkImage.setAlpha(0f);
                        checkImage.setVisibility(View.VISIBLE);
                        // The check mark fades in over 400 ms after a 200 ms delay, so it finishes
                        // at 600 ms, while navigateToMain waits 1000 ms before switching screens.
                        checkImage.animate().alpha(1f).setStartDelay(200).setDuration(400);
                        navigateToMain();
                    } else {
                        Toast.makeText(LoginActivity.this, "Invalid Session ID", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "Can't find any doctors", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception LoadDN post",e);
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                FileLogger.log("LoadDN");
                hasDoctorNames = false;
                messageText.setText("Loading User Data..");
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception LoadDN.onPreExecute",e);
            }
        }

    }

    /**
     * Records the login on the server with the device details gathered in onPreExecute,
     * selectedStation and geoLocation, and keeps the returned session ID in the activity's
     * sessionId. onPostExecute then hands doctor logins to LoadDoctorNamesTask and completes other
     * logins itself. It is started by CheckPrivilegeAllIpTask or by the nursing-station Start
     * card.
     */
    public class SaveLoginHistoryTask extends AsyncTask {

        public final LoginActivity activity = LoginActivity.this;
        /**
         * Gathered on the UI thread in onPreExecute and read in doInBackground; an exception there
         * leaves the failing value and those set after it unset.
         */
        public String appVersion, osVersion, ipAddress, deviceId;

        @Override
        public Object	doInBackground(Object... params) {

            String s="";

            try {

                JSONObject inputObject = new JSONObject();

                inputObject.put("key",preferences.getString("api_key",""));
                inputObject.put("_UserID",username);
                inputObject.put("_AppCode", "BSA");
                inputObject.put("_AppVersion",appVersion);
                inputObject.put("_DeviceID", deviceId);
                inputObject.put("_OSVersion", osVersion);
                inputObject.put("_IPAddress", ipAddress);
                inputObject.put("_NursingStation",selectedStation);
                inputObject.put("_GeoLocation",geoLocation);

                // A missing push token only raises a toast; the request still goes out with an
                // empty token field.
                String token = preferences.getString("token","");
                if (token.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "Token not found", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                inputObject.put("_FirebaseToken",token);

                ApiClient apiClient = new ApiClient();
                String response = apiClient.post(LoginActivity.this, "login/WriteUserLoginHistoryBSA", inputObject);
                FileLogger.log("s:" + response);
                if (response.contains("EmptyData")) {
                    runOnUiThread(new LoginHistorySaveFailedNotice(this));
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Empty Data",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new LoginHistoryRetryClick(this));
                    snackbar.show();
                    });
                } else if (response.isEmpty()) {
                    runOnUiThread(new LoginHistoryErrorNotice(this));
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Response unavailable",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new LoginHistoryRefreshClick(this));
                    snackbar.show();
                    });
                } else if (response.startsWith("APIException")) {
                    runOnUiThread(new LoginHistoryFailureNotice(this));
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Server Busy",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new LoginHistoryAgainClick(this));
                    snackbar.show();
                    });
                } else if (response.equals("Host unreachable")) {
                    runOnUiThread(new LoginHistoryHostUnreachableNotice(this));
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Host unreachable. Check connection.",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new LoginHistoryHostUnreachableRetryClick(this));
                    snackbar.show();
                    });
                } else {
                    String res = ApiClient.parseResponse(response);

                    FileLogger.log("res:" + res);

                    if (res.startsWith("valid")) {

                        JSONObject resObject = new JSONObject(res.substring(res.indexOf(":") + 1));
                        // The session ID comes from the first element of the SessionID array;
                        // every other outcome leaves sessionId at the 0 set in onPreExecute.
                        JSONArray resArray = resObject.getJSONArray("SessionID");
                        resObject = resArray.getJSONObject(0);
                        sessionId = resObject.getInt("SessionID");
                        FileLogger.log("sessionid:" + sessionId);

                    } else if (res.startsWith("Exception")) {
                        runOnUiThread(new LoginHistoryExceptionNotice(this));
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar,res.substring(res.indexOf(":") + 1),Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new LoginHistoryReloadClick(this));
                        snackbar.show();
                        });
                    } else {
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, "Something went wrong",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new LoginHistoryRestartClick(this));
                        snackbar.show();
                        });
                    }
                }

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception insert log.doInBackground",e);
                // An exception leaves sessionId 0, so a non-doctor login stops in onPostExecute
                // and a doctor login stops at LoadDoctorNamesTask's session check.
                runOnUiThread(new LoginHistoryFailedNotice(this));
            }

            return s;

        }

        /**
         * Doctor logins always go on to LoadDoctorNamesTask, which does its own sessionId check;
         * other logins are saved and opened only with a non-zero sessionId, otherwise nothing more
         * happens here and the loading overlay stays up.
         */
        @Override
        public void onPostExecute(Object result) {

            String s = (String)result;
            try {
                FileLogger.log("result insert log:" + s);

                if (isDoctor) {
                    if (doctorNamesTask.getStatus()== AsyncTask.Status.RUNNING) {
                        doctorNamesTask.cancel(true);
                    }
                    doctorNamesTask = new LoadDoctorNamesTask();
                    doctorNamesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    if (sessionId != 0) {
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        prefEditor.putBoolean("is_logged_in", true);
                        prefEditor.putBoolean("list_all_ip", listAllIp);
                        prefEditor.putBoolean("is_doctor", isDoctor);
                        prefEditor.putString("username", username);
                        prefEditor.putString("phone_number", phoneNumber);
                        // nursing_station keeps the chosen station, which
                        // setupNursingStationSelector fills in as the default on the next
                        // selection.
                        prefEditor.putString("nursing_station", selectedStation);
                        prefEditor.putInt("session_id", sessionId);
                        prefEditor.putBoolean("token_updated", true);
                        prefEditor.commit();
                        AppUtils.sessionToken = "";
                        loadingImage.setVisibility(View.GONE);
                        messageText.setText("Login Successful");
                        checkImage.setAlpha(0f);
                        checkImage.setVisibility(View.VISIBLE);
                        checkImage.animate().alpha(1f).setStartDelay(200).setDuration(400);
                        navigateToMain();
                    }
                }
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception save login history.onPostExecute", e);
                messageText.setText("Saving login history failed");
            }

        }

        /**
         * Saves the last interaction time and resets sessionId to 0 before the request, so an ID
         * left from an earlier run cannot complete this login.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                AppUtils.saveLastInteractionTime(LoginActivity.this);
                messageText.setText("Saving login history..");
                osVersion = Build.VERSION.RELEASE;
                ipAddress = getDeviceIpAddress();
                deviceId = preferences.getString("device_id","");
                sessionId = 0;
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception insert log.onPreExecute",e);
            }
        }

    }

    /**
     * Ends the saved session on the server for the different-user button in confirm-password mode.
     * It reads the session ID and last interaction time from preferences, and when any entry of
     * ResultLogOutAt has Result 1 it clears the login through AppUtils.logout and restarts this
     * screen; otherwise a toast reports the failure.
     */
    public class LogOutTask extends AsyncTask {

        public final LoginActivity activity = LoginActivity.this;
        /**
         * Shadows the activity's sessionId: inside this task the name means the value read from
         * preferences, and the activity field is not touched.
         */
        public int sessionId;
        public String lastInteractionTime;
        /**
         * Starts false on each new instance and turns true at the first result entry equal to 1.
         */
        public boolean loggedOut = false;

        @Override
        public Object	doInBackground(Object... params) {

            String s="";

            try {

                JSONObject inputObject = new JSONObject();

                inputObject.put("key",preferences.getString("api_key",""));
                inputObject.put("_SessionID",sessionId);
                inputObject.put("_DateTime",lastInteractionTime);

                ApiClient apiClient = new ApiClient();
                String response = apiClient.post(LoginActivity.this, "Login/LogOutAt", inputObject);
                FileLogger.log("s:" + response);
                if (response.contains("EmptyData")) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Empty Result",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new LogOutEmptyDataRetryClick(this));
                    snackbar.show();
                    });
                } else if (response.isEmpty()) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Response unavailable",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new LogOutNoResponseRetryClick(this));
                    snackbar.show();
                    });
                } else if (response.startsWith("APIException")) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Server Busy",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new LogOutServerBusyRetryClick(this));
                    snackbar.show();
                    });
                } else if (response.equals("Host unreachable")) {
                    runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(progressBar, "Host unreachable. Check connection.",Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new LogOutHostUnreachableRetryClick(this));
                    snackbar.show();
                    });
                } else {
                    String res = ApiClient.parseResponse(response);

                    FileLogger.log("res:" + res);

                    if (res.startsWith("valid")) {

                        JSONObject resObject = new JSONObject(res.substring(res.indexOf(":") + 1));
                        JSONArray resArray = resObject.getJSONArray("ResultLogOutAt");
                        // Stops reading at the first Result of 1; for example results [0, 1, 0]
                        // read two entries, set loggedOut and break on the third pass.
                        for (int i=0;i<resArray.length();i++) {
                            if (!loggedOut) {
                                resObject = resArray.getJSONObject(i);
                                if (resObject.getInt("Result") == 1) {
                                    loggedOut = true;
                                }
                            } else break;
                        }

                    } else if (res.startsWith("Exception")) {
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar,res.substring(res.indexOf(":") + 1),Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new LogOutExceptionRetryClick(this));
                        snackbar.show();
                        });
                    } else {
                        runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar.make(progressBar, "Something went wrong",Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new LogOutUnknownResponseRetryClick(this));
                        snackbar.show();
                        });
                    }
                }

            } catch (Exception e) {
                // Exceptions are only printed, leaving loggedOut false, so onPostExecute shows the
                // error toast.
                e.printStackTrace();
            }

            return s;

        }

        @Override
        public void onPostExecute(Object result) {

            String s = (String)result;
            try {
                // Restarting LoginActivity with a plain intent drops the confirm_password extra,
                // so the new screen is a normal sign-in, and finish removes this one.
                if (loggedOut) {
                    logOutSnackbar.dismiss();
                    AppUtils.logout(LoginActivity.this);
                    startActivity(new Intent(LoginActivity.this, LoginActivity.class));
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, "Error in updating log", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception update log.onPostExecute",e);
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                // With nothing saved, preferences give session 0 and an empty time, and these
                // values are sent unchanged.
                sessionId = preferences.getInt("session_id",0);
                lastInteractionTime = preferences.getString("last_interaction_time","");
                logOutSnackbar = Snackbar.make(phoneField,"Logging Out.. Please wait for confirmation",Snackbar.LENGTH_INDEFINITE);
                logOutSnackbar.show();
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception insert log.onPreExecute",e);
            }
        }

    }

    /**
     * These client callbacks do nothing; requestLocationUpdates acts only on the settings result
     * callback.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    /**
     * Runs the location-settings check once onCreate has finished, on each creation of the screen.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        requestLocationUpdates();
    }

    // asks the user to turn on location if the settings do not satisfy the request
    public synchronized void requestLocationUpdates() {
        // A new GoogleApiClient is built for each check and disconnected in its result callback,
        // so calls from onPostCreate and from the retry dialog do not share a client.
        try {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(LoginActivity.this);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            final GoogleApiClient googleApiClient = builder.build();
            googleApiClient.connect();

            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(100);
            // 30 * 1000 ms is 30 seconds and 5 * 1000 ms is 5 seconds; these only describe the
            // request whose settings are checked, and no updates are subscribed through it here.
            locationRequest.setInterval(30 * 1000L);
            locationRequest.setFastestInterval(5 * 1000L);

            ArrayList<LocationRequest> l = new ArrayList<LocationRequest>();
            l.add(locationRequest);

            // The settings request wraps the single LocationRequest; its result decides whether a
            // resolution dialog is needed.
            LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                    .addAllLocationRequests(l)
                    .setAlwaysShow(true)
                    .build();
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, settingsRequest);

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult h) {
                    Status s = h.getStatus();
                    int statusCode = s.getStatusCode();
                    // SUCCESS needs nothing; RESOLUTION_REQUIRED opens the system dialog with
                    // gpsRequestCode, so a cancel comes back to onActivityResult; other codes are
                    // ignored. The client is disconnected after the switch.
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                if (s.hasResolution()) {
                                    LoginActivity.this.startIntentSenderForResult(s.getResolution().getIntentSender(), gpsRequestCode, null, 0, 0, 0);
                                }
                            } catch (IntentSender.SendIntentException e) {
                                //ignore
                            }
                            break;
                    }
                    googleApiClient.disconnect();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar snackbar = Snackbar.make(phoneField, e.getMessage(),Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    /**
     * Writes each character as its decimal code prefixed by that code's digit count. Example: "ab"
     * has codes 97 and 98, giving "297" + "298" = "297298", and "é" (233) adds "3233"; an empty
     * string gives an empty result. LoginTask wraps this with username details before comparing it
     * with the server copy.
     */
    public final String encryptPassword(String pwd) {
        String tempPwd="", encrPwd = "";

        for (int i=0;i<pwd.length();i++) {
            tempPwd = "" + (int)pwd.charAt(i);
            encrPwd+=("" + tempPwd.length()) + tempPwd;
        }

        return encrPwd;
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces and their addresses
     * are listed, skipping IPv6 entries; a SocketException or no match gives an empty string.
     */
    public String getDeviceIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        String ip =  addr.getHostAddress();
                        FileLogger.log("device ip:" + ip);
                        return ip;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Switches from the login form to the nursing-station picker for non-doctor logins. It builds
     * a fresh popup menu from the cached nursing_stations table, or downloads the list when the
     * table is empty, then wires the station field and the Start card, which starts
     * SaveLoginHistoryTask with the chosen station. It changes views, so it runs on the UI thread.
     */
    public void setupNursingStationSelector() {
        loadingLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.GONE);

        dbHelper.open();

        // Counts the cached stations first, so an empty table starts a download instead of showing
        // an empty menu.
        Cursor countCursor = dbHelper.database.rawQuery("select count(name) from nursing_stations",null);

        int	recordCount = 0;

        if (countCursor.moveToFirst())  {
            recordCount = countCursor.getInt(0);
        }
        countCursor.close();

        dbHelper.helper.close();

        // A new menu is created on each call and must exist before LoadNursingStationsTask runs,
        // because that task fills it.
        nursingStationMenu = new PopupMenu(LoginActivity.this, nursingStationField);

        if (recordCount>0) {

            nursingStationMenu.getMenu().clear();

            dbHelper.open();

            Cursor nursingCursor = dbHelper.queryAllOrdered("nursing_stations");

            if (nursingCursor.moveToFirst()) {

                int i=0;

                // Item IDs follow the cursor order from 0, matching the IDs
                // LoadNursingStationsTask assigns.
                do {

                    nursingStationMenu.getMenu().add(Menu.NONE, i, Menu.NONE, nursingCursor.getString(0));
                    i++;

                } while(nursingCursor.moveToNext());
                nursingCursor.close();
                dbHelper.helper.close();

                progressBar.setVisibility(View.GONE);
                nursingStationLayout.setVisibility(View.VISIBLE);

                // Fills in the station saved by the last non-doctor login, or leaves the field
                // empty.
                nursingStationField.setText(preferences.getString("nursing_station",""));
            } else {
                // A positive count whose cursor has no first row also falls back to a download.
                if (nursingStationTask.getStatus()== AsyncTask.Status.RUNNING) {
                    nursingStationTask.cancel(true);
                }
                nursingStationTask = new LoadNursingStationsTask();
                nursingStationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

        } else {
            if (nursingStationTask.getStatus()== AsyncTask.Status.RUNNING) {
                nursingStationTask.cancel(true);
            }
            nursingStationTask = new LoadNursingStationsTask();
            nursingStationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        final CardView nursingStationCard = findViewById(R.id.cardViewStart);

        nursingStationCard.setBackgroundResource(R.drawable.bg_login_button);

        nursingStationMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                nursingStationField.setText(item.getTitle());
                nursingStationField.setError(null);
                return true;
            }
        });

        // An empty field loses focus on dismiss, so focusing it again reopens the menu through the
        // focus listener below.
        nursingStationMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override public void onDismiss(PopupMenu menu) {
                try {
                    if (nursingStationField.getText().toString().trim().isEmpty()) {
                        nursingStationField.clearFocus();
                    }
                } catch (Exception e) {
                    FileLogger.logExceptionWithMessage("popupNS ondismiss listener",e);
                }
            }
        });

        nursingStationField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nursingStationMenu.show();
            }
        });

        // Focus acts as a tap: after the Start card's Choose one error calls requestFocus, this
        // listener calls callOnClick and the menu opens.
        nursingStationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    if (hasFocus) {
                        nursingStationField.callOnClick();
                    }
                } catch (Exception e) {
                    FileLogger.logExceptionWithMessage("editnstation on focuschange listener",e);
                }
            }
        });

        // A long press offers a reload menu that downloads the station list again and refills the
        // same nursingStationMenu.
        nursingStationField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    reloadMenu = new PopupMenu(LoginActivity.this, nursingStationField);

                    reloadMenu.inflate(R.menu.menu_reload);

                    reloadMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() != R.id.menuReload) {
                                return false;
                            }
                            if (nursingStationTask.getStatus()== AsyncTask.Status.RUNNING) {
                                nursingStationTask.cancel(true);
                            }
                            nursingStationTask = new LoadNursingStationsTask();
                            nursingStationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            return true;
                        }
                    });

                    reloadMenu.show();
                } catch (Exception e) {
                    FileLogger.logExceptionWithMessage("holder.textviewoptions click",e);
                }
                return false;
            }
        });

        // The Start card takes the field's trimmed text as selectedStation; an empty choice shows
        // Choose one and refocuses the field, which reopens the menu.
        nursingStationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedStation = nursingStationField.getText().toString().trim();
                if (selectedStation.isEmpty()) {
                    nursingStationField.setError("Choose one");
                    nursingStationField.requestFocus();
                } else {
                    loadingLayout.setVisibility(View.VISIBLE);
                    if (loginHistoryTask.getStatus()== AsyncTask.Status.RUNNING) {
                        loginHistoryTask.cancel(true);
                    }
                    loginHistoryTask = new SaveLoginHistoryTask();
                    loginHistoryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
        });

    }

    /**
     * Waits one second on a Handler bound to the calling thread's looper (every caller is an
     * onPostExecute, so the UI thread), then hides the overlay, opens MainActivity with the
     * slide-up animation and finishes this screen so Back does not return to the login.
     */
    public void	navigateToMain() {
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {

                loadingLayout.setVisibility(View.GONE);
                Intent mainActivity = new Intent(LoginActivity.this,MainActivity.class);
                startActivity(mainActivity);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                finish();
            }
        }, 1000L);

    }

}
