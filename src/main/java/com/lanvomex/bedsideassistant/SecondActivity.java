/*
 * Shows one patient's header from the launching intent's extras, the doses still to be given, and
 * a toggleable menu that starts the patient's other screens. Each onResume starts a LoadDosesTask
 * on the serial executor. The task posts to the server in the background and collects matching
 * rows in its own list, and its onPostExecute copies them into the shared doses list that
 * DrugChartAdapter reads. loadTask always holds the newest task, so a reload cancels one still
 * running before replacing it. A failed load shows an indefinite Snackbar whose Retry starts a new
 * load.
 */
package com.lanvomex.bedsideassistant;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SecondActivityClickForwarder;
import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

//A patient's screen: header, the doses still to be given, and the menu of the patient's screens
public class SecondActivity extends AppCompatActivity {
    /**
     * Read from the "patient_ID" extra, and 0 when that extra is missing. It is sent as _PatientID
     * and shown as the MRN.
     */
    public int patientId;
    public View menuToggle;
    public View menuLayout;
    public TextView noDataView;
    public RecyclerView recyclerView;
    /**
     * Rows of {time, medicine, dose, route}. onPostExecute writes them on the UI thread, and the
     * adapter reads them by position.
     */
    public ArrayList<String[]> doses = new ArrayList<>();
    public DrugChartAdapter adapter;
    /**
     * Starts as an unexecuted task, so loadDoses can check its status on the very first call.
     */
    public LoadDosesTask loadTask = new LoadDosesTask();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.saveLastInteractionTime(this);
        // The exit animation is set after super finishes the activity, which is when
        // overridePendingTransition takes effect.
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        patientId = getIntent().getIntExtra("patient_ID", 0);
        ((TextView) findViewById(R.id.textViewName)).setText(getIntent().getStringExtra("patient_Name"));
        ((TextView) findViewById(R.id.textViewMRN)).setText("MRN: " + patientId);
        ((TextView) findViewById(R.id.textViewGenderAge)).setText(getIntent().getStringExtra("GenderAge"));
        ((TextView) findViewById(R.id.textViewBed)).setText("Bed: " + getIntent().getStringExtra("bed_ID"));
        noDataView = findViewById(R.id.textViewNoData);
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new DrugChartAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        menuLayout = findViewById(R.id.linearLayoutMenu);
        menuToggle = findViewById(R.id.buttonMenu);
        menuToggle.setOnClickListener(v -> {
            AppUtils.saveLastInteractionTime(this);
            // Any state other than VISIBLE, INVISIBLE included, counts as hidden, so one tap shows
            // the menu and the next hides it.
            menuLayout.setVisibility(menuLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        // Each screen gets exactly the extras it reads
        findViewById(R.id.buttonVitalHistory).setOnClickListener(v -> openScreen(VitalHistoryActivity.class,
                "patient_ID", "patient_Name", "admission_Date", "admission_time", "admission_ID", "GenderAge"));
        findViewById(R.id.buttonLabReports).setOnClickListener(v -> openScreen(LabReportActivity.class,
                "patient_ID", "patient_Name", "admission_Date", "GenderAge"));
        findViewById(R.id.buttonDrugChart).setOnClickListener(v -> openScreen(DrugChartTabbedActivity.class,
                "patient_ID", "patient_Name", "GenderAge"));
        findViewById(R.id.buttonIntakeOutput).setOnClickListener(v -> openScreen(IntakeOutputActivity.class,
                "patient_ID", "admission_ID", "patient_Name", "admission_Date", "bed_ID", "GenderAge"));
        findViewById(R.id.buttonNursesNotes).setOnClickListener(v -> openScreen(NursesNotesListActivity.class,
                "patient_ID", "patient_Name", "admission_ID", "GenderAge"));
        findViewById(R.id.buttonProgressNotes).setOnClickListener(v -> openScreen(ProgressNotesListActivity.class,
                "patient_ID", "patient_Name", "admission_ID", "GenderAge"));
        findViewById(R.id.buttonPendingRequests).setOnClickListener(v -> openScreen(PendingLabRadiologyRequestsActivity.class,
                "patient_ID", "admission_ID", "patient_Name", "GenderAge"));
    }

    // Starts a patient screen with the named extras of this screen's own intent (same keys and types)
    public void openScreen(Class<?> screen, String... keys) {
        AppUtils.saveLastInteractionTime(this);
        // The menu is hidden before leaving, so it is closed when the user comes back to this
        // screen.
        menuLayout.setVisibility(View.GONE);
        // Works on a copy of the intent's extras, so trimming it leaves this screen's own intent
        // whole for later openScreen calls.
        Bundle extras = new Bundle(getIntent().getExtras());
        // Removing through keySet drops every extra not named, and a named key this intent lacks
        // is simply absent. For example, Lab Reports keeps only patient_ID, patient_Name,
        // admission_Date and GenderAge, and drops bed_ID.
        extras.keySet().retainAll(Arrays.asList(keys));
        startActivity(new Intent(this, screen).putExtras(extras));
        overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up button behaves exactly like Back, including the saved interaction time
        // and the exit animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.saveLastInteractionTime(this);
        // Reloading on every resume, not only in onCreate, refreshes the list when the user
        // returns from a screen where doses may have been given.
        loadDoses();
    }

    public void loadDoses() {
        // Only a running task is cancelled, and a finished or unstarted one is just replaced. A
        // cancelled AsyncTask never runs onPostExecute, so its rows never reach doses.
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
            loadTask.cancel(true);
        loadTask = new LoadDosesTask();
        // The serial executor runs these tasks one at a time, in the order they were submitted.
        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    // Loads the doses still to be given (rStatus 1) of the patient's drug chart
    public class LoadDosesTask extends AsyncTask<String, Void, String> {
        /**
         * Each task owns its rows, so a new load starts from an empty list, and a cancelled task's
         * rows are dropped with it.
         */
        public ArrayList<String[]> rows = new ArrayList<>();

        public void showRetry(String message) {
            // This is called from doInBackground, so the Snackbar is built on the UI thread
            // instead. Retry calls loadDoses, which starts a fresh task.
            runOnUiThread(() -> Snackbar.make(recyclerView, message, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Retry", v -> loadDoses()).show());
        }

        @Override
        public void onPreExecute() {
            // The no-data view is hidden while loading, and onPostExecute decides its visibility
            // again.
            noDataView.setVisibility(View.GONE);
        }

        @Override
        public String doInBackground(String... args) {
            try {
                JSONObject postdata = new JSONObject();
                postdata.put("key", getSharedPreferences("default_preferences", MODE_PRIVATE).getString("api_key", ""));
                postdata.put("_PatientID", patientId);
                String s = new ApiClient().post(SecondActivity.this, "DrugChart/GetPatientDrugChart", postdata);
                FileLogger.log("s:" + s);
                // Checked before the empty test. An "EmptyData" body returns with rows empty, so
                // the no-data view appears without a Snackbar.
                if (s.contains("EmptyData")) return "";
                if (s.isEmpty()) {
                    showRetry("Response unavailable");
                } else if (s.startsWith("APIException")) {
                    showRetry("Server Busy");
                } else {
                    s = ApiClient.parseResponse(s);
                    if (!s.startsWith("valid")) {
                        // Only texts starting with "Exception" are shown as they are; any other
                        // text gets a generic message.
                        showRetry(s.startsWith("Exception") ? s : "Something went wrong");
                        return "";
                    }
                    // Takes everything after the first colon, so
                    // "valid:{\"PatientDrugChart\":[...]}" yields the JSON object text.
                    JSONArray array = new JSONObject(s.substring(s.indexOf(":") + 1)).getJSONArray("PatientDrugChart");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject d = array.getJSONObject(i);
                        // Only entries with rStatus 1 are kept. The element order here must match
                        // the indices read in onBindViewHolder.
                        if (d.getInt("rStatus") == 1)
                            rows.add(new String[]{d.getString("Time"), d.getString("MedName"), d.getString("Dos"), d.getString("Route")});
                    }
                }
            } catch (Exception e) {
                // Any network or JSON exception is only logged. rows keeps whatever was added
                // before it, and onPostExecute still runs.
                FileLogger.logException(e);
            }
            // The result is unused, because onPostExecute reads rows directly.
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // Clearing before adding replaces the list on every finished load, so after a failed
            // load the list is empty and the no-data view shows.
            doses.clear();
            doses.addAll(rows);
            noDataView.setVisibility(doses.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the outer doses list by position; it holds no data of its own.
     */
    public class DrugChartAdapter extends RecyclerView.Adapter {
        /**
         * Public reference to the enclosing activity. The adapter itself is what
         * SecondActivityClickForwarder receives.
         */
        public final SecondActivity activity = SecondActivity.this;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_drug_chart_list, parent, false);
            // The row layout's options control is hidden, because this list only displays doses.
            v.findViewById(R.id.textViewOptions).setVisibility(View.GONE);
            // A dose row opens the menu of the patient's screens
            v.setOnClickListener(new SecondActivityClickForwarder(this));
            // ViewHolder is abstract, so an empty anonymous subclass wraps the row, and its views
            // are looked up on each bind.
            return new RecyclerView.ViewHolder(v) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // d[0] to d[3] follow the order set in doInBackground: time, medicine, dose, route.
            String[] d = doses.get(position);
            ((TextView) holder.itemView.findViewById(R.id.textViewTime)).setText(d[0]);
            ((TextView) holder.itemView.findViewById(R.id.textViewMedicine)).setText(d[1]);
            ((TextView) holder.itemView.findViewById(R.id.textViewDos)).setText(d[2]);
            ((TextView) holder.itemView.findViewById(R.id.textViewRoute)).setText(d[3]);
        }

        @Override
        public int getItemCount() {
            return doses.size();
        }
    }
}
