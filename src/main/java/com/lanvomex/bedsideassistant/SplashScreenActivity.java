/*
 * Runs app startup from the splash screen. It first makes sure three runtime permissions are
 * granted, then saves a device identifier in shared preferences. If no host is saved yet, it shows
 * a host form that POSTs to the host's CreateKey endpoint through Volley and saves the returned
 * access key. With a saved host and a logged-in user, PrivilegeCheckTask decides among the main
 * screen, password confirmation, an identity prompt and a failure message. LogOutTask and
 * PrivilegeCheckTask read and write the same preferences object that onCreate assigns, so onCreate
 * must run before either task.
 */
package com.lanvomex.bedsideassistant;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import com.android.volley.toolbox.Volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import app.ui.ShowToastRunnable;
import app.ui.SplashLogOutExceptionRetryClick;
import app.ui.SplashUnknownResponseRunnable;
import app.ui.SplashLogOutUnknownResponseRetryClick;
import app.ui.SplashExitDialogClick;
import app.ui.SplashAppSettingsClick;
import app.ui.SplashNavigateToLoginTask;
import app.ui.SplashContinueDialogClick;
import app.ui.SplashLaunchIntentTask;
import app.ui.SplashRestartClick;
import app.ui.SplashReloadClick;
import app.ui.SplashTokenToast;
import app.ui.ToastMessageTask;
import app.ui.SplashRetryClick;
import app.ui.SplashUnknownResponseTask;
import app.ui.SplashRestartClick2;
import app.ui.ConfirmPasswordRedirectTask;
import app.ui.SplashRetryDialogClick;
import app.ui.RetrySnackbarRunnable;
import app.ui.SplashLogOutNoResponseRetryClick;
import app.ui.SplashLogOutServerBusyRetryClick;
import app.ui.SplashLogOutHostUnreachableRetryClick;
import app.http.ProxyHttpStack;
import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views and state are public fields, so DifferentUserListener and the helper objects built with
 * this activity can read them and replace them directly.
 */
public class SplashScreenActivity extends AppCompatActivity {
    public TextView statusText, versionText;
    public ProgressBar progressBar, connectProgressBar;
    public Button differentUserButton, connectButton;
    public SharedPreferences preferences;
    public RequestQueue requestQueue;
    public LinearLayout linearLayout;
    public Snackbar snackbar;
    public ConstraintLayout hostAddressLayout;
    public EditText hostEditText;
    public InputMethodManager inputMethodManager;
    /**
     * Every connect request carries this tag, so cancelAll(requestTag) can drop a request that is
     * still pending.
     */
    public String hostAddress, requestTag = "splash";
    public TextView connectStatusText;
    public StringRequest connectRequest;
    /**
     * Both task fields are replaced with a fresh instance before each run, because an AsyncTask
     * cannot be executed twice.
     */
    public PrivilegeCheckTask privilegeCheckTask;
    public LogOutTask logOutTask;

    /**
     * Puts the host form back to idle: the button reads "Connect" again and the field becomes
     * editable. The connect views are only looked up in the host-entry branch of
     * showHostOrCheckLogin, so this must run after that branch.
     */
    public static void resetConnectViews(SplashScreenActivity activity) {
        activity.connectButton.setText("Connect");
        activity.connectStatusText.setText("");
        activity.connectProgressBar.setVisibility(View.INVISIBLE);
        activity.hostEditText.setEnabled(true);
    }

    /**
     * Creating the tasks here means the first getStatus() check in showHostOrCheckLogin or
     * DifferentUserListener finds a PENDING task rather than null.
     */
    public SplashScreenActivity() {
        logOutTask = new LogOutTask();
        privilegeCheckTask = new PrivilegeCheckTask();
    }

    /**
     * Tells the server that the stored session has ended. onPreExecute reads the session data and
     * shows a waiting snackbar on the UI thread. doInBackground posts to Login/LogOutAt and
     * classifies the reply. onPostExecute clears the login and opens LoginActivity only when some
     * result row confirmed the logout.
     */
    public class LogOutTask extends AsyncTask<String, Void, String> {
        /**
         * Gives the helper runnables and click handlers that receive this task a reference to the
         * enclosing activity.
         */
        public final SplashScreenActivity activity = SplashScreenActivity.this;

