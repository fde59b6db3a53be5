/*
 * Shows the About screen: the installed app's version name and code from the package manager, a
 * link that opens the vendor site in a browser, and an API version fetched from the configured
 * host. onCreate binds the views, fills in the app version and wires the link, then calls
 * loadAbout. loadAbout posts to the host's Login/About endpoint through a Volley queue. The
 * response listener shows the API text or a toast, and the error listener shows a Snackbar whose
 * Retry action calls loadAbout again, reusing the same queue.
 */
package com.lanvomex.bedsideassistant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.android.volley.toolbox.Volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import app.http.ProxyHttpStack;
import app.util.ApiClient;
import app.util.AppUtils;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity {
    public TextView appVersionText;
    public ProgressBar progressBar;
    public TextView apiVersionText;
    public TextView siteText;
    /**
     * Holds the most recent About request; requestQueue is created once and reused on every retry.
     */
    public StringRequest stringRequest;
    public RequestQueue requestQueue;
    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        appVersionText = findViewById(R.id.textViewAppVersion);
        apiVersionText = findViewById(R.id.textViewApiVersion);
        siteText = findViewById(R.id.textViewSite);
        progressBar = findViewById(R.id.progressBar);
        // reference to preferences
        preferences = getSharedPreferences("default_preferences", MODE_PRIVATE);

        try {
            PackageInfo versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersionName = versionInfo.versionName;
            String appVersionCodeText = "";
            // if build version >=  9, get whole versionCode
            long appVersionCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
                    versionInfo.getLongVersionCode() : versionInfo.versionCode;
            appVersionCodeText = String.valueOf(appVersionCode);
            // For versionName 2.1 and code 21 this shows "App Version: 2.1 (21)"; the label is
            // made visible only when the lookup succeeds.
            appVersionText.setText("App Version: " + appVersionName + " (" + appVersionCodeText + ")");


            appVersionText.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to get package info", Toast.LENGTH_SHORT).show();
        }

        siteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW with an http URI is handed to whatever browser activity the device
                // offers.
                intent.setData(Uri.parse("http://www.vendor.example/"));
                startActivity(intent);
            }
        });

        loadAbout();
    }

    public final void loadAbout() {


        // Runs on the main thread once the POST answers. AppUtils.formatResponse turns the raw
        // body into display text; only text beginning with "API Version:" is shown, and anything
        // else gives an "unknown response" toast.
        final Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    Log.d("mmmm", "onResponse: " + response);
                    String result = AppUtils.formatResponse(response);
                    if (!result.isEmpty() && result.startsWith("API Version:")) {
                        apiVersionText.setText(result);
                        apiVersionText.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(AboutActivity.this, "unknown response", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AboutActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
                }
                // Placed after the try block so the spinner stops whether the text was shown,
                // rejected or threw.
                progressBar.setVisibility(View.GONE);
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressBar.setVisibility(View.GONE);
                    // The appended colon makes sure indexOf finds one. Volley error names start
                    // with the 19-character prefix "com.android.volley.", so
                    // "com.android.volley.TimeoutError:" trims to "TimeoutError", which becomes
                    // the Snackbar text.
                    String errorString = error.toString() + ":";
                    if (errorString.startsWith("com.android.volley.")) {
                        errorString = errorString.substring(19, errorString.indexOf(":", 19));
                        Snackbar snackbar = Snackbar
                                .make(progressBar, errorString, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadAbout();
                            }
                        });

                        snackbar.show();
                    } else {
                        // For other errors only the text after the last "Exception: " in the
                        // message is kept, e.g. "java.net.ConnectException: refused" gives
                        // "refused".
                        errorString = error.getMessage().substring(error.getMessage().lastIndexOf("Exception: ") + 11);
                        Log.d("mmmm", "Error  message :" + errorString);

                        Toast.makeText(AboutActivity.this, errorString, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AboutActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
                }

            }
        };
        try {
            // The spinner stays visible until one of the listeners above hides it.
            progressBar.setVisibility(View.VISIBLE);

            final String hostAddress = preferences.getString("host_address", "");
            JSONObject param = new JSONObject();
            param.put("key", preferences.getString("api_key", ""));

            // Host and API key come from the "default_preferences" file; the key travels in the
            // query string built by ApiClient.buildQuery, not in a request body.
            String url = "http://" + hostAddress + "/api/a/BSAv1/Login/About" + ApiClient.buildQuery(param);

            // the query carries the api key, so it is left out of the log
            Log.d("mmmm", "getReport: " + "http://" + hostAddress + "/api/a/BSAv1/Login/About");
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(this, new ProxyHttpStack());
            stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener);
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Exception: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar Up arrow behaves like Back; other items get the default handling.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
