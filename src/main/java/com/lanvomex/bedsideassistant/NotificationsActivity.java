/*
 * Fetches to-do entries for the user stored in shared preferences from the configured host and
 * shows them in a pull-to-refresh list. Each resume and each swipe calls loadNotifications, which
 * queues one tagged Volley request after cancelling any request still queued under that tag. The
 * response handler branches on the prefix of the text returned by AppUtils.formatResponse and
 * refills the shared notifications list from the Result array. It then attaches a new
 * NotificationAdapter, which reads that same list by position. A successful load also removes the
 * app's posted notifications and resets a stored counter.
 */
package com.lanvomex.bedsideassistant;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.Volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import app.http.ProxyHttpStack;
import app.util.ApiClient;
import app.util.AppUtils;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public StringRequest request;
    public RequestQueue requestQueue;
    /**
     * Shared by the response handler, which clears and refills it, and the adapter, which reads it
     * on every count and bind; Volley delivers callbacks on the main thread, so both run there.
     */
    public ArrayList<NotificationItem> notifications = new ArrayList<>();
    /**
     * Null until the first ValidJson response with a Result, which is why the EmptyData branch
     * checks it before notifying.
     */
    public NotificationAdapter adapter;
    /**
     * Opened in onCreate with mode 0 (private); supplies the host, key and username on each load.
     */
    public SharedPreferences preferences;
    public SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the custom animations replace the default transition for this
        // finish.
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    /**
     * Lets the anonymous refresh listener reach the outer instance's loadNotifications.
     */
    public static void refresh(NotificationsActivity activity) {
        activity.loadNotifications();
    }

    public class NotificationItem {
        public String subject;
        public String startDate;
        public String endDate;
        public String alertTime;

        public NotificationItem(String id, String subject, String startDate, String endDate, int priority, String alertTime) {
            this.subject = subject;
            this.startDate = startDate;
            this.endDate = endDate;
            this.alertTime = alertTime;
        }
    }

    /**
     * Only wires views and the swipe listener; the first load happens in onResume, which Android
     * calls after onCreate, so preferences and swipeRefreshLayout are set before loadNotifications
     * uses them. No layout manager or adapter is set here; both arrive with the first successful
     * response.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_notifications);
        preferences = getSharedPreferences("default_preferences", 0);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                NotificationsActivity.refresh(NotificationsActivity.this);
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed so it gets the same finish
            // animation.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // Returning false leaves unrecognized items to other handlers.
                return false;
        }
    }

    /**
     * Reloads on every return to the screen, so the list is refreshed without a manual swipe.
     */
    public void onResume() {
        super.onResume();
        loadNotifications();
    }

    public final void loadNotifications() {
        String requestTag = "notifications";
        try {
            // Shows the spinner for loads started from onResume too; each listener path turns it
            // off again.
            this.swipeRefreshLayout.setRefreshing(true);
            String hostAddress = this.preferences.getString("host_address", "");
            JSONObject param = new JSONObject();
            param.put("key", this.preferences.getString("api_key", ""));
            param.put("user", this.preferences.getString("username", ""));
            String url = "http://".concat(hostAddress).concat("/api/a/BSAv1/Todo/GetAllTodos");
            // The query carries the API key, so only the base URL is logged
            Log.d("mmmm", "url: ".concat(url));
            url = url.concat(String.valueOf(ApiClient.buildQuery(param)));
            // Cancel a still pending request before queueing a new one
            if (this.requestQueue != null) {
                // Matches the tag set below, so a swipe during a pending load cancels the older
                // request and its callbacks are not delivered.
                this.requestQueue.cancelAll(requestTag);
            }
            // Created once per activity and reused on later loads, with ProxyHttpStack as its HTTP
            // layer.
            if (this.requestQueue == null)
                this.requestQueue = Volley.newRequestQueue(this, new ProxyHttpStack());
            // Method 1 is Volley's POST; the parameters still travel in the URL query.
            this.request = new StringRequest(1, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        String str2;
                        String str3 = "mmmm";
                        Log.d(str3, "onResponse: ".concat(response));
                        response = AppUtils.formatResponse(response);
                        // A contains check made before any prefix test, so an EmptyData marker
                        // anywhere in the text wins; the list is cleared so stale entries
                        // disappear.
                        if (response.contains("EmptyData")) {
                            str2 = "No data available";
                            NotificationsActivity.this.notifications.clear();
                            if (NotificationsActivity.this.adapter != null)
                                NotificationsActivity.this.adapter.notifyDataSetChanged();
                            Snackbar.make(NotificationsActivity.this.recyclerView, str2, 0).show();
                        } else {
                            if (response.startsWith("APIException")) {
                                str2 = "Server busy";
                                Toast.makeText(NotificationsActivity.this, str2, 0).show();
                            } else {
                                if (response.startsWith("ValidJson")) {
                                    // Drops everything up to the first colon; for
                                    // ValidJson:{"Result":[...]} the colon is at index 9, so
                                    // parsing starts at index 10 with the brace.
                                    JSONObject json = new JSONObject(response.substring(response.indexOf(":") + 1));
                                    // Tests the serialized text, so any key or value containing
                                    // Result passes; getJSONArray below throws if the key itself
                                    // is absent, which lands in the outer catch.
                                    if (json.toString().contains("Result")) {
                                        // Cleared only after parsing has succeeded this far, so a
                                        // body that is not valid JSON keeps the previous list.
                                        NotificationsActivity.this.notifications.clear();
                                        JSONArray results = json.getJSONArray("Result");
                                        // A missing field or wrong type in any entry throws
                                        // JSONException and ends the loop, leaving the entries
                                        // read so far in the list.
                                        for (int i = 0; i < results.length(); i++) {
                                            json = results.getJSONObject(i);
                                            String id = json.getString("id");
                                            String subject = json.getString("Subject");
                                            String startDate = json.getString("StartDate");
                                            String endDate = json.getString("EndDate");
                                            int priority = json.getInt("Priority");
                                            String alertTime = json.getString("AlertTime");
                                            NotificationsActivity.this.notifications.add(new NotificationItem(id, subject, startDate, endDate, priority, alertTime));
                                        }
                                        // A new adapter and layout manager are attached on every
                                        // successful load instead of notifying the existing
                                        // adapter.
                                        NotificationsActivity.this.adapter = new NotificationAdapter();
                                        NotificationsActivity.this.recyclerView.setLayoutManager(new LinearLayoutManager(NotificationsActivity.this.getApplicationContext()));
                                        NotificationsActivity.this.recyclerView.setItemAnimator(new DefaultItemAnimator());
                                        NotificationsActivity.this.recyclerView.setAdapter(NotificationsActivity.this.adapter);
                                        try {
                                            // After a list loads, every notification this app has
                                            // posted is removed and the stored count is set to 0;
                                            // a failure here is only logged and leaves the list as
                                            // shown.
                                            NotificationManager notificationManager = (NotificationManager) NotificationsActivity.this.getSystemService("notification");
                                            if (notificationManager != null) {
                                                notificationManager.cancelAll();
                                            }
                                            NotificationsActivity.this.preferences.edit().putInt("notification_count", 0).apply();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (response.startsWith("Exception:")) {
                                    str2 = "Exception occurred";
                                    Toast.makeText(NotificationsActivity.this, str2, 0).show();
                                } else {
                                    str2 = "Something went wrong";
                                    Toast.makeText(NotificationsActivity.this, str2, 0).show();
                                }
                            }
                        }
                        // Reached by every branch that did not throw.
                        NotificationsActivity.this.swipeRefreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        NotificationsActivity.this.swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(NotificationsActivity.this, "Error occurred", 0).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // Stopped before reporting, so the spinner is off even if showVolleyError
                        // throws.
                        NotificationsActivity.this.swipeRefreshLayout.setRefreshing(false);
                        AppUtils.showVolleyError(NotificationsActivity.this.getApplicationContext(), error);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(NotificationsActivity.this, "Error occurred", 0).show();
                    }
                }
            });
            // First attempt times out after 35000 ms; with one retry and Volley's backoff
            // multiplier of 1.0, the retry timeout grows to 70000 ms.
            this.request.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
            this.request.setTag(requestTag);
            this.requestQueue.add(this.request);
        } catch (Exception e) {
            e.printStackTrace();
            // Reached, for example, if building the parameters or query throws; no request is
            // queued in that case.
            Toast.makeText(this, "Error occurred", 0).show();
        }
    }

    /**
     * Binds list_item_todo_notification_list rows to the activity's notifications list, reading it
     * live so the count and each bind reflect its current contents.
     */
    public class NotificationAdapter extends RecyclerView.Adapter {

        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            public ImageView alertIconView;
            public TextView alertTimeView;
            public TextView endDateView;
            public TextView startDateView;
            public TextView subjectView;

            /**
             * Looks up the row's views once per holder so each bind reuses them.
             */
            public NotificationViewHolder(View view) {
                super(view);
                try {
                    this.subjectView = (TextView) view.findViewById(R.id.textViewSubject);
                    this.startDateView = (TextView) view.findViewById(R.id.textViewStartDate);
                    this.endDateView = (TextView) view.findViewById(R.id.textViewEndDate);
                    this.alertTimeView = (TextView) view.findViewById(R.id.textViewAlertTime);
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageViewPriority);
                    this.alertIconView = (ImageView) view.findViewById(R.id.imageViewAlertIcon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return NotificationsActivity.this.notifications.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) viewHolder;
            try {
                NotificationItem notificationItem = NotificationsActivity.this.notifications.get(position);
                notificationViewHolder.subjectView.setText(notificationItem.subject);
                TextView textView = notificationViewHolder.startDateView;
                // Each date passes through AppUtils.formatApiDate before going into its label,
                // giving "Start: " followed by the formatted start date.
                String str = "Start: %s";
                Object[] objArr = new Object[1];
                objArr[0] = AppUtils.formatApiDate(notificationItem.startDate);
                textView.setText(String.format(str, objArr));
                TextView textView2 = notificationViewHolder.endDateView;
                String str2 = "End: %s";
                Object[] objArr2 = new Object[1];
                objArr2[0] = AppUtils.formatApiDate(notificationItem.endDate);
                textView2.setText(String.format(str2, objArr2));
                String alertTime = AppUtils.formatDateTime12h(notificationItem.alertTime);
                // An empty result from formatDateTime12h means there is no alert time, so the text
                // and its icon are collapsed (8 is View.GONE) and binding stops.
                if (alertTime.isEmpty()) {
                    notificationViewHolder.alertTimeView.setVisibility(8);
                    notificationViewHolder.alertIconView.setVisibility(8);
                    return;
                }
                // Recycled holders may have been hidden for an item without alert time
                notificationViewHolder.alertTimeView.setVisibility(0);
                notificationViewHolder.alertIconView.setVisibility(0);
                notificationViewHolder.alertTimeView.setText(alertTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            NotificationViewHolder notificationViewHolder = null;
            try {
                // attachToRoot is false because RecyclerView adds the row itself; the parent is
                // still passed so the XML layout params apply.
                notificationViewHolder = new NotificationViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_todo_notification_list, viewGroup, false));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null only if inflation or holder setup threw.
            return notificationViewHolder;
        }
    }
}
