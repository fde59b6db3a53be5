/*
 * Shows one patient's lab reports as a list grouped by category and, for a chosen test, a line
 * chart of that test's past results. onCreate wires the views and starts FetchReportsTask, which
 * posts to LabReport/GetReports off the main thread, builds heading and detail ReportRow objects,
 * and hands them to the shared reports list that ReportAdapter renders. FetchTestHistoryTask reads
 * the testName and unit fields, posts to LabReport/GetTestHistory, fills chartEntries and, when
 * points arrive, swaps the list for the chart card. The visibility of swipeRefresh records which
 * view is showing, and onBackPressed uses it to return from the chart to the list before leaving.
 */
package com.lanvomex.bedsideassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.LabReportAxisRunnable;
import app.ui.LabReportRowClickListener;
import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

/**
 * Holds the patient details passed in the Intent, the view references and the two task instances;
 * an AsyncTask instance can execute only once, so a fresh FetchReportsTask is assigned to
 * reportsTask before each run.
 */
public class LabReportActivity extends AppCompatActivity
{

    /**
     * Read from the patient_ID extra and 0 when that extra is absent; it is sent as _PatientID by
     * both fetches and shown as the MRN.
     */
    public int patientId;
    public String patientName;
    public String genderAge;
    public String admissionDate;
    /**
     * Both start empty and are read by FetchTestHistoryTask: testName is sent as _Test and unit is
     * cut from non-numeric results, so they have to be set before that task runs.
     */
    public String testName = "";
    public String unit = "";
    public TextView nameText;
    public TextView mrnText;
    public TextView testNameText;
    public TextView emptyText;
    public RecyclerView recyclerView;
    public LineChart lineChart;
    public CardView chartCard;
    /**
     * Backing list for ReportAdapter; FetchReportsTask clears it in onPreExecute and refills it in
     * onPostExecute, both on the main thread.
     */
    public ArrayList<ReportRow> reports = new ArrayList<ReportRow>();
    public SwipeRefreshLayout swipeRefresh;
    public ReportAdapter adapter;
    public SharedPreferences preferences;
    public ProgressBar progressBar;
    /**
     * Starts as a pending instance; onCreate and the refresh listener replace it before executing,
     * because a finished or cancelled AsyncTask cannot run again.
     */
    public FetchReportsTask reportsTask = new FetchReportsTask();
    /**
     * onBackPressed cancels this task when it is still running as the chart is closed.
     */
    public FetchTestHistoryTask historyTask = new FetchTestHistoryTask();
    /**
     * Points for the chart, shared with FetchTestHistoryTask: cleared in its onPreExecute, filled
     * in its doInBackground and read in its onPostExecute.
     */
    public ArrayList<Entry> chartEntries = new ArrayList<>();