        public int sessionID;
        public String dateTime;
        /**
         * Only a result row with Result 1 sets this to true, and onPostExecute uses it as the only
         * success signal.
         */
        public boolean isDone = false;

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The access key was saved by connectToServer when CreateKey answered; if it is
                // missing, an empty string is sent.
                jsonObject.put("key", preferences.getString("api_key", ""));
                jsonObject.put("_SessionID", sessionID);
                jsonObject.put("_DateTime", dateTime);
                ApiClient apiClient = new ApiClient();
                String s = apiClient.post(SplashScreenActivity.this, "Login/LogOutAt", jsonObject);
                FileLogger.log("s:" + s);
                // The reply string is checked in a fixed order: "EmptyData" anywhere, then empty,
                // then an "APIException" prefix, then exactly "Host unreachable", and only then
                // parsed. Each failure posts to the UI thread because snackbars cannot be shown
                // from the worker thread.
                if (s.contains("EmptyData")) {
                    SplashScreenActivity.this.runOnUiThread(new RetrySnackbarRunnable(this));
                } else {
                    // Each indefinite snackbar stays on screen until its Retry action is tapped,
                    // and it is separate from the "Logging Out" snackbar stored in the snackbar
                    // field.
                    if (s.isEmpty()) {
                        runOnUiThread(() -> Snackbar.make(progressBar, "Response unavailable", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Retry", new SplashLogOutNoResponseRetryClick(this)).show());
                    } else if (s.startsWith("APIException")) {
                        runOnUiThread(() -> Snackbar.make(progressBar, "Server Busy", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Retry", new SplashLogOutServerBusyRetryClick(this)).show());
                    } else if (s.equals("Host unreachable")) {
                        runOnUiThread(() -> Snackbar.make(progressBar, "Host unreachable. Check connection.", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Retry", new SplashLogOutHostUnreachableRetryClick(this)).show());
                    } else {
                        // The code expects parseResponse to return a string that begins with
                        // "valid" or "Exception". It treats everything after the first colon as
                        // the payload.
                        String res = ApiClient.parseResponse(s);
                        FileLogger.log("res:" + res);
                        if (res.startsWith("valid")) {
                            // For example, "valid:{...}" gives "{...}", which must hold a
                            // ResultLogOutAt array; a missing array throws and falls into the
                            // catch below.
                            JSONObject responseObject = new JSONObject(res.substring(res.indexOf(":") + 1));
                            JSONArray jsonArray = responseObject.getJSONArray("ResultLogOutAt");
                            // Once isDone is true, later rows are skipped, so one row with Result
                            // 1 is enough. An empty array leaves isDone false, and onPostExecute
                            // then shows the error toast.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (!isDone) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    if (object.getInt("Result") == 1) {
                                        isDone = true;
                                    }
                                }
                            }
                        } else if (res.startsWith("Exception")) {
                            SplashScreenActivity.this.runOnUiThread(new ShowToastRunnable(this, res));
                            // The snackbar shows only the text after the first colon, so
                            // "Exception:timeout" shows "timeout". With no colon, indexOf gives -1
                            // and the whole string is shown.
                            runOnUiThread(() -> Snackbar.make(progressBar, res.substring(res.indexOf(":") + 1), Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Retry", new SplashLogOutExceptionRetryClick(this)).show());
                        } else {
                            SplashScreenActivity.this.runOnUiThread(new SplashUnknownResponseRunnable(this));
                            runOnUiThread(() -> Snackbar.make(progressBar, "Something went wrong", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Retry", new SplashLogOutUnknownResponseRetryClick(this)).show());
                        }
                    }
                }
            } catch (Exception e) {
                // After any exception isDone stays false, so onPostExecute reports "Error in
                // updating log". The returned string is always empty and is never read.
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (isDone) {
                    // Dismisses the "Logging Out" snackbar that onPreExecute stored in the
                    // activity's snackbar field.
                    getSnackbar(SplashScreenActivity.this).dismiss();
                    // Login state is cleared before LoginActivity starts. Finishing the splash
                    // removes it from the back stack.
                    AppUtils.logout(SplashScreenActivity.this);
                    startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                    SplashScreenActivity.this.finish();
                }else
                    Toast.makeText(SplashScreenActivity.this, "Error in updating log", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception update log.onPostExecute", e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The session data is read on the UI thread before the background request starts;
                // a missing session gives 0 and a missing time gives an empty string.
                sessionID = preferences.getInt("session_id", 0);
                dateTime = preferences.getString("last_interaction_time", "");
                // The snackbar is kept in the field so onPostExecute can dismiss it through
                // getSnackbar.
                snackbar = Snackbar.make(progressBar, "Logging Out.. Please wait for confirmation", Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception insert log.onPreExecute", e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_splash_screen);
            // Every later step and both tasks read this "default_preferences" file, so it must be
            // assigned before anything else in startup runs.
            preferences = getSharedPreferences("default_preferences", MODE_PRIVATE);
            Log.d("mmmm", "token set:" + !preferences.getString("token", "").isEmpty());
            versionText = findViewById(R.id.textViewVersion);
            progressBar = findViewById(R.id.progressBar);
            linearLayout = findViewById(R.id.linearLayout);
            statusText = findViewById(R.id.textView);
            differentUserButton = findViewById(R.id.buttonDifferentUser);
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                String version = pInfo.versionName;
                // getLongVersionCode exists from API 28; older devices use the int versionCode.
                // For example, the label reads "Version 1.2 (15)".
                long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pInfo.getLongVersionCode() : pInfo.versionCode;
                versionText.setText("Version " + version + " (" + versionCode + ")");
            } catch (PackageManager.NameNotFoundException e) {
                if (FileLogger.debugOn)
                    FileLogger.log("PackageInfo" + e);
            }

            // The listener is attached now, but the privilege check makes the button visible only
            // when access is refused.
            differentUserButton.setOnClickListener(new DifferentUserListener(this));

            // When all permissions are already granted, startup continues here. Otherwise it
            // continues from onRequestPermissionsResult after the user answers.
            boolean canCont = requestMissingPermissions();
            if (canCont){
                // A Handler made without a looper uses the current thread's looper, so
                // storeDeviceId runs on the main thread after 400 ms.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        storeDeviceId();
                    }
                }, 400);
            }
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("splashscreen oncreate", e);
        }
    }

    /**
     * Checks READ_PHONE_STATE, ACCESS_FINE_LOCATION and RECORD_AUDIO and returns true only when
     * all three are granted. Otherwise it requests just the missing ones; for example, with only
     * location missing, the array holds one entry.
     */
    public final boolean requestMissingPermissions() {
        final int READ_PHONE_STATE = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        final int FINE_LOCATION = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        final int RECORD_AUDIO = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        List<String> permissions = new ArrayList<>();
        if (READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if (FINE_LOCATION != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (RECORD_AUDIO != PackageManager.PERMISSION_GRANTED){
            permissions.add(android.Manifest.permission.RECORD_AUDIO);
        }

        if (!permissions.isEmpty()) {
            // Request code 1 is the only code onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results from other request codes are ignored.
        if (requestCode != 1)
            return;

        // PERMISSION_GRANTED is 0, so each permission left out of this request (because it was
        // already granted) counts as granted when the three results are read below.
        final Map<String, Integer> permissionResults = new HashMap<>();
        permissionResults.put(android.Manifest.permission.READ_PHONE_STATE, 0);
        permissionResults.put(android.Manifest.permission.ACCESS_FINE_LOCATION, 0);
        permissionResults.put(android.Manifest.permission.RECORD_AUDIO, 0);

        // Gather permission grant results
        if (grantResults.length > 0) {
            // grantResults is read at the same index as permissions. An empty grantResults array
            // skips everything, and startup waits.
            for (int i = 0; i < permissions.length; i++)
                permissionResults.put(permissions[i], grantResults[i]);

            int readPhoneState = permissionResults.get(Manifest.permission.READ_PHONE_STATE);
            int accessFineLocation = permissionResults.get(Manifest.permission.ACCESS_FINE_LOCATION);
            int recordAudio = permissionResults.get(Manifest.permission.RECORD_AUDIO);

            // Startup continues only when all three permissions are granted.
            if (readPhoneState == PackageManager.PERMISSION_GRANTED
                    && accessFineLocation == PackageManager.PERMISSION_GRANTED
                    && recordAudio == PackageManager.PERMISSION_GRANTED) {
                storeDeviceId();
            } else {
                // shouldShowRequestPermissionRationale returns false for granted permissions and
                // for ones the system will no longer prompt for. When all three return false, the
                // user is offered app settings or exit instead of another request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setMessage("You need to give permissions to continue. Do you want to go to app settings?");
                    builder.setPositiveButton("Yes", new SplashAppSettingsClick(this));
                    builder.setNegativeButton("Cancel", new SplashExitDialogClick(this));
                    builder.create().show();
                } else {
                    // OK calls requestMissingPermissions again through canContinue, so the answer
                    // comes back through this same callback. Cancel finishes the activity.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    SplashScreenActivity.canContinue(SplashScreenActivity.this);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    finish();
                                    break;
                            }
                        }
                    };

                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setMessage("Permissions are required for this app")
                            .setPositiveButton("OK", listener)
                            .setNegativeButton("Cancel", listener)
                            .create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Saves an identifier under "device_id" only while that key is empty, then always moves on to
     * showHostOrCheckLogin. With READ_PHONE_STATE the choice is the telephony id, then (API 26+)
     * the hardware serial, then "NO_DEVICE_ID". Below API 26 with the permission and no telephony
     * id, serial stays "" and "NO_DEVICE_ID" replaces Build.SERIAL. If the saved value ends up
     * empty, this whole choice runs again on the next launch.
     */
    public void storeDeviceId() {
        if (preferences.getString("device_id", "").isEmpty()) {
            String deviceID = "";
            try {
                // Below API 26 Build.SERIAL is the starting value, and it is what gets saved when
                // READ_PHONE_STATE is missing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    deviceID = Build.SERIAL;
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    String telephonyId;
                    try {
                        // Any failure while reading the telephony id is logged and treated as no
                        // id, the same as a null result.
                        telephonyId = telephonyManager.getDeviceId();
                    } catch (Exception e) {
                        FileLogger.logException(e);
                        telephonyId = "";
                    }
                    if (telephonyId == null)
                        telephonyId = "";

                    String serial = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        serial = Build.getSerial();

                    // Prefer the telephony id, then the hardware serial
                    if (!telephonyId.isEmpty())
                        deviceID = telephonyId;
                    else if (!serial.isEmpty())
                        deviceID = serial;
                    else
                        deviceID = "NO_DEVICE_ID";
                }else {
                    Toast.makeText(this, "Read Phone State permission required", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Whatever deviceID held when the exception was thrown is still saved below.
                FileLogger.logException(e);
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("device_id", deviceID);
            // commit writes synchronously, so device_id is stored before the next step runs.
            editor.commit();
            showHostOrCheckLogin();
        }else {
            showHostOrCheckLogin();
        }
    }

    /**
     * With no saved host, shows the host form and wires up its Connect/Cancel button. With a saved
     * host, a logged-in user gets PrivilegeCheckTask; anyone else sees "Log In" for 400 ms and is
     * sent to LoginActivity with a fade.
     */
    public final void showHostOrCheckLogin(){
        if (preferences.getString("host_address", "").isEmpty()) {
            // These views are looked up only here, so resetConnectViews and connectToServer depend
            // on this branch having run.
            hostAddressLayout = findViewById(R.id.constraintLayoutHostAddress);
            connectProgressBar = findViewById(R.id.progressBarConnect);
            connectStatusText = findViewById(R.id.textViewConnect);
            connectButton = findViewById(R.id.buttonConnect);
            hostEditText = findViewById(R.id.editTextHost);
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            hostAddressLayout.setVisibility(View.VISIBLE);
            connectButton.setText("Connect");
            hostEditText.requestFocus();
            // The keyboard's Go action does the same as tapping Connect and consumes the event;
            // other actions are left to default handling.
            hostEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        try {
                            connectButton.callOnClick();
                            return true;
                        } catch (Exception e) {
                            FileLogger.logExceptionWithMessage("edithostaddress  on editoraction listener", e);
                        }
                    }
                    return false;
                }
            });

            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileLogger.log("connect click");
                    try {
                        // The button label also holds the form's state: "Connect" means idle, and
                        // "Cancel" means connectToServer has a request in flight. Changing the
                        // labels changes this logic.
                        if (connectButton.getText().toString().trim().equals("Connect"))
                        {
                            hostAddress = hostEditText.getText().toString().trim();
                            inputMethodManager.hideSoftInputFromWindow(hostEditText.getWindowToken(), 0);
                            if (hostAddress.isEmpty())
                                connectStatusText.setText("Input Host Address");
                            else
                                connectToServer();
                        } else {
                            // requestQueue stays null until the first connect, so cancelling
                            // before that only resets the form.
                            if (requestQueue != null)
                                requestQueue.cancelAll(requestTag);
                            resetConnectViews(SplashScreenActivity.this);
                        }
                    } catch (Exception e) {
                        FileLogger.logExceptionWithMessage("button connect", e);
                    }

                }
            });
        } else {
            progressBar.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);

            // is_logged_in alone decides between the privilege check and the login screen.
            boolean checkPrivilege = preferences.getBoolean("is_logged_in", false);
            if (checkPrivilege) {
                // A running check is cancelled before being replaced, and the replacement is new
                // because a task runs only once.
                if (privilegeCheckTask.getStatus() == AsyncTask.Status.RUNNING)
                    privilegeCheckTask.cancel(true);

                privilegeCheckTask = new PrivilegeCheckTask();
                privilegeCheckTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                progressBar.setVisibility(View.GONE);
                statusText.setText("Log In");
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        statusText.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.GONE);
                        startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                }, 400);
            }
        }
    }

    /**
     * Does nothing when ApiClient reports no network, leaving the form unchanged. Otherwise it
     * locks the form, sends DeviceID and AppCode "BSA" as a query on a POST to CreateKey, and
     * handles the reply on the main thread. A reply containing AccessKey saves host_address and
     * api_key, so later launches skip the form.
     */
    public final void connectToServer() {
        try {
            if (ApiClient.isNetworkAvailable(this)) {
                connectButton.setText("Cancel");
                connectStatusText.setText("Connecting to server. Please wait..");
                connectProgressBar.setVisibility(View.VISIBLE);
                hostEditText.setEnabled(false);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("DeviceID", preferences.getString("device_id", ""));
                jsonObject.put("AppCode", "BSA");
                AppUtils.connectHost = hostAddress;
                String url = "http://" + hostAddress + "/api/a/BSAv1/Login/CreateKey" + ApiClient.buildQuery(jsonObject);

                Log.d("mm", "url:" + url);
                // Any earlier tagged request is cancelled first. The queue is created once, over
                // ProxyHttpStack, and reused for later attempts.
                if (requestQueue != null)
                    requestQueue.cancelAll(requestTag);
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(this, new ProxyHttpStack());
                // The anonymous listener is a LoginRedirectTask, so passing this to
                // SplashNavigateToLoginTask hands over its activity reference.
                connectRequest = new StringRequest(Request.Method.POST, url, new LoginRedirectTask() {
                    @Override
                    public void onResponse(String response) {
                        String strResponse = response;
                        try {
                            Log.d("mm", "onResponse received");
                            // The reply is parsed as JSON from just after the first colon, and
                            // AccessKey is read from it; a parse failure goes to the catch, which
                            // shows a toast.
                            strResponse = AppUtils.formatResponse(strResponse);
                            if (strResponse.contains("AccessKey")) {
                                String accessKey = new JSONObject(strResponse.substring(strResponse.indexOf(":") + 1)).getString("AccessKey");
                                SharedPreferences.Editor editor = preferences.edit();
                                // The saved host is the address captured when Connect was pressed,
                                // not the current text in the field.
                                editor.putString("host_address", getHostAddress(SplashScreenActivity.this));
                                editor.putString("api_key", accessKey);
                                editor.commit();
                                // The form is hidden only while the button still reads "Cancel".
                                // The key is saved and navigation to login happens either way.
                                if (connectButton.getText().toString().trim().equals("Cancel")) {
                                    hostAddressLayout.setVisibility(View.GONE);
                                    Snackbar.make(connectButton, "Connection Successful", Snackbar.LENGTH_SHORT).show();
                                }
                                statusText.setText("Log In");
                                statusText.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                new Handler().postDelayed(new SplashNavigateToLoginTask(this), 400L);
                            } else if (connectButton.getText().toString().trim().equals("Cancel")){
                                connectProgressBar.setVisibility(View.INVISIBLE);
                                hostEditText.setEnabled(true);
                                connectButton.setText("Connect");
                                Snackbar.make(connectButton, "Can't Establish a Connection", Snackbar.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            FileLogger.logException(e);
                            Toast.makeText(SplashScreenActivity.this, "Failed to create key\n" + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // On a Volley error the form goes back to idle, and
                            // AppUtils.showVolleyError reports the error.
                            connectProgressBar.setVisibility(View.GONE);
                            connectStatusText.setText("");
                            resetConnectViews(SplashScreenActivity.this);
                            AppUtils.showVolleyError(SplashScreenActivity.this, error);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SplashScreenActivity.this, "Error: " + error.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The timeout is 35 s with one retry. Volley grows the timeout by the 1.0
                // multiplier on retry, so the second attempt waits 70 s.
                connectRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
                // The tag lets both the Cancel button and the next connect drop this request with
                // cancelAll.
                connectRequest.setTag(requestTag);
                requestQueue.add(connectRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Exception: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A Volley string listener that also carries a reference to the enclosing activity for the
     * helper tasks it is passed to.
     */
    public abstract class LoginRedirectTask implements Response.Listener<String> {
        public final SplashScreenActivity activity = SplashScreenActivity.this;
    }

    /**
     * Checks whether the saved user may use the app by posting the username, the api key and
     * privilege ID "700". doInBackground returns "success" once privilege is settled; any other
     * result makes onPostExecute show "Privilege check failed". onPostExecute treats privilege 0
     * as no access and 11 as an expired, locked or disabled account. Any other value leads to the
     * inactivity-time check.
     */
    public class PrivilegeCheckTask extends AsyncTask<String, Void, String> {
        public final SplashScreenActivity activity = SplashScreenActivity.this;
        public int privilege;
        public boolean isAdmin = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                // privilege starts at 0, so a "success" reached without a server value (EmptyData)
                // is treated as no access.
                privilege = 0;
                isAdmin = false;
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("connect onPreExecute Exception", e);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String username = preferences.getString("username", "");
                // The username "admin" skips the request and is given privilege 1.
                if (username.equals("admin")) {
                    isAdmin = true;
                    privilege = 1;
                    return "success";
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("key", preferences.getString("api_key", ""));
                jsonObject.put("_UserName", username);
                jsonObject.put("_AppPrivilegeID", "700");
                ApiClient apiClient = new ApiClient();
                String s = apiClient.post(SplashScreenActivity.this, "login/CheckUserPrivilegeLockedEnabledExpiry", jsonObject);
                FileLogger.log("s:" + s);
                // EmptyData returns "success" with privilege still 0, so the user sees both this
                // snackbar and the no-privilege text.
                if (s.contains("EmptyData")) {
                    isAdmin = false;
                    runOnUiThread(() -> Snackbar.make(progressBar, "Login failed. User doesn't have privilege.", Snackbar.LENGTH_LONG).show());
                    return "success";
                } else {
                    // These two branches, like the Exception and unknown branches below, fall
                    // through to return "", so the retry snackbar appears next to the "Privilege
                    // check failed" toast.
                    if (s.startsWith("APIException")) {
                        runOnUiThread(() -> Snackbar.make(progressBar, "Server Busy", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Retry", new SplashRetryClick(this)).show());
                    } else if (s.equals("Host unreachable")) {
                        runOnUiThread(() -> Snackbar.make(progressBar, "Host unreachable. Check connection.", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Retry", new SplashReloadClick(this)).show());
                    } else {
                        // An empty reply is not special-cased here; it goes straight to
                        // parseResponse.
                        String res = ApiClient.parseResponse(s);
                        FileLogger.log("res:" + res);
                        if (res.startsWith("valid")) {
                            JSONObject jsonObject1 = new JSONObject(res.substring(res.indexOf(":") + 1));
                            JSONArray jsonArray = jsonObject1.getJSONArray("UserPrivilegeFunctional");
                            // Only the first row is read. An empty array throws, which is caught,
                            // and the task returns "".
                            JSONObject jsonObject2 = jsonArray.getJSONObject(0);
                            privilege = jsonObject2.getInt("Privilege");
                            if (privilege == 1)
                                isAdmin = true;

                            // token_updated defaults to true, so only a token that exists with the
                            // flag explicitly saved as false causes the flag to be set and
                            // SplashTokenToast to run.
                            String token = preferences.getString("token", "");
                            if (!token.isEmpty()) {
                                boolean isTokenUploaded = preferences.getBoolean("token_updated", true);
                                if (!isTokenUploaded) {
                                    Log.d("mmmm", "token updated");
                                    preferences.edit().putBoolean("token_updated", true).apply();
                                    SplashScreenActivity.this.runOnUiThread(new SplashTokenToast(this));
                                }
                            }
                            return "success";
                        } else if (res.startsWith("Exception")) {
                            SplashScreenActivity.this.runOnUiThread(new ToastMessageTask(this, res));
                            runOnUiThread(() -> Snackbar.make(progressBar, res.substring(res.indexOf(":") + 1), Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Retry", new SplashRestartClick(this)).show());
                        } else {
                            SplashScreenActivity.this.runOnUiThread(new SplashUnknownResponseTask(this));
                            runOnUiThread(() -> Snackbar.make(progressBar, "Something went wrong", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Retry", new SplashRestartClick2(this)).show());
                        }
                    }
                }
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("connect doInBackground Exception", e);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (s.equals("success")) {
                    if (privilege == 0) {
                        isAdmin = false;
                        statusText.setText("Login failed.\nCurrent user doesn't have privilege.");
                        differentUserButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } else if (privilege == 11) {
                        isAdmin = false;
                        statusText.setText("Login failed.\nUser Account Expired / Locked / Disabled");
                        differentUserButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        // Every privilege value other than 0 and 11 lands here; with is_logged_in
                        // false, only the progress bar is hidden.
                        isAdmin = true;
                        boolean checkPrivilege = preferences.getBoolean("is_logged_in", false);
                        progressBar.setVisibility(View.GONE);
                        if (checkPrivilege) {
                            if (isAdmin) {
                                // Minutes since the last interaction pick the path. For example,
                                // 40 leads to password confirmation after 400 ms, 20 to the
                                // non-cancelable "Are You ...?" dialog, and 5 to MainActivity.
                                long timeDiff = AppUtils.minutesSinceLastInteraction(SplashScreenActivity.this);
                                FileLogger.log("time diff:" + timeDiff);
                                if (timeDiff >= 30) {
                                    Log.d("mm", "timediff:" + timeDiff);
                                    String userName = preferences.getString("username", "");
                                    statusText.setText("Confirm password for " + userName);
                                    Handler handler = new Handler();
                                    handler.postDelayed(new ConfirmPasswordRedirectTask(this), 400L);
                                } else if (timeDiff >= 15) {
                                    AlertDialog dialog = new AlertDialog.Builder(SplashScreenActivity.this)
                                            .setMessage("Are You " + preferences.getString("username", "") + "?")
                                            .setPositiveButton("Yes", new SplashContinueDialogClick(this))
                                            .setNegativeButton("No", new SplashRetryDialogClick(this))
                                            .setCancelable(false)
                                            .setTitle("Time out")
                                            .create();
                                    dialog.show();
                                } else {
                                    // A "to_activity" extra on the intent that started the splash
                                    // is passed on to MainActivity.
                                    final Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                                    String toActivity = null;
                                    try {
                                        Intent mainIntent = getIntent();
                                        toActivity = mainIntent.getStringExtra("to_activity");
                                    } catch (Exception e) {

                                    }
                                    // With a forwarded target, MainActivity starts at once.
                                    // Otherwise a welcome message shows, and
                                    // SplashLaunchIntentTask receives the intent to run after 400
                                    // ms.
                                    if (toActivity != null) {
                                        i.putExtra("to_activity", toActivity);
                                        startActivity(i);
                                        SplashScreenActivity.this.finish();
                                    } else {
                                        String msg = String.format("Welcome back %s", preferences.getString("username", ""));
                                        statusText.setText(msg);
                                        final Handler handler = new Handler();
                                        handler.postDelayed(new SplashLaunchIntentTask(this, i), 400L);
                                    }
                                }
                            } else {
                                statusText.setText("Current user doesn't have privilege to use this application");
                                differentUserButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // Without "success" the screen is cleared and a toast shown; any retry
                    // snackbar posted by doInBackground stays on screen.
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setText("");
                    Toast.makeText(SplashScreenActivity.this, "Privilege check failed", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("connect onPostExecute Exception", e);
            }

        }
    }

    /**
     * Returns the snackbar that LogOutTask.onPreExecute last stored.
     */
    public static Snackbar getSnackbar(SplashScreenActivity mActivity) {
        return mActivity.snackbar;
    }

    /**
     * Returns the host address captured the last time Connect was pressed with non-empty input.
     */
    public static String getHostAddress(SplashScreenActivity mActivity){
        return mActivity.hostAddress;
    }

    /**
     * Asks again for any missing permissions; returns true only when none are missing.
     */
    public static boolean canContinue(SplashScreenActivity mActivity){
        return mActivity.requestMissingPermissions();
    }
}
