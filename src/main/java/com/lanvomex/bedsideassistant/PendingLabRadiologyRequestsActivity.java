/*
 * Loads a patient's pending lab and radiology requests from the server and shows them in a
 * swipe-to-refresh list. onCreate reads the patient extras, binds the RecyclerView to an adapter
 * that shares the requests list, and starts a FetchRequestsTask; each swipe starts a new task
 * after cancelling a running one. The task clears the list in onPreExecute, posts the API key and
 * patient id in doInBackground while collecting rows into its own list, then appends them in
 * onPostExecute and shows or hides the no-data label. Failed replies surface as snackbars, and the
 * Home menu item restarts MainActivity as a fresh task.
 */
package com.lanvomex.bedsideassistant;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;
import app.ui.PendingLabUnknownResponseRunnable;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//Displays the pending lab and radiology requests of a patient
public class PendingLabRadiologyRequestsActivity extends AppCompatActivity {
    public int patientId;
    public String patientName;
    public String genderAge;
    public TextView nameView, mrnView, noDataView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    /**
     * The adapter holds this same list object, so every change here must be followed by a
     * notifyDataSetChanged call on the UI thread.
     */
    public ArrayList<PendingRequestItem> requests = new ArrayList<>();
    public RequestsAdapter adapter;
    public FetchRequestsTask fetchTask = new FetchRequestsTask();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.hideKeyboard(this);
        //Custom exit animation
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_lab_radiology_requests);//set xml layout
        //get info from intent
        patientId = getIntent().getIntExtra("patient_ID", 0);
        getIntent().getIntExtra("admission_ID", 0);
        patientName = getIntent().getStringExtra("patient_Name");
        //display info
        nameView = (TextView) findViewById(R.id.textViewName);
        mrnView = (TextView) findViewById(R.id.textViewMRN);
        noDataView = (TextView) findViewById(R.id.textViewNoData);
        nameView.setText(patientName);
        mrnView.setText("MRN: " + patientId);
        genderAge = getIntent().getStringExtra("GenderAge");
        TextView genderAgeView = (TextView) findViewById(R.id.textViewGenderAge);
        genderAgeView.setText(genderAge);
        //Set up UI elements
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter receives a reference to requests rather than a copy, so the task refills it
        // by clearing and adding to this list.
        adapter = new RequestsAdapter(requests);
        LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        //Swipe refresh listener
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppUtils.hideKeyboard(PendingLabRadiologyRequestsActivity.this);
                // Only a RUNNING task is cancelled; cancel(true) interrupts its worker thread, and
                // a cancelled task never reaches onPostExecute, so its rows are never shown.
                if(fetchTask.getStatus() == AsyncTask.Status.RUNNING){
                    fetchTask.cancel(true);
                }
                fetchTask = new FetchRequestsTask();
                // The serial executor runs one task at a time, so a new fetch waits until any
                // earlier doInBackground has returned.
                fetchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        });
        //fetch data
        if(fetchTask.getStatus() == AsyncTask.Status.RUNNING){
            fetchTask.cancel(true);
        }
        // Starts the first load as soon as the views are wired, with the same cancel-then-replace
        // steps as a swipe.
        fetchTask = new FetchRequestsTask();
        fetchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public class FetchRequestsTask extends AsyncTask< String, String, String > {
        public final PendingLabRadiologyRequestsActivity activity = PendingLabRadiologyRequestsActivity.this;
        // rows parsed off the main thread; onPostExecute, which a cancelled fetch never runs, hands them to requests
        public final ArrayList<PendingRequestItem> loaded = new ArrayList<>();

        @Override
        public String doInBackground(String... args) {
            try{
                JSONObject postdata = new JSONObject();
                //API key
                String mApiKey = getSharedPreferences("default_preferences", 0).getString("api_key", "");
                //Add API Key To POST Data
                postdata.put("key", mApiKey);
                postdata.put("_PatientID", patientId);
                //Make api call
                String s = new ApiClient().post(PendingLabRadiologyRequestsActivity.this, "PendingRequests/GetLabRadiologyRequests", postdata);
                FileLogger.log("s:" + s);
                // "EmptyData" is checked first and returns with loaded still empty, so
                // onPostExecute shows the no-data label and no snackbar appears.
                if (s.contains("EmptyData")) return "";
                if(s.isEmpty()){
                    // Snackbar must be shown from the UI thread, which is why each message is
                    // wrapped in runOnUiThread.
                    runOnUiThread(() -> Snackbar.make(recyclerView, "Response unavailable", Snackbar.LENGTH_SHORT).show());
                    return "";
                }
                if(s.startsWith("APIException")){
                    runOnUiThread(() -> Snackbar.make(recyclerView, "Server Busy", Snackbar.LENGTH_SHORT).show());
                    return "";
                }
                if(s.equals("Host unreachable")){
                    runOnUiThread(() -> Snackbar.make(recyclerView, "Host unreachable. Check connection.", Snackbar.LENGTH_SHORT).show());
                    return "";
                }
                // Only the text after the transport checks is parsed; a reply that does not then
                // start with "valid" goes to the unknown-response branch.
                s = ApiClient.parseResponse(s);
                FileLogger.log("res:" + s);
                if(s.startsWith("valid")){
                    //remove start keyword
                    s = s.substring(s.indexOf(":") + 1);
                    JSONObject json = new JSONObject(s);
                    JSONArray jsonArray = json.getJSONArray("PendingRequests");
                    for(int x = 0; x < jsonArray.length(); x++){
                        JSONObject request = jsonArray.getJSONObject(x);
                        // getString throws if a key is missing; the catch below logs it, and the
                        // rows added before that point are still shown. For example, if the third
                        // row lacks TestName, the list displays two entries.
                        String reqtype = request.getString("ReqType");
                        String testname = request.getString("TestName");
                        String reqtime = request.getString("ReqTime");
                        String requser = request.getString("ReqUser");
                        reqtime = AppUtils.formatDateTime(reqtime);
                        // requests is the list the adapter holds, so these rows join it in
                        // onPostExecute, on the UI thread, where the view is refreshed.
                        loaded.add(new PendingRequestItem(reqtype, testname, reqtime, requser));
                    }
                    // Returns directly so the fall-through return below is reached only on the
                    // unknown-response or exception paths.
                    return "";
                }
                else{
                    //unknown response
                    runOnUiThread(new PendingLabUnknownResponseRunnable(this));
                }
            }catch (Exception e){
                FileLogger.logException(e);
            }
            return "";
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                AppUtils.hideKeyboard(PendingLabRadiologyRequestsActivity.this);
                noDataView.setVisibility(View.GONE);
                // Shows the spinner for the first load too, not only for a user swipe.
                swipeRefreshLayout.setRefreshing(true);
                // Emptying the list before the fetch means a failed or empty reply leaves the list
                // blank rather than showing stale rows.
                requests.clear();
                adapter.notifyDataSetChanged();
            }catch (Exception e){
                FileLogger.logExceptionWithMessage("Exception Getpending.onPreExecute", e);
            }
        }

        @Override
        public void onPostExecute(String result) {
            try{
                FileLogger.log("GetPendingRequests.onPostExecute");
                //end refresh
                swipeRefreshLayout.setRefreshing(false);
                // requests was cleared in onPreExecute, so after this call it holds exactly this
                // task's rows.
                requests.addAll(loaded);
                //if requests are empty display "no requests"
                if (requests.size() > 0)
                    noDataView.setVisibility(View.GONE);
                else
                    noDataView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }catch (Exception e){
                FileLogger.logExceptionWithMessage("Exception Getpending.onPostExecute", e);
            }
        }
    }

    //Prepare custom menu item
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is shown, so clearing first stops the Home
        // item being added again and again.
        menu.clear();

        // Item id 102 is the value matched in onOptionsItemSelected.
        menu.add(0, 102, 0, "Home")
                .setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    //Activity Menu Click Listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the action bar's up arrow, handled the same way as the back
            // key.
            case android.R.id.home:
                onBackPressed();
                return true;
            case 102:
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back from
                // MainActivity will not return to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
                return true;
        }
        // Returning false for other ids lets the system keep handling them.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.hideKeyboard(this);

    }



    @Override
    public void onPause() {
        super.onPause();
        AppUtils.hideKeyboard(this);
    }

    //Adapter to populate list items
    public class RequestsAdapter extends RecyclerView.Adapter {

        public ArrayList<PendingRequestItem> items;

        public RequestsAdapter(ArrayList<PendingRequestItem> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lab_radiology_pending_requests, parent, false);
            return new RequestViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {//Called to display the data at the specified position
            // The cast holds because onCreateViewHolder only ever creates RequestViewHolder.
            PendingLabRadiologyRequestsActivity.RequestsAdapter.RequestViewHolder rvh = (PendingLabRadiologyRequestsActivity.RequestsAdapter.RequestViewHolder) holder;
            // An exception while binding is logged and swallowed, so that row keeps whatever text
            // the holder showed before.
            try {
                PendingLabRadiologyRequestsActivity.PendingRequestItem item = items.get(position);//extract data

                rvh.nameView.setText(item.testName);
                rvh.typeView.setText(item.requestType);
                rvh.userView.setText(item.requestUser);
                rvh.timeView.setText(item.requestTime);
            }catch (Exception e){
                FileLogger.logExceptionWithMessage(" nurses note onBindViewHolder exception", e);
            }
        }
        @Override
        public int getItemCount() {//Returns the total number of items in the data set held by the adapter.
            // Reads the shared list live, so the count follows every clear and addAll made by the
            // task.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class RequestViewHolder extends RecyclerView.ViewHolder{
            public TextView nameView, typeView, timeView, userView;

            public RequestViewHolder(View itemView) {
                super(itemView);
                try{
                    // The IDs refer to the list item layout inflated in onCreateViewHolder; if
                    // lookup fails, the field stays null and binding throws into that method's
                    // catch.
                    nameView = (TextView) itemView.findViewById(R.id.textViewName);
                    typeView = (TextView) itemView.findViewById(R.id.textViewType);
                    userView = (TextView) itemView.findViewById(R.id.textViewUser);
                    timeView= (TextView) itemView.findViewById(R.id.textViewTime);
                }catch (Exception e){
                    FileLogger.logExceptionWithMessage("nurses note MyViewHolder exception", e);
                }
            }
        }
    }

    /**
     * Requests render as four plain strings; requestTime is already formatted by the time an item
     * is built, so binding sets it unchanged.
     */
    public class PendingRequestItem{
        public String requestType, testName, requestTime, requestUser;

        public PendingRequestItem(String requestType, String testName, String requestTime, String requestUser) {
            this.requestType = requestType;
            this.testName = testName;
            this.requestTime = requestTime;
            this.requestUser = requestUser;
        }
    }
}
