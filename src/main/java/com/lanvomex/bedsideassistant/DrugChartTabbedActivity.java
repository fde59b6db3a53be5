/*
 * Shows one patient's drug chart in two tabs: doses whose status is 1 in the first tab and all
 * others in the second. Patient details come from the launching intent. Each onResume calls
 * loadDrugChart, which cancels a task that is still running and starts a fresh LoadDrugChartTask
 * on the serial executor. The task clears both shared lists and starts the refresh spinners on the
 * main thread, then fetches and sorts rows into its own lists in the background. Back on the main
 * thread, it copies those rows into activeDoses and inactiveDoses and refreshes both fragments'
 * adapters and empty views. Most user actions also record the last interaction time through
 * AppUtils.
 */
package com.lanvomex.bedsideassistant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.DrugChartDoneFragment;
import app.ui.DrugChartToBeDoneFragment;
import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrugChartTabbedActivity extends AppCompatActivity {
    public int patientId;
    public String patientName;

    public TextView nameView;
    public TextView mrnView;
    public TextView genderAgeView;
    public ViewPager viewPager;
    public DrugChartPagerAdapter pagerAdapter;
    public DrugChartToBeDoneFragment toBeDoneFragment;
    public DrugChartDoneFragment doneFragment;
    public SharedPreferences preferences;
    /**
     * Changed only on the main thread: cleared in onPreExecute and filled in onPostExecute, each
     * time followed by notifyDataSetChanged on the matching fragment adapter.
     */
    public ArrayList<DoseItem> activeDoses = new ArrayList<DoseItem>();
    public ArrayList<DoseItem> inactiveDoses = new ArrayList<DoseItem>();
    /**
     * Starts as an unexecuted task, so loadDrugChart can check its status even on the first call.
     */
    public LoadDrugChartTask loadTask = new LoadDrugChartTask();
    /**
     * One drug chart row as parsed in doInBackground; the status given to the constructor decides
     * which list the row goes into.
     */
    public class DoseItem {
        public int dcId;
        public String medName;
        public String dose;
        public String route;
        public String time;

        public DoseItem(int dcId, String medName, String dose, String route, int status, String time) {
            this.dcId = dcId;
            this.time = time;
            this.medName = medName;
            this.dose = dose;
            this.route = route;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.saveLastInteractionTime(DrugChartTabbedActivity.this);
        // Plays the closing transition after Back has finished the screen.
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_chart_tabbed);

        //get patient info passed from previous activity
        patientId = getIntent().getIntExtra("patient_ID", 0);
        patientName = getIntent().getStringExtra("patient_Name");
        String strGenderAge = getIntent().getStringExtra("GenderAge");
        nameView = findViewById(R.id.textViewName);
        mrnView = findViewById(R.id.textViewMRN);
        genderAgeView = findViewById(R.id.textViewGenderAge);

        nameView.setText(patientName);
        mrnView.setText("MRN: " + patientId);
        genderAgeView.setText(strGenderAge);

        AppUtils.saveLastInteractionTime(DrugChartTabbedActivity.this);
        preferences = getSharedPreferences("default_preferences", MODE_PRIVATE);

        // Both fragments are created once and kept in fields, because the load task reaches their
        // refresh layouts, empty views and adapters directly.
        pagerAdapter = new DrugChartPagerAdapter(getSupportFragmentManager());
        toBeDoneFragment = new DrugChartToBeDoneFragment();
        doneFragment = new DrugChartDoneFragment();
        pagerAdapter.fragments.add(toBeDoneFragment);
        pagerAdapter.titles.add("One");
        pagerAdapter.fragments.add(doneFragment);
        pagerAdapter.titles.add("Two");

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);

        // The two listeners keep the swiped page and the selected tab in step in both directions.
        viewPager.addOnPageChangeListener( new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener( new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        AppUtils.saveLastInteractionTime(DrugChartTabbedActivity.this);
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            // 111 is the Home item added in onPrepareOptionsMenu; NEW_TASK with CLEAR_TASK drops
            // this screen and the rest of the back stack, leaving MainActivity as the only
            // activity.
            case 111:
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
                return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is about to be shown, so clearing first stops the Home item
        // from being added again and again.
        menu.clear();
        // add home menu
        menu.add(0, 111, 0, "Home").setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.saveLastInteractionTime(DrugChartTabbedActivity.this);
        // Reloading here means the chart is fetched again each time the screen returns to the
        // foreground, not only on first start.
        loadDrugChart();
    }

    /**
     * Pages come from fixed lists filled in onCreate; fragments and titles must be added in pairs
     * so their indexes line up.
     */
    public class DrugChartPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();
    
        public DrugChartPagerAdapter(FragmentManager supportManager) {
            super(supportManager);
        }
    
        @Override
        public int getCount() {
            return fragments.size();
        }
    
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    
        @Override    public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    public void loadDrugChart(){
        // A running task is cancelled so its onPostExecute never publishes its rows; a pending or
        // finished task is simply replaced, because an AsyncTask can execute only once.
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
            loadTask.cancel(true);
        loadTask = new LoadDrugChartTask();
        // SERIAL_EXECUTOR runs tasks one at a time, so the new load starts only after a cancelled
        // task's doInBackground has returned.
        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public class LoadDrugChartTask extends AsyncTask<String, Void, String> {
        public boolean unknownError = false;
        // filled off the main thread and handed to the shared lists in onPostExecute, which a cancelled task never runs
        public final ArrayList<DoseItem> loadedActive = new ArrayList<>(), loadedInactive = new ArrayList<>();

        // toasts can only be shown from the main thread
        private void showToast(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DrugChartTabbedActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public String doInBackground(String... args) {
            // An empty string is returned on success, on an "EmptyData" reply and after an
            // exception; only a reply that fails the "valid" check returns its parsed text.
            String sResult = "";
            try {
                JSONObject oRequest = new JSONObject();
                oRequest.put("key", preferences.getString("api_key", ""));
                oRequest.put("_PatientID", patientId);
                String s = new ApiClient().post(DrugChartTabbedActivity.this, "DrugChart/GetPatientDrugChart", oRequest);
                FileLogger.log("s:" + s);
                // A reply containing "EmptyData" means no rows: the lists stay empty and no toast
                // appears, so both tabs show their empty views.
                if (!s.contains("EmptyData")) {
                    if (s.isEmpty()) {
                        showToast("Response unavailable");
                    } else if (s.startsWith("APIException")) {
                        showToast("Server Busy");
                    } else if (s.equals("Host unreachable")) {
                        showToast("Host unreachable. Check connection.");
                    } else {
                        // The parsed text is expected as "valid:" followed by JSON; taking what
                        // follows the first colon turns "valid:{"PatientDrugChart":[]}" into the
                        // JSON object text.
                        s = ApiClient.parseResponse(s);
                        FileLogger.log("res:" + s);
                        if (s.startsWith("valid")) {
                            JSONObject oResult = new JSONObject(s.substring(s.indexOf(":") + 1));
                            JSONArray drugChart = oResult.getJSONArray("PatientDrugChart");
                            for (int i = 0; i < drugChart.length(); i++) {
                                // collect for activeDoses if rStatus == 1, else for inactiveDoses
                                JSONObject drugRow = drugChart.getJSONObject(i);
                                int dcId = drugRow.getInt("DCID");
                                String medName = drugRow.getString("MedName");
                                String dose = drugRow.getString("Dos");
                                String route = drugRow.getString("Route");
                                int status = drugRow.getInt("rStatus");
                                String time = drugRow.getString("Time");
                                DoseItem doseItem;

                                if (status == 1) {
                                    doseItem = new DoseItem(dcId, medName, dose, route, status, time);
                                    loadedActive.add(doseItem);
                                } else {
                                    doseItem = new DoseItem(dcId, medName, dose, route, status, time);
                                    loadedInactive.add(doseItem);
                                }
                            }
                        } else {
                            unknownError = true;
                            return s;
                        }
                    }
                }
            } catch (Exception e) {
                // Rows parsed before the failing one stay in the loaded lists and are still
                // published, together with the "Unknown response" toast.
                FileLogger.logException(e);
                unknownError = true;
            }
            return sResult;
        }

        @Override
        public void onPostExecute(String result) {
            try {
                FileLogger.log("GetDrugChart.onPostExecute");
                // Appending to the lists that onPreExecute emptied makes them hold exactly this
                // task's rows.
                activeDoses.addAll(loadedActive);
                inactiveDoses.addAll(loadedInactive);
                if (unknownError) {
                    Toast.makeText(DrugChartTabbedActivity.this, "Unknown response", Toast.LENGTH_SHORT).show();
                }

                // Spinners stop on every outcome, and each tab's empty view is shown only when its
                // list has no rows.
                toBeDoneFragment.swipeRefreshLayout.setRefreshing(false);
                doneFragment.swipeRefreshLayout.setRefreshing(false);
                if(activeDoses.size()>0)
                    toBeDoneFragment.noDataView.setVisibility(View.GONE);
                else
                    toBeDoneFragment.noDataView.setVisibility(View.VISIBLE);
                toBeDoneFragment.adapter.notifyDataSetChanged();

                if(inactiveDoses.size()>0)
                    doneFragment.noDataView.setVisibility(View.GONE);
                else
                    doneFragment.noDataView.setVisibility(View.VISIBLE);
                doneFragment.adapter.notifyDataSetChanged();
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception GetDrugChart.onPostExecute", e);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                AppUtils.saveLastInteractionTime(DrugChartTabbedActivity.this);
                // Runs on the main thread before doInBackground: it hides the empty views, starts
                // both spinners and empties both lists, so nothing stale shows while loading.
                toBeDoneFragment.noDataView.setVisibility(View.GONE);
                toBeDoneFragment.swipeRefreshLayout.setRefreshing(true);
                activeDoses.clear();
                toBeDoneFragment.adapter.notifyDataSetChanged();

                doneFragment.noDataView.setVisibility(View.GONE);
                doneFragment.swipeRefreshLayout.setRefreshing(true);
                inactiveDoses.clear();
                doneFragment.adapter.notifyDataSetChanged();

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception GetDrugChart.onPreExecute", e);
            }
        }
    }
}