    /**
     * Gives the background tasks the preferences opened in onCreate, from which they read the
     * stored api_key; it returns null until onCreate has assigned the field.
     */
    public static SharedPreferences getPrefs(LabReportActivity activity)
    {
        return activity.preferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_lab_report);
            patientId = getIntent().getIntExtra("patient_ID", 0);
            patientName = getIntent().getStringExtra("patient_Name");
            admissionDate = getIntent().getStringExtra("admission_Date");
            nameText = (TextView) findViewById(R.id.textViewName);
            mrnText = (TextView) findViewById(R.id.textViewMRN);
            lineChart = (LineChart) findViewById(R.id.lineChart);
            testNameText = (TextView) findViewById(R.id.textViewTest);
            chartCard = (CardView) findViewById(R.id.cardViewChart);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            // Chart styling is applied once here, before any data exists; FetchTestHistoryTask
            // sets the data later.
            initChart(lineChart);
            AppUtils.saveLastInteractionTime(this);
            // Assigned before the first fetch is started below, since that task's doInBackground
            // reads api_key through getPrefs.
            preferences = getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
            nameText.setText(patientName);
            mrnText.setText("MRN: " + patientId);
            genderAge = getIntent().getStringExtra("GenderAge");
            ((TextView)findViewById(R.id.textViewGenderAge)).setText(genderAge);
            emptyText = (TextView) findViewById(R.id.textViewResultEmpty);
            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            // The adapter is attached before the first fetch because FetchReportsTask.onPreExecute
            // calls adapter.notifyDataSetChanged and touches emptyText; an exception earlier in
            // this try block skips the rest, so no fetch starts.
            adapter = new ReportAdapter(getApplicationContext());
            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            // A pull to refresh cancels any running fetch and queues a fresh one; on the serial
            // executor the new task's work starts only after the cancelled one's doInBackground
            // returns, and the cancelled task skips onPostExecute, so its rows never reach
            // reports.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    AppUtils.saveLastInteractionTime(LabReportActivity.this);
                    if (reportsTask.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        reportsTask.cancel(true);
                    }
                    reportsTask = new FetchReportsTask();
                    reportsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
                }
            });
            // The field still holds the pending instance created with the activity, so this first
            // start goes through the same cancel-and-replace steps as a refresh.
            if (reportsTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                reportsTask.cancel(true);
            }
            reportsTask = new FetchReportsTask();
            reportsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        }
        catch (Exception ex)
        {
            // Failures are only logged, so the activity stays open with whichever views were set
            // up before the exception.
            FileLogger.logExceptionWithMessage("labreport oncreate", ex);
        }
    }

    public final void initChart(LineChart chart)
    {
        try
        {
            chart.setViewPortOffsets(60, 30, 30, 40); //left top right bottom
            chart.getLegend().setEnabled(false);
            chart.setDescription("");
            //Left Axis
            chart.getAxisLeft().setTextSize(12f); //label size
            chart.getAxisLeft().setDrawGridLines(false); //draw axis line
            // Granularity 1 keeps left-axis labels at steps of at least one unit, even when zoomed
            // in.
            chart.getAxisLeft().setGranularity(1f);
            //Right Axis
            chart.getAxisRight().setDrawGridLines(false); //draw axis line
            chart.getAxisRight().setEnabled(false);
            //Bottom Axis
            chart.getXAxis().setDrawGridLines(false); //draw axis line
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM); //label position
            chart.getXAxis().setTextSize(12); //label size
            chart.setTouchEnabled(true);
            // Keeps the first and last x-axis date labels from being cut off at the chart edges.
            chart.getXAxis().setAvoidFirstLastClipping(true); //draw grid line
            // The marker pops up over a touched point and shows its value.
            chart.setMarkerView(new ChartMarkerView(LabReportActivity.this, R.layout.chart_marker_lab_report));
        }
        catch (Exception ex)
        {
            FileLogger.logExceptionWithMessage("initChart exception", ex);
        }
    }

    /**
     * swipeRefresh is hidden only while the chart is showing, so the first back press closes the
     * chart, hides the loading popup and cancels a history fetch still in flight; only a back
     * press with the list visible leaves the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (swipeRefresh.getVisibility() != View.VISIBLE)
        {
            chartCard.setVisibility(View.GONE);
            AppUtils.hideLoadingPopup(this);
            swipeRefresh.setVisibility(View.VISIBLE);
            if (historyTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                historyTask.cancel(true);
            }
        }
        else
        {
            super.onBackPressed();
            overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
        }
    }

    /**
     * One list item: the first constructor builds a heading for a run of one category, the second
     * a single test result; isHeading tells the adapter which layout section to show.
     */
    public class ReportRow
    {
        public boolean isHeading;
        public String dateTime;
        public String category;
        public int reportId;
        public String testName;
        public String result;
        public String normalValues;
        public String unitName;

        public ReportRow(int reportId, String category, String date, String time)
        {
            this.reportId = reportId;
            // An empty or null category shows as ---, as do an empty test name, result and normal
            // values below.
            if (category != null && !category.isEmpty())
            {
                this.category = category;
            }
            else
            {
                this.category = "---";
            }
            // Joins the date as formatted by AppUtils.formatDay with the raw time string,
            // separated by a space.
            this.dateTime = AppUtils.formatDay(date) + " " + time;
            isHeading = true;
        }

        public ReportRow(String testName, String result, String normalValues, String unitName)
        {
            FileLogger.log("in class");
            if (testName != null && !testName.isEmpty())
            {
                this.testName = testName;
            }
            else
            {
                this.testName = "---";
            }
            if (result != null && !result.isEmpty())
            {
                // Every ]DOUBLEQUOTE[ marker in a result is turned into a double quote character,
                // so 5]DOUBLEQUOTE[ is shown as 5".
                if (result.contains("]DOUBLEQUOTE["))
                {
                    this.result = result.replace("]DOUBLEQUOTE[", "\"");
                }
                else
                {
                    this.result = result;
                }
            }
            else
            {
                this.result = "---";
            }
            if (normalValues != null && !normalValues.isEmpty())
            {
                this.normalValues = normalValues;
            }
            else
            {
                this.normalValues = "---";
            }
            // Stored as given, with no --- placeholder for empty or null.
            this.unitName = unitName;
            isHeading = false;
        }
    }

    /**
     * Renders reports with one item layout, switching between its heading and details sections per
     * row.
     */
    public class ReportAdapter extends RecyclerView.Adapter
    {
        public final LabReportActivity activity = LabReportActivity.this;
        /**
         * Set false after the first heading is bound and never set back; this adapter lives as
         * long as the activity, so refreshes do not reset it.
         */
        public boolean firstHeading = true;

        // Constructor
        public ReportAdapter(Context context)
        {
        }

        @Override
        public int getItemViewType(int position)
        {
            // Each position is its own view type, so RecyclerView keeps holders per position
            // instead of handing one row's holder to another; the inflated layout is the same for
            // all.
            return position;
        }

        @Override
        public int getItemCount()
        {
            return reports.size();
        }

        @Override
        public ReportAdapter.ReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_lab_report_list, viewGroup, false);
            return new ReportAdapter.ReportViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            ReportAdapter.ReportViewHolder holder = (ReportAdapter.ReportViewHolder) viewHolder;
            try
            {
                ReportRow row = reports.get(position);

                if (row.isHeading)
                {
                    // Only the first heading bound by this adapter hides its top section; later
                    // headings leave it as the layout defines it.
                    if (firstHeading)
                    {
                        holder.headTopLayout.setVisibility(View.GONE);
                        firstHeading = false;
                    }
                    holder.headingLayout.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setVisibility(View.GONE);
                    holder.reportIdText.setText("Report: " + row.reportId);
                    holder.dateTimeText.setText(row.dateTime);
                    holder.headingText.setText(row.category);
                }
                else
                {
                    holder.headingLayout.setVisibility(View.GONE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    holder.testNameText.setText(row.testName);
                    holder.normalValueText.setText(row.normalValues);
                    holder.resultText.setText(row.result);
                    // Only detail rows get a click listener, built from this adapter and the row
                    // that was tapped.
                    holder.detailsLayout.setOnClickListener(new LabReportRowClickListener(this, row));
                }
                // The bottom section shows only on the last row, e.g. with 5 rows only position 4
                // shows it.
                if (reports.size() - 1 == position)
                {
                    holder.detailsBottomLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.detailsBottomLayout.setVisibility(View.GONE);
                }
            }
            catch (Exception ex)
            {
                FileLogger.logExceptionWithMessage("labreport onbindviewholder", ex);
            }
        }

        // ViewHolder
        public class ReportViewHolder extends RecyclerView.ViewHolder
        {
            // Fields
            public ConstraintLayout headingLayout;
            public ConstraintLayout headTopLayout;
            public ConstraintLayout detailsLayout;
            public ConstraintLayout detailsBottomLayout;
            public TextView reportIdText;
            public TextView dateTimeText;
            public TextView headingText;
            public TextView testNameText;
            public TextView normalValueText;
            public TextView resultText;

            // Constructor
            public ReportViewHolder(View itemView)
            {
                super(itemView);
                try
                {
                    headingLayout = (ConstraintLayout) itemView.findViewById(R.id.constraintLayoutHeading);
                    headTopLayout = (ConstraintLayout) itemView.findViewById(R.id.constraintLayoutHeadTop);
                    detailsLayout = (ConstraintLayout) itemView.findViewById(R.id.constraintLayoutDetails);
                    detailsBottomLayout = (ConstraintLayout) itemView.findViewById(R.id.constraintLayoutDetailsBottom);
                    reportIdText = (TextView) itemView.findViewById(R.id.textViewReportID);
                    dateTimeText = (TextView) itemView.findViewById(R.id.textViewDateTime);
                    headingText = (TextView) itemView.findViewById(R.id.textViewHeading);
                    testNameText = (TextView) itemView.findViewById(R.id.textViewTestName);
                    normalValueText = (TextView) itemView.findViewById(R.id.textViewNormalValue);
                    resultText = (TextView) itemView.findViewById(R.id.textViewResult);
                }
                catch (Exception ex)
                {
                    FileLogger.logExceptionWithMessage("labreport MyViewHolder", ex);
                }
            }
        }
    }

    /**
     * Loads the report list: onPreExecute empties the screen, doInBackground builds rows into
     * loaded off the main thread, and onPostExecute publishes them.
     */
    public class FetchReportsTask extends AsyncTask<String, Void, String>
    {
        public boolean hasError;
        // rows parsed off the main thread; onPostExecute, which a cancelled fetch never runs, hands them to reports
        public final ArrayList<ReportRow> loaded = new ArrayList<>();

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            try
            {
                AppUtils.saveLastInteractionTime(LabReportActivity.this);
                emptyText.setVisibility(View.GONE);
                // Emptying reports and notifying at once clears the list before the request
                // starts, so stale rows are not shown during loading.
                reports.clear();
                hasError = false;
                adapter.notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                FileLogger.logExceptionWithMessage("labreport getReport.onpreexecute", ex);
            }
        }

        @Override
        public String doInBackground(String... params)
        {
            String res = "";
            try
            {
                JSONObject jsonParam = new JSONObject();
                // The request body carries the stored api_key, the patient id and the admission
                // date run through AppUtils.formatDay.
                jsonParam.put("key", getPrefs(LabReportActivity.this).getString("api_key", ""));
                jsonParam.put("_PatientID", patientId);
                jsonParam.put("_Date", AppUtils.formatDay(admissionDate));

                ApiClient client = new ApiClient();
                String s = client.post(LabReportActivity.this, "LabReport/GetReports", jsonParam);
                FileLogger.log("s:" + s);
                // Raw replies are checked in this order; EmptyData returns without setting
                // hasError, which ends in the empty-text view rather than the Unknown response
                // toast.
                if (s.contains("EmptyData"))
                {
                    return res;
                }
                else if (s.isEmpty())
                {
                    // Snackbars must be shown from the main thread, so they are posted with
                    // runOnUiThread from this worker thread.
                    runOnUiThread(() -> Snackbar.make(recyclerView, "Response unavailable", Snackbar.LENGTH_SHORT).show());
                    return res;
                }
                else if (s.startsWith("APIException"))
                {
                    runOnUiThread(() -> Snackbar.make(recyclerView, "Server Busy", Snackbar.LENGTH_SHORT).show());
                    return res;
                }
                else if (s.equals("Host unreachable"))
                {
                    runOnUiThread(() -> Snackbar.make(recyclerView, "Host unreachable. Check connection.", Snackbar.LENGTH_SHORT).show());
                    return res;
                }

                s = ApiClient.parseResponse(s);

                FileLogger.log("res:" + s);

                // A parsed reply that starts with valid carries its JSON after the first colon,
                // e.g. valid:{"LabReports":[...]} yields the object from the brace on; any other
                // text sets hasError and is returned as is.
                if (s.startsWith("valid"))
                {
                    JSONObject parent = new JSONObject(s.substring(s.indexOf(":") + 1));
                    JSONArray jArray = parent.getJSONArray("LabReports");
                    int reportId;
                    String category;
                    String date;
                    String time;
                    String prevCategory = "";
                    for (int i = 0; i < jArray.length(); i++)
                    {
                        JSONObject labReport = jArray.getJSONObject(i);
                        reportId = labReport.getInt("Re_ID");
                        category = labReport.getString("Cat");
                        date = labReport.getString("Date");
                        time = labReport.getString("Time");
                        String testName = labReport.getString("TestName");
                        String result = labReport.getString("Result");
                        String normalValues = labReport.getString("NormalValues");
                        String unit = labReport.getString("Unit");

                        FileLogger.log(testName + ":" + result + ":" + normalValues + ":" + unit);

                        // a heading row starts each new category
                        if (prevCategory.isEmpty() ||
                                !prevCategory.equals(category))
                        {
                            // Grouping follows consecutive rows only: categories A, A, B, A give
                            // headings before rows 1, 3 and 4, each heading taking report id, date
                            // and time from the row that opened it. An empty category keeps
                            // prevCategory empty, so every such row gets its own heading.
                            loaded.add(new ReportRow(reportId, category, date, time));

                            loaded.add(new ReportRow(testName, result, normalValues, unit));
                        }
                        else
                        {
                            loaded.add(new ReportRow(testName, result, normalValues, unit));
                        }
                        FileLogger.log(result);
                        prevCategory = category;
                    }
                    res = "success";
                    return res;
                }
                else
                {
                    hasError = true;
                    return s;
                }
            }
            catch (Exception ex)
            {
                // A JSON error partway through keeps the rows already added to loaded, so
                // onPostExecute shows them together with the Unknown response toast.
                ex.printStackTrace();
                FileLogger.logException(ex);
                hasError = true;
            }

            return res;
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // Runs on the main thread, so this is where loaded moves into reports; the
                // progress bar and refresh spinner are stopped whatever the outcome.
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                reports.addAll(loaded);
                if (hasError)
                {
                    Toast.makeText(LabReportActivity.this, "Unknown response", Toast.LENGTH_SHORT).show();
                }
                // With no rows, the list is hidden and the empty text shown in its place, which
                // covers both EmptyData and failed requests.
                if (reports.size() > 0)
                {
                    emptyText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                else
                {
                    recyclerView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                FileLogger.logExceptionWithMessage("labreport getreport.onpostexecute", ex);
            }
        }
    }

    /**
     * Loads one test's past results for the chart; labels and dataSets belong to this instance and
     * start empty, since an instance runs only once.
     */
    public class FetchTestHistoryTask extends AsyncTask<String, Void, String>
    {
        public List<String> labels = new ArrayList<>();
        public ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        public boolean hasError;
        public LineDataSet dataSet;
        public final LabReportActivity activity = LabReportActivity.this;

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            try
            {
                AppUtils.saveLastInteractionTime(LabReportActivity.this);
                chartEntries.clear();
                testNameText.setText(testName);
                hasError = false;
                emptyText.setVisibility(View.GONE);
                // The popup stays up until AppUtils.hideLoadingPopup runs in onPostExecute or in
                // onBackPressed.
                showLoading(LabReportActivity.this, "Loading test results");
            }
            catch (Exception ex)
            {
                FileLogger.logExceptionWithMessage("labreport gettest.onpreexecute", ex);
            }
        }

        @Override
        public String doInBackground(String... params)
        {
            try
            {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("key", getPrefs(LabReportActivity.this).getString("api_key", ""));
                jsonParam.put("_PatientID", patientId);
                // _Test is the current testName field, so an empty name is sent unchanged.
                jsonParam.put("_Test", testName);

                ApiClient client = new ApiClient();
                String s = client.post(LabReportActivity.this, "LabReport/GetTestHistory", jsonParam);
                FileLogger.log("s:" + s);
                // Here EmptyData gets its own No data available snackbar; every early return
                // leaves chartEntries empty, which onPostExecute reports with a second No data
                // available toast.
                if (s.contains("EmptyData"))
                {
                    runOnUiThread(() -> Snackbar.make(nameText, "No data available", Snackbar.LENGTH_SHORT).show());
                    return null;
                }
                else if (s.isEmpty())
                {
                    runOnUiThread(() -> Snackbar.make(recyclerView, "Response unavailable", Snackbar.LENGTH_SHORT).show());
                    return null;
                }
                else if (s.startsWith("APIException"))
                {
                    runOnUiThread(() -> Snackbar.make(recyclerView, "Server Busy", Snackbar.LENGTH_SHORT).show());
                    return null;
                }
                else if (s.equals("Host unreachable"))
                {
                    runOnUiThread(() -> Snackbar.make(recyclerView, "Host unreachable. Check connection.", Snackbar.LENGTH_SHORT).show());
                    return null;
                }

                s = ApiClient.parseResponse(s);

                FileLogger.log("res:" + s);

                if (s.startsWith("valid"))
                {
                    JSONObject parent = new JSONObject(s.substring(s.indexOf(":") + 1));
                    JSONArray jArray = parent.getJSONArray("TestHistory");
                    String date;
                    String result;
                    // Stays 0 unless a result is negative; after the loop it is handed to
                    // LabReportAxisRunnable on the main thread.
                    float lowerBound = 0;
                    for (int i = 0; i < jArray.length(); i++)
                    {
                        JSONObject labTest = jArray.getJSONObject(i);
                        date = labTest.getString("Date");
                        result = labTest.getString("Result");
                        FileLogger.log(result + ":" + unit);
                        // A result that cannot be read as a number is still plotted, at 0.
                        Float value = 0F;
                        if (isNumeric(result))
                        {
                            value = Float.parseFloat(result);
                        }
                        else
                        {
                            // strip the unit from results such as "12.5 mg/dl"
                            int unitIndex = result.indexOf(unit);
                            // With unit mg/dl, 12.5 mg/dl gives the prefix 12.5 and plots 12.5;
                            // with unit still empty, indexOf returns 0, the prefix is empty and
                            // fails isNumeric, so the result plots as 0.
                            if (unitIndex >= 0 && isNumeric(result.substring(0, unitIndex).trim()))
                            {
                                result = result.substring(0, unitIndex).trim();
                                value = Float.parseFloat(result);
                            }
                        }
                        // Rounds to two decimals with English symbols so the text always has a dot
                        // and no grouping, then parses it back, e.g. -3.14159 becomes -3.14; only
                        // lowerBound uses the rounded value, while the entry keeps the full one.
                        DecimalFormat format = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                        format.setMaximumFractionDigits(2);
                        format.setGroupingUsed(false);
                        Float roundedValue = Float.valueOf(format.format(value));
                        // keep a lower bound one below the lowest negative value
                        if (roundedValue < lowerBound && roundedValue < 0)
                        {
                            // Results -3 and then -5 move it to -4 and then -6, while a later -3.5
                            // changes nothing since it is not below -6.
                            lowerBound = roundedValue - 1;
                        }
                        // The x index is the result's position in the reply and matches the label
                        // added next, so entries and labels stay in step one to one.
                        chartEntries.add(new Entry(value.floatValue(), i));
                        labels.add(AppUtils.formatDay(date));
                    }
                    // Queued to the main thread with this task and the lower bound computed above.
                    runOnUiThread(new LabReportAxisRunnable(this, lowerBound));
                    return null;
                }
                else
                {
                    hasError = true;
                    return s;
                }
            }
            catch (Exception ex)
            {
                // Errors here are only logged without setting hasError; entries added before the
                // failure are still charted.
                FileLogger.logExceptionWithMessage("labreport gettest.doinbackground", ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                AppUtils.hideLoadingPopup(LabReportActivity.this);
                if (hasError)
                {
                    Toast.makeText(LabReportActivity.this, "Unknown response", Toast.LENGTH_SHORT).show();
                }
                if (chartEntries.isEmpty())
                {
                    lineChart.clear();
                    Toast.makeText(LabReportActivity.this, "No data available", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Hiding swipeRefresh marks the chart as open, which onBackPressed checks to
                    // close it again.
                    swipeRefresh.setVisibility(View.GONE);
                    chartCard.setVisibility(View.VISIBLE);
                    // Points come from chartEntries and x labels from this task's labels list; the
                    // values drawn over the points pass through LabValueFormatter.
                    dataSet = new LineDataSet(chartEntries, "");
                    dataSet.setDrawValues(true);
                    dataSet.setDrawHighlightIndicators(false);
                    dataSet.setColor(getResources().getColor(R.color.colorPrimaryDark));
                    dataSet.setCircleColor(getResources().getColor(R.color.colorPrimaryDark));
                    dataSet.setDrawCircleHole(false);
                    dataSet.setValueFormatter(new LabValueFormatter());
                    dataSets.add(dataSet);
                    lineChart.setData(new LineData(labels, dataSets));
                    lineChart.animateXY(500, 500);
                }
            }
            catch (Exception ex)
            {
                FileLogger.logExceptionWithMessage("labreport gettest.onpostexecute", ex);
            }
        }
    }

    /**
     * Shows the shared loading popup with the given message, looking the views up on the activity
     * passed in.
     */
    public void showLoading(Activity act, String message)
    {
        ConstraintLayout progressLayout = (ConstraintLayout) act.findViewById(R.id.constraintLayoutPopupLoading);
        TextView msgText = (TextView) act.findViewById(R.id.textViewMsg);
        msgText.setText(message);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * True when s parses as an int or else as a double, so 7, 7.5 and 1e3 pass while 12.5 mg/dl
     * does not; Double.parseDouble also trims surrounding spaces, so " 7 " passes through the
     * second parse.
     */
    public boolean isNumeric(String s)
    {
        try
        {
            int result = Integer.parseInt(s);
        }
        catch (NumberFormatException ex1)
        {
            try
            {
                double result = Double.parseDouble(s);
            }
            catch (NumberFormatException ex2)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Popup drawn over a touched chart point, inflated from the layout passed in.
     */
    public class ChartMarkerView extends MarkerView
    {
        public TextView label;
        public ChartMarkerView(Context context, int layoutResource)
        {
            super(context, layoutResource);
            label = (TextView) findViewById(R.id.textView);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight)
        {
            // Shows the entry's value unrounded, e.g. 12.5 as 12.5, unlike the labels from
            // LabValueFormatter.
            label.setText(new StringBuilder().append("").append(e.getVal()).toString());
        }

        @Override
        public int getXOffset(float xpos)
        {
            // With the vertical offset below, the marker is centred horizontally on the point and
            // its bottom edge sits on it, so it appears just above.
            return -(getWidth()/2);
        }

        @Override
        public int getYOffset(float ypos)
        {
            return -getHeight();
        }

    }

    /**
     * Rounds to at most two decimals and returns the float's text, so 2.456 shows as 2.46 and 3
     * shows as 3.0.
     */
    public class LabValueFormatter implements ValueFormatter
    {
        @Override
        public String getFormattedValue(float value, Entry e, int i, ViewPortHandler viewPortHandler)
        {
            DecimalFormat format = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            format.setMaximumFractionDigits(2);
            format.setGroupingUsed(false);
            value = Float.valueOf(format.format(value));
            return String.valueOf(value);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle arrow click here
        int id = item.getItemId();

        // The up arrow goes through onBackPressed, so it closes an open chart first; 102 is the
        // Home item added in onPrepareOptionsMenu and restarts MainActivity in a cleared task.
        switch(id)
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            case 102:
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
                return true;
            default:
                break;
        }


        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is cleared first because this runs on each preparation; without it another Home
        // item would be added every time.
        menu.clear();
        menu.add(0, 102, 0, "Home").setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pause and resume record an interaction time through AppUtils, as the fetches and
        // refreshes do.
        AppUtils.saveLastInteractionTime(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppUtils.saveLastInteractionTime(this);
    }

}
