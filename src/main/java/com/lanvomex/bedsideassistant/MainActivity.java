/*
 * Shows the home screen's in-patient list and its options menu. LoadPatientsTask posts the API
 * key, nursing station and chosen doctor to Patient/GetInPatients and swaps the result into the
 * shared patients list on the UI thread. It then queues one ShortcutStatusTask per row to count
 * that patient's due doses. validJson turns each reply into JSON, or into a Retry snackbar whose
 * action reruns loadPatients or logOut. Those two methods replace their task field with a fresh
 * task on SERIAL_EXECUTOR, so all these tasks run one at a time in queue order.
 */
package com.lanvomex.bedsideassistant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.ItemRefreshTask;
import app.util.ApiClient;
import app.util.AppUtils;
import app.util.DirectoryDatabase;
import app.util.FileLogger;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//Home screen: the in-patients of the nurse's ward or of the picked doctor, and the app's menu
public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    public SharedPreferences preferences;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView noDataView;
    public Spinner doctorSpinner;
    public ArrayList<PatientItem> patients = new ArrayList<>();
    public PatientAdapter patientAdapter;
    /**
     * Both task fields start as unexecuted (PENDING) instances, so the status checks in
     * loadPatients and logOut never meet null.
     */
    public LoadPatientsTask loadTask = new LoadPatientsTask();
    public LogOutTask logOutTask = new LogOutTask();
    /**
     * Holds only the latest snackbar: showRetry and LogOutTask.onPreExecute each overwrite it, and
     * a confirmed logout dismisses whichever one it then holds.
     */
    public Snackbar snackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = getSharedPreferences("default_preferences", MODE_PRIVATE);
        AppUtils.saveLastInteractionTime(this);
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        noDataView = findViewById(R.id.textViewNoData);
        doctorSpinner = findViewById(R.id.spinnerDoctor);
        patientAdapter = new PatientAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(patientAdapter);
        swipeRefreshLayout.setOnRefreshListener(this);

        // A missing flag counts as false. That takes the nurse path: the spinner is hidden and the
        // ward list loads at once.
        if (preferences.getBoolean("is_doctor", false)) {
            // The doctor names LoginActivity stored ("-- All PATIENTS --" sorts first); the first one is picked on
            // the spinner's first layout, and each pick loads that list
            ArrayList<String> names = new ArrayList<>();
            DirectoryDatabase db = new DirectoryDatabase(this).open();
            Cursor cursor = db.queryAllOrdered("doctorNames");
            while (cursor.moveToNext()) names.add(cursor.getString(0));
            cursor.close();
            // The names are already copied into the list, so the cursor and then the helper can be
            // closed before the adapter is built.
            db.helper.close();
            doctorSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item_single, names));
            doctorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AppUtils.saveLastInteractionTime(MainActivity.this);
                    loadPatients();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            doctorSpinner.setVisibility(View.GONE);
            // The hidden spinner has no selection here, so LoadPatientsTask sends an empty doctor
            // string.
            loadPatients();
        }

        // A push message's notification opens the to-do list on top of the home screen
        if ("NotificationsActivity".equals(getIntent().getStringExtra("to_activity"))) {
            startActivity(new Intent(this, NotificationsActivity.class));
        }
    }

    @Override
    public void onRestart() {
        // Reloads whenever the user comes back to this screen, so rows and dose counts are fresh
        // after visiting a patient.
        super.onRestart();
        loadPatients();
    }

    @Override
    public void onRefresh() {
        AppUtils.saveLastInteractionTime(this);
        loadPatients();
    }

    public void loadPatients() {
        // A running load is cancelled so that its onPostExecute, which AsyncTask skips for
        // cancelled tasks, cannot overwrite the list. A new instance is made because a task
        // executes only once, and it waits behind any queued ShortcutStatusTasks.
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
            loadTask.cancel(true);
        loadTask = new LoadPatientsTask();
        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void logOut() {
        if (logOutTask.getStatus() == AsyncTask.Status.RUNNING)
            logOutTask.cancel(true);
        logOutTask = new LogOutTask();
        logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    // Snackbars are made on the UI thread; Retry runs the given action again
    public void showRetry(final String message, final Runnable retry) {
        // showRetry is called from doInBackground, so building the snackbar is posted to the UI
        // thread. The Retry click also runs there, where loadPatients and logOut may start new
        // tasks.
        runOnUiThread(() -> {
            snackbar = Snackbar.make(recyclerView, message, Snackbar.LENGTH_INDEFINITE).setAction("Retry", v -> retry.run());
            snackbar.show();
        });
    }

    // The JSON of a valid reply; any other reply (EmptyData aside) is shown with Retry and gives null
    public String validJson(String s, Runnable retry) {
        // The reply is checked in this order: an empty string gives "Response unavailable", a
        // leading "APIException" gives "Server Busy", and only other replies go through
        // parseResponse.
        if (s.isEmpty()) {
            showRetry("Response unavailable", retry);
        } else if (s.startsWith("APIException")) {
            showRetry("Server Busy", retry);
        } else {
            s = ApiClient.parseResponse(s);
            // Only the text after the first colon is returned. For example, a parsed reply of
            // valid:{"InPatients":[]} yields {"InPatients":[]}, and colons inside the JSON are
            // kept.
            if (s.startsWith("valid")) return s.substring(s.indexOf(":") + 1);
            // Exception text from parseResponse is shown as it is; any other non-valid result gets
            // the generic message.
            showRetry(s.startsWith("Exception") ? s : "Something went wrong", retry);
        }
        return null;
    }

    public class LoadPatientsTask extends AsyncTask<String, Void, String> {
        public ArrayList<PatientItem> rows = new ArrayList<>();
        public String doctor;

        @Override
        public void onPreExecute() {
            // The spinner is read here on the UI thread, and doInBackground uses only the copied
            // string. With no selection, an empty doctor is sent.
            Object picked = doctorSpinner.getSelectedItem();
            doctor = picked == null ? "" : picked.toString();
            noDataView.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        public String doInBackground(String... args) {
            try {
                JSONObject postdata = new JSONObject();
                postdata.put("key", preferences.getString("api_key", ""));
                postdata.put("_NursingStation", preferences.getString("nursing_station", ""));
                postdata.put("_Doctor", doctor);
                String s = new ApiClient().post(MainActivity.this, "Patient/GetInPatients", postdata);
                FileLogger.log("s:" + s);
                // EmptyData means no patients, not a failure: no snackbar appears, rows stays
                // empty and onPostExecute shows noDataView.
                if (s.contains("EmptyData")) return "";
                String json = validJson(s, MainActivity.this::loadPatients);
                if (json == null) return "";
                // A missing key throws and is logged below. Rows added before the failing entry
                // are still shown.
                JSONArray array = new JSONObject(json).getJSONArray("InPatients");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject p = array.getJSONObject(i);
                    rows.add(new PatientItem(p.getInt("PatientID"), p.getInt("AdmissionID"), p.getString("PatientName"),
                            p.getString("GenderAge"), p.getString("AdmissionDate"), p.getString("AdmissionTime"),
                            p.getString("BedID")));
                }
            } catch (Exception e) {
                FileLogger.logException(e);
            }
            // The result string is not used; onPostExecute reads rows instead.
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            swipeRefreshLayout.setRefreshing(false);
            // Each finished load replaces the whole list. An empty or failed reply therefore
            // clears the old rows and shows noDataView.
            patients.clear();
            patients.addAll(rows);
            noDataView.setVisibility(patients.isEmpty() ? View.VISIBLE : View.GONE);
            patientAdapter.notifyDataSetChanged();
            // Each row's doses still to be given are loaded after the list
            for (int i = 0; i < patients.size(); i++) {
                // Each task gets its row index and runs after the one before it on
                // SERIAL_EXECUTOR, so a long list fills in row by row.
                new ShortcutStatusTask(i).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    // Loads the number of doses still to be given (rStatus 1) for one row and redraws that row
    public class ShortcutStatusTask extends AsyncTask<String, Void, String> {
        public final MainActivity activity = MainActivity.this;
        public final int position;
        public final PatientItem patient;

        public ShortcutStatusTask(int position) {
            this.position = position;
            // The PatientItem is taken at construction, on the UI thread in onPostExecute. The
            // count is written to that object, and the row index passed on is the one from
            // creation time.
            this.patient = patients.get(position);
        }

        @Override
        public String doInBackground(String... args) {
            try {
                JSONObject postdata = new JSONObject();
                postdata.put("key", preferences.getString("api_key", ""));
                postdata.put("_PatientID", patient.patientId);
                String s = new ApiClient().post(MainActivity.this, "DrugChart/GetPatientDrugChart", postdata);
                int due = 0;
                // EmptyData counts as zero doses and shows "Doses due: 0". A non-valid parsed
                // reply returns before status is set, so the row keeps its empty status.
                if (!s.contains("EmptyData")) {
                    s = ApiClient.parseResponse(s);
                    if (!s.startsWith("valid")) return "";
                    JSONArray doses = new JSONObject(s.substring(s.indexOf(":") + 1)).getJSONArray("PatientDrugChart");
                    for (int i = 0; i < doses.length(); i++) {
                        // Example: entries with rStatus 1, 2, 1 give due 2, and the row reads
                        // "Doses due: 2".
                        if (doses.getJSONObject(i).getInt("rStatus") == 1) due++;
                    }
                }
                patient.status = "Doses due: " + due;
                // The view update is posted to the UI thread with this task and the row index.
                runOnUiThread(new ItemRefreshTask(this, position));
            } catch (Exception e) {
                FileLogger.logException(e);
            }
            return "";
        }
    }

    public class LogOutTask extends AsyncTask<String, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute, which runs after it returns.
         */
        public boolean isDone = false;

        @Override
        public void onPreExecute() {
            snackbar = Snackbar.make(recyclerView, "Logging Out.. Please wait for confirmation", Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        }

        @Override
        public String doInBackground(String... args) {
            try {
                JSONObject postdata = new JSONObject();
                postdata.put("key", preferences.getString("api_key", ""));
                // The stored session id (0 if absent) and the saved last interaction time go with
                // the key.
                postdata.put("_SessionID", preferences.getInt("session_id", 0));
                postdata.put("_DateTime", preferences.getString("last_interaction_time", ""));
                String s = new ApiClient().post(MainActivity.this, "Login/LogOutAt", postdata);
                FileLogger.log("s:" + s);
                // Unlike the patient load, EmptyData here is a failure and offers Retry.
                if (s.contains("EmptyData")) {
                    showRetry("Empty Data", MainActivity.this::logOut);
                    return "";
                }
                String json = validJson(s, MainActivity.this::logOut);
                if (json == null) return "";
                JSONArray array = new JSONObject(json).getJSONArray("ResultLogOutAt");
                for (int i = 0; i < array.length(); i++) {
                    // Any entry with Result 1 marks success. For example, Results 0 and 1 set
                    // isDone, while an empty array or no 1 leaves it false.
                    if (array.getJSONObject(i).getInt("Result") == 1) isDone = true;
                }
            } catch (Exception e) {
                FileLogger.logException(e);
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // Without confirmation nothing happens here: the user stays on this screen, and the
            // logging-out snackbar stays unless a Retry snackbar has replaced it.
            if (isDone) {
                snackbar.dismiss();
                AppUtils.logout(MainActivity.this);
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt each time it is prepared, so the count stays current. A
        // count of 3 shows "Notifications (3)", and 0 shows "Notifications".
        menu.clear();
        int count = preferences.getInt("notification_count", 0);
        // Ids 101 to 104 must match the cases in onOptionsItemSelected.
        menu.add(0, 101, 0, count > 0 ? "Notifications (" + count + ")" : "Notifications");
        menu.add(0, 102, 0, "Phone Directory");
        menu.add(0, 103, 0, "About");
        menu.add(0, 104, 0, "Log out");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.saveLastInteractionTime(this);
        Class<?> screen;
        // Case 104 starts logout and returns before startActivity; unknown ids return false.
        switch (item.getItemId()) {
            case 101: screen = NotificationsActivity.class; break;
            case 102: screen = PhoneDirectoryActivity.class; break;
            case 103: screen = AboutActivity.class; break;
            case 104:
                logOut();
                return true;
            default:
                return false;
        }
        startActivity(new Intent(this, screen));
        overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
        return true;
    }

    public class PatientItem {
        public int patientId, admissionId;
        public String name, genderAge, admissionDate, admissionTime, bedId;
        /**
         * Stays empty until a ShortcutStatusTask sets the dose count.
         */
        public String status = "";

        public PatientItem(int patientId, int admissionId, String name, String genderAge, String admissionDate,
                           String admissionTime, String bedId) {
            this.patientId = patientId;
            this.admissionId = admissionId;
            this.name = name;
            this.genderAge = genderAge;
            this.admissionDate = admissionDate;
            this.admissionTime = admissionTime;
            this.bedId = bedId;
        }
    }

    public class PatientAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return patients.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_patient, parent, false);
            return new PatientViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PatientViewHolder pvh = (PatientViewHolder) holder;
            PatientItem p = patients.get(position);
            pvh.nameView.setText(p.name);
            pvh.bedView.setText(p.bedId);
            // The MRN label shows the patient id.
            pvh.mrnView.setText("MRN: " + p.patientId);
            pvh.genderAgeView.setText(p.genderAge);
            pvh.statusView.setText(p.status);
        }

        public class PatientViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView, bedView, mrnView, genderAgeView, statusView;

            public PatientViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.textViewName);
                bedView = itemView.findViewById(R.id.textViewBed);
                mrnView = itemView.findViewById(R.id.textViewMRN);
                genderAgeView = itemView.findViewById(R.id.textViewGenderAge);
                statusView = itemView.findViewById(R.id.textViewStatus);
                // Opens the patient's screen with the extras the patient screens read
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION means the row has no current place in the adapter data, for
                        // example during a data change. The click is then ignored, so patients.get
                        // never gets -1.
                        int pos = getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        AppUtils.saveLastInteractionTime(MainActivity.this);
                        PatientItem p = patients.get(pos);
                        Intent intent = new Intent(MainActivity.this, SecondActivity.class);
                        intent.putExtra("patient_ID", p.patientId);
                        intent.putExtra("admission_ID", p.admissionId);
                        intent.putExtra("patient_Name", p.name);
                        intent.putExtra("admission_Date", p.admissionDate);
                        intent.putExtra("admission_time", p.admissionTime);
                        intent.putExtra("bed_ID", p.bedId);
                        intent.putExtra("GenderAge", p.genderAge);
                        startActivity(intent);
                        overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
                    }
                });
            }
        }
    }
}
