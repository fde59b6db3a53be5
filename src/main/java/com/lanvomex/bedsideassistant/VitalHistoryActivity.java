/*
 * Shows a patient's vital-sign history as five line charts (temperature, blood pressure, pulse,
 * respiratory rate and O2 saturation) over a date range that starts at the admission date and ends
 * today by default. Every onResume replaces the load task. ChartLoadTask posts the patient id and
 * both ends of the range to the server and turns each returned row into per-chart points and
 * x-axis date labels. On the UI thread it then copies them into the activity's lists and builds
 * each chart or shows its no-data label. The two date labels open pickers that rewrite the range
 * fields and start a new load when the date changes. Rotation uses the loaded lists to decide
 * whether the header is shown, and the menu leads to the vital entry screen or home.
 */
package com.lanvomex.bedsideassistant;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import app.ui.VitalHistoryUnknownResponseRetryClick;
import app.ui.VitalHistoryServerBusyRetryClick;
import app.ui.VitalHistoryHostUnreachableRetryClick;
import app.ui.VitalHistoryNoResponseRetryClick;
import app.ui.VitalHistoryExceptionRetryClick;
import app.ui.VitalHistoryUnknownToast;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VitalHistoryActivity extends AppCompatActivity {
    /**
     * Read from the "patient_ID" extra, 0 when absent; shown as the MRN label, sent as
     * "_PatientID" in every chart request and forwarded to the entry screen.
     */
    public int patientId;
    public int admissionId;
    /**
     * formattedAdmissionDate and formattedToday are the start and end of the requested range, sent
     * as "_Date1" and "_Date2". The date pickers overwrite them, so after a pick formattedToday
     * holds the chosen end date, not today.
     */
    public String patientName, admissionDate, genderAge, admissionTime, formattedAdmissionDate = "", formattedToday = "";
    public ConstraintLayout topLayout;
    public TextView mrnText, nameText, dateFromText, dateToText,
            noDataTemperature, noDataBloodPressure, noDataPulse, noDataRespiratory, noDataO2Saturation;
    /**
     * Set once in onCreate, so its year, month and day are those of creation time; they seed a
     * date picker only when the clicked label converts to an empty string.
     */
    public Calendar calendar;
    /**
     * Shared by both date labels; each click reloads them from its own label before opening the
     * dialog. The month is 0-based, as Calendar and DatePickerDialog use it.
     */
    public int selectedYear, selectedMonth, selectedDay;

    public LineChart temperatureChart, bloodPressureChart, pulseChart, respiratoryChart, o2SaturationChart;

    /**
     * Starts as a task that is never executed, so its status is PENDING and the first onResume
     * skips the cancel and just replaces it. Each load needs a new instance because an AsyncTask
     * can be executed only once.
     */
    public ChartLoadTask chartLoadTask = new ChartLoadTask();
    /**
     * Activity-level points of the last completed load, one list per series; onPostExecute fills
     * them and builds the data sets from them, and onConfigurationChanged tests them to decide
     * whether the header can be hidden.
     */
    public ArrayList<Entry> temperatureValues = new ArrayList<>();
    public ArrayList<Entry> systolicValues = new ArrayList<>();
    public ArrayList<Entry> diastolicValues = new ArrayList<>();
    public ArrayList<Entry> pulseValues = new ArrayList<>();
    public ArrayList<Entry> respiratoryValues = new ArrayList<>();
    public ArrayList<Entry> spo2WithO2Values = new ArrayList<>();
    public ArrayList<Entry> spo2WithoutO2Values = new ArrayList<>();

    /**
     * Applies the shared look and touch behaviour to one chart. Exceptions are caught and logged
     * here, so when onCreate calls this for each chart in turn, a failure on one chart does not
     * stop setup of the rest.
     */
    public final void initChart(LineChart lineChart) {
        try {
            // Fixed offsets, in order left, top, right and bottom, replace automatic offset
            // computation; onCreate raises the bottom from 60 to 100 for the two charts that show
            // a legend.
            lineChart.setViewPortOffsets(65.0F, 20.0F, 40.0F, 60.0F);
            lineChart.getLegend().setEnabled(false);
            lineChart.setDescription("");
            lineChart.getAxisLeft().setTextSize(12.0F);
            lineChart.getAxisLeft().setXOffset(10.0F);
            lineChart.getAxisLeft().setDrawGridLines(false);
            lineChart.getAxisRight().setDrawGridLines(false);
            // Only the left axis draws y labels; the right axis is turned off entirely.
            lineChart.getAxisRight().setEnabled(false);
            lineChart.getXAxis().setDrawGridLines(false);
            lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            lineChart.getXAxis().setTextSize(12.0F);
            lineChart.setTouchEnabled(true);
            // Keeps the first and last x-axis date labels inside the chart bounds instead of
            // letting them clip at the edges.
            lineChart.getXAxis().setAvoidFirstLastClipping(true);

            // Each chart gets its own marker instance, inflated from chart_marker. With touch
            // enabled above, tapping a point shows its value in that marker.
            ChartMarkerView mv = new ChartMarkerView(this, R.layout.chart_marker);
            lineChart.setMarkerView(mv);
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("initChart exception", ex);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, and the transition override after it sets the
        // exit animation for that finish.
        super.onBackPressed();
        AppUtils.saveLastInteractionTime(this);
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    /**
     * Binds the views, fills the header from the intent, styles the charts and wires the date
     * pickers, but loads no data; onResume, which follows onCreate, starts the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_vital_history);
            topLayout = (ConstraintLayout) findViewById(R.id.constraintLayoutTop);

            dateFromText = (TextView) findViewById(R.id.textViewDate1);
            dateToText = (TextView) findViewById(R.id.textViewDate2);
            mrnText = (TextView) findViewById(R.id.textViewMRN);
            nameText = (TextView) findViewById(R.id.textViewName);
            noDataTemperature = (TextView) findViewById(R.id.textViewNoDataTemperature);
            noDataBloodPressure = (TextView) findViewById(R.id.textViewNoDataBloodPressure);
            noDataPulse = (TextView) findViewById(R.id.textViewNoDataPulse);
            noDataRespiratory = (TextView) findViewById(R.id.textViewNoDataRespiratory);
            noDataO2Saturation = (TextView) findViewById(R.id.textViewNoDataO2Saturation);

            temperatureChart = (LineChart) findViewById(R.id.lineChartTemperature);
            bloodPressureChart = (LineChart) findViewById(R.id.lineChartBloodPressure);
            pulseChart = (LineChart) findViewById(R.id.lineChartPulse);
            respiratoryChart = (LineChart) findViewById(R.id.lineChartRespiratory);
            o2SaturationChart = (LineChart) findViewById(R.id.lineChartO2Saturation);

            AppUtils.saveLastInteractionTime(this);

            initChart(temperatureChart);
            initChart(bloodPressureChart);
            initChart(pulseChart);
            initChart(respiratoryChart);
            initChart(o2SaturationChart);

            // These two charts are the only ones with two series, so only they get a legend
            // showing the series labels set in onPostExecute, plus the larger bottom offset.
            o2SaturationChart.getLegend().setEnabled(true);
            bloodPressureChart.getLegend().setEnabled(true);

            o2SaturationChart.setViewPortOffsets(65.0F, 20.0F, 40.0F, 100.0F);
            bloodPressureChart.setViewPortOffsets(65.0F, 20.0F, 40.0F, 100.0F);

            // Missing int extras default to 0 and missing strings to null; onOptionsItemSelected
            // forwards the same keys to the entry screen.
            patientId = getIntent().getIntExtra("patient_ID", 0);
            patientName = getIntent().getStringExtra("patient_Name");
            admissionDate = getIntent().getStringExtra("admission_Date");
            admissionTime = getIntent().getStringExtra("admission_time");
            admissionId = getIntent().getIntExtra("admission_ID", 0);

            mrnText.setText("MRN: " + patientId);
            nameText.setText(patientName);

            genderAge = getIntent().getStringExtra("GenderAge");

            TextView textViewGenderAge = (TextView) findViewById(R.id.textViewGenderAge);
            textViewGenderAge.setText(genderAge);

            calendar = Calendar.getInstance();

            // AppUtils.formatDay converts the admission date into the label form; the pickers use
            // the same call on the previous value to check whether a pick changed anything.
            formattedAdmissionDate = AppUtils.formatDay(admissionDate);

            // The end date defaults to today in dd/MMM/yyyy form. The label shows it with dashes,
            // but formattedToday keeps the slashes and is what the first request sends.
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MMM/yyyy");
            formattedToday = simpleDateFormat.format(date);

            dateFromText.setText(formattedAdmissionDate);
            dateToText.setText(formattedToday.replace("/", "-"));

            // Opens a date picker preset to the current start date; choosing a different date
            // replaces formattedAdmissionDate and restarts the chart load.
            dateFromText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {

                        AppUtils.saveLastInteractionTime(VitalHistoryActivity.this);
                        // The converted text is split on "/" as month, day and year. The month is
                        // lowered by one for the dialog, so a first part of 3 becomes 2. An empty
                        // result falls back to the calendar's date.
                        final String startDate = AppUtils.reverseDateFormat(dateFromText.getText().toString().trim());

                        if (!startDate.isEmpty()) {
                            String[] s = startDate.split("/");
                            selectedMonth = Integer.parseInt(s[0]) - 1;
                            selectedDay = Integer.parseInt(s[1]);
                            selectedYear = Integer.parseInt(s[2]);
                        } else {
                            selectedYear = calendar.get(Calendar.YEAR);
                            selectedMonth = calendar.get(Calendar.MONTH);
                            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
                        }

                        // The listener runs after the user confirms; its month is the dialog's
                        // 0-based value, and that is what AppUtils.formatDate is given.
                        DatePickerDialog datePickerDialog = new DatePickerDialog(VitalHistoryActivity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                selectedDay = dayOfMonth;
                                selectedMonth = month;
                                selectedYear = year;
                                formattedAdmissionDate = AppUtils.formatDate(selectedDay, selectedMonth, selectedYear);
                                dateFromText.setText(formattedAdmissionDate);
                                FileLogger.log(dateFromText.getText().toString() + "," + AppUtils.formatDay(startDate));

                                // Reloads only when the new label differs from the old start date
                                // passed through formatDay, so re-picking the same day leaves the
                                // charts alone. A running task is cancelled first so its results
                                // for the old range are dropped, and the new task goes on the
                                // serial executor, which runs one task at a time.
                                if (!dateFromText.getText().toString().trim().equals(AppUtils.formatDay(startDate))) {
                                    if (chartLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                                        chartLoadTask.cancel(true);
                                    }

                                    chartLoadTask = new ChartLoadTask();
                                    chartLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }
                            }
                        }, selectedYear, selectedMonth, selectedDay);
                        datePickerDialog.show();
                    } catch (Exception ex) {
                        FileLogger.logExceptionWithMessage("textviewdate1 click", ex);
                    }
                }
            });

            // Same flow as the start label, but it edits the end of the range: formattedToday and
            // dateToText.
            dateToText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {

                        AppUtils.saveLastInteractionTime(VitalHistoryActivity.this);
                        final String startDate = AppUtils.reverseDateFormat(dateToText.getText().toString().trim());

                        if (!startDate.isEmpty()) {
                            String[] s = startDate.split("/");
                            selectedMonth = Integer.parseInt(s[0]) - 1;
                            selectedDay = Integer.parseInt(s[1]);
                            selectedYear = Integer.parseInt(s[2]);
                        } else {
                            selectedYear = calendar.get(Calendar.YEAR);
                            selectedMonth = calendar.get(Calendar.MONTH);
                            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
                        }

                        DatePickerDialog datePickerDialog = new DatePickerDialog(VitalHistoryActivity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                selectedDay = dayOfMonth;
                                selectedMonth = month;
                                selectedYear = year;
                                // After a pick, formattedToday holds formatDate's output, and
                                // later requests send that value as "_Date2".
                                formattedToday = AppUtils.formatDate(selectedDay, selectedMonth, selectedYear);
                                dateToText.setText(formattedToday);
                                FileLogger.log(dateToText.getText().toString() + "," + AppUtils.formatDay(startDate));

                                // Same reload check as the start picker, compared against the
                                // previous end date.
                                if (!dateToText.getText().toString().trim().equals(AppUtils.formatDay(startDate))) {

                                    if (chartLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                                        chartLoadTask.cancel(true);
                                    }

                                    chartLoadTask = new ChartLoadTask();
                                    chartLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }

                            }
                        }, selectedYear, selectedMonth, selectedDay);
                        datePickerDialog.show();
                    } catch (Exception ex) {
                        FileLogger.logExceptionWithMessage("textview date2 click", ex);
                    }
                }
            });
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("VitalHistoryActivity oncreate Exception", ex);
        }
    }

    /**
     * Only portrait and landscape are handled, and any other orientation value leaves the header
     * as it was. Portrait always shows it. Landscape hides it only when at least one series has
     * points, so an empty screen still shows the name and range.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            AppUtils.saveLastInteractionTime(this);
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    topLayout.setVisibility(View.VISIBLE);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (temperatureValues.isEmpty() && systolicValues.isEmpty() &&
                            diastolicValues.isEmpty() && pulseValues.isEmpty() &&
                            respiratoryValues.isEmpty() && spo2WithO2Values.isEmpty() &&
                            spo2WithoutO2Values.isEmpty())
                        topLayout.setVisibility(View.VISIBLE);
                    else
                        topLayout.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("onConfigurationChanged Exception", ex);
        }
    }


    /**
     * Popup drawn over a touched point that shows its value; initChart creates one per chart.
     */
    public class ChartMarkerView extends MarkerView {

        public TextView markerText;

        public ChartMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            markerText = (TextView) findViewById(R.id.textView);
        }

        // callbacks everytime the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // getVal is the point's float value; concatenating it with "" uses Java float
            // formatting, so 37.5 shows as "37.5" and 120 as "120.0".
            markerText.setText("" + e.getVal());
        }

        /**
         * With a marker 80 pixels wide this returns -40; integer division rounds toward zero, so
         * 81 pixels also gives -40.
         */
        @Override
        public int getXOffset(float xpos) {
            // this will center the marker-view horizontally
            return -(getWidth() / 2);
        }

        @Override
        public int getYOffset(float ypos) {
            // this will cause the marker-view to be above the selected value
            return -getHeight();
        }
    }

    /**
     * Loads chart data for the current patient and date range. onPreExecute shows the loading
     * popup and clears the lists, doInBackground calls the server and fills the task's lists, and
     * onPostExecute, which a cancelled task never runs, hands them to the activity's lists and
     * turns them into chart data on the UI thread.
     */
    public class ChartLoadTask extends AsyncTask {
        public final VitalHistoryActivity activity = VitalHistoryActivity.this;
        /**
         * X-axis labels per chart. Each Entry below takes the list's size before the add as its x
         * index, so entry i lines up with label i. Both blood pressure series share one list, and
         * so do both SpO2 series.
         */
        public List<String> temperatureDates = new ArrayList<>();
        public List<String> bloodPressureDates = new ArrayList<>();
        public List<String> pulseDates = new ArrayList<>();
        public List<String> respiratoryDates = new ArrayList<>();
        public List<String> o2Dates = new ArrayList<>();
        /**
         * Data-set lists handed to LineData; because every load uses a new task, they start empty
         * each time.
         */
        public ArrayList<ILineDataSet> temperatureEntries = new ArrayList<>();
        public ArrayList<ILineDataSet> bloodPressureEntries = new ArrayList<>();
        public ArrayList<ILineDataSet> pulseEntries = new ArrayList<>();
        public ArrayList<ILineDataSet> respiratoryEntries = new ArrayList<>();
        public ArrayList<ILineDataSet> o2Entries = new ArrayList<>();
        /**
         * Points gathered off the UI thread in doInBackground; onPostExecute copies them into the
         * activity's lists on the UI thread, so the activity's lists are changed only there.
         */
        public final ArrayList<Entry> loadedTemperature = new ArrayList<>(), loadedSystolic = new ArrayList<>(),
                loadedDiastolic = new ArrayList<>(), loadedPulse = new ArrayList<>(), loadedRespiratory = new ArrayList<>(),
                loadedSpo2WithO2 = new ArrayList<>(), loadedSpo2WithoutO2 = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {

                FileLogger.log("LoadChartData start");
                AppUtils.saveLastInteractionTime(VitalHistoryActivity.this);
                // The loading popup is part of this activity's layout; onPostExecute hides it
                // through AppUtils.hideLoadingPopup.
                ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.constraintLayoutPopupLoading);
                TextView textViewMsg = (TextView) findViewById(R.id.textViewMsg);
                textViewMsg.setText("Loading Vital History");
                constraintLayout.setVisibility(View.VISIBLE);

                // These activity-level lists are emptied before each load and refilled in
                // onPostExecute. onConfigurationChanged reads them, so a rotation during a load
                // sees them empty.
                temperatureValues.clear();
                systolicValues.clear();
                diastolicValues.clear();
                pulseValues.clear();
                respiratoryValues.clear();
                spo2WithO2Values.clear();
                spo2WithoutO2Values.clear();

            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("LoadChartData onpreexcecute exception", ex);
            }
        }

        /**
         * Data sets built in onPostExecute; each load replaces the instances that have points.
         */
        public LineDataSet temperatureDataSet, systolicDataSet, diastolicDataSet,
                pulseDataSet, respiratoryDataSet, spo2WithO2DataSet, spo2WithoutO2DataSet;

        @Override
        public Object doInBackground(Object[] params) {

            String urlSuffix = "Vital/GetChartData";
            String preferencesFile = "default_preferences";

            try {
                // The API key comes from app-private preferences and is "" when none is stored; it
                // goes in the body as "key" alongside the patient id and both dates.
                SharedPreferences sharedPref = getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
                String apiKey = sharedPref.getString("api_key", "");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("key", apiKey);
                jsonObject.put("_PatientID", patientId);
                jsonObject.put("_Date1", formattedAdmissionDate);
                jsonObject.put("_Date2", formattedToday);

                ApiClient client = new ApiClient();

                // Synchronous call on the background thread. The reply is tested in order:
                // contains "EmptyData", empty, starts with "APIException", equals "Host
                // unreachable", and only then goes to ApiClient.parseResponse.
                String s = client.post(VitalHistoryActivity.this, urlSuffix, jsonObject);
                FileLogger.log("s:" + s);

                Snackbar snackbar;

                // A short, action-less snackbar; the loaded lists stay empty, so onPostExecute
                // shows every no-data label.
                if (s.contains("EmptyData")) {
                    snackbar = Snackbar
                            .make(nameText, "No data available", Snackbar.LENGTH_SHORT);
                } else if (s.isEmpty()) {
                    // Indefinite snackbars stay until dismissed or retried; each Retry handler is
                    // given this task.
                    snackbar = Snackbar
                            .make(nameText, "Response unavailable", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", new VitalHistoryNoResponseRetryClick(this));
                } else {

                    if (s.startsWith("APIException")) {
                        snackbar = Snackbar
                                .make(nameText, "Server Busy", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Retry", new VitalHistoryServerBusyRetryClick(this));
                    } else if (s.equals("Host unreachable")) {
                        snackbar = Snackbar
                                .make(nameText, "Host unreachable. Check connection.", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Retry", new VitalHistoryHostUnreachableRetryClick(this));
                    } else {
                        // A parsed reply starting with "valid" carries JSON after the first colon;
                        // substring keeps everything after that colon, so "valid:{...}" yields
                        // "{...}" and colons inside the JSON survive.
                        s = ApiClient.parseResponse(s);
                        FileLogger.log("res:" + s);
                        if (s.startsWith("valid")) {
                            s = s.substring(s.indexOf(":") + 1);
                            // Next x index for both SpO2 series, always equal to o2Dates.size()
                            // before each add.
                            int spo2Count = 0;
                            JSONObject jsonResponse = new JSONObject(s);
                            JSONArray jsonArray = jsonResponse.getJSONArray("ChartData");

                            float ctemp, cbpfirst, cbpsecond, cpulse, cresp, spo2 = 0, spo2without;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject chartRow = jsonArray.getJSONObject(i);
                                String temp = chartRow.getString("CTemp");
                                String firstBP = chartRow.getString("CBPFirst");
                                String secondBP = chartRow.getString("CBPSecond");
                                String pulse = chartRow.getString("CPulse");
                                String respiratory = chartRow.getString("CResp");
                                String spo2Str = chartRow.getString("SpO2");
                                String spo2WithoutStr = chartRow.getString("SPO2Without");

                                // A field whose text is "null" (how getString reads a JSON null)
                                // or empty counts as 0; any other text must parse as a float, or
                                // the exception ends the loop in the outer catch.
                                ctemp = !(temp.equals("null")) && !temp.isEmpty() ? Float.parseFloat(temp) : 0f;
                                cbpfirst = !(firstBP.equals("null")) && !firstBP.isEmpty() ? Float.parseFloat(firstBP) : 0f;
                                cbpsecond = !(secondBP.equals("null")) && !secondBP.isEmpty() ? Float.parseFloat(secondBP) : 0f;
                                cpulse = !(pulse.equals("null")) && !pulse.isEmpty() ? Float.parseFloat(pulse) : 0f;
                                cresp = !(respiratory.equals("null")) && !respiratory.isEmpty() ? Float.parseFloat(respiratory) : 0f;
                                spo2 = !(spo2Str.equals("null")) && !spo2Str.isEmpty() ? Float.parseFloat(spo2Str) : 0f;
                                spo2without = !(spo2WithoutStr.equals("null")) && !spo2WithoutStr.isEmpty() ? Float.parseFloat(spo2WithoutStr) : 0f;

                                String d = chartRow.getString("CDate");
                                // Keeps the part of CDate before "T", the date of an ISO
                                // date-time, and formats it as the x label. A value without "T"
                                // makes indexOf return -1 and substring throw, ending the loop in
                                // the outer catch.
                                d = AppUtils.formatIsoDate(d.substring(0, d.indexOf("T")));

                                boolean hasSpo2;
                                // Readings of 0 or less, which includes missing ones, add no point
                                // and no label, so each chart's x-axis lists only the dates that
                                // had that reading and positions are not shared between charts.
                                if (ctemp > 0) {
                                    loadedTemperature.add(new Entry(ctemp, temperatureDates.size()));
                                    temperatureDates.add(d);
                                    FileLogger.log("ctemp:" + ctemp);
                                }

                                // Requires a positive systolic; cbpsecond >= 0 also admits a
                                // missing diastolic (0), so a row with CBPFirst 120 and CBPSecond
                                // "null" plots 120 and 0 at the same x index.
                                if (cbpfirst > 0 && cbpsecond >= 0) {
                                    loadedSystolic.add(new Entry(cbpfirst, bloodPressureDates.size()));
                                    loadedDiastolic.add(new Entry(cbpsecond, bloodPressureDates.size()));
                                    bloodPressureDates.add(d);
                                    FileLogger.log("cbpfirst:" + cbpfirst);
                                    FileLogger.log("ccbpsecond:" + cbpsecond);
                                }

                                if (cpulse > 0) {
                                    loadedPulse.add(new Entry(cpulse, pulseDates.size()));
                                    pulseDates.add(d);
                                    FileLogger.log("cpulse:" + cpulse);
                                }

                                if (cresp > 0) {
                                    loadedRespiratory.add(new Entry(cresp, respiratoryDates.size()));
                                    respiratoryDates.add(d);
                                    FileLogger.log("cresp:" + cresp);
                                }

                                // When both readings are 0 or more (missing ones are 0), both
                                // checks pass and the row is kept only if at least one is nonzero.
                                hasSpo2 = false;

                                if (spo2 >= 0) {
                                    FileLogger.log("spo2:" + spo2);
                                    hasSpo2 = true;
                                }

                                if (spo2without >= 0) {
                                    FileLogger.log("spo2without:" + spo2without);
                                    hasSpo2 = true;
                                }

                                // Both series get a point at the same index, with a missing
                                // reading plotted as 0; SpO2 95 with SPO2Without "null" gives 95
                                // and 0.
                                if (hasSpo2 && (spo2 != 0 || spo2without != 0)) {
                                    loadedSpo2WithO2.add(new Entry(spo2, spo2Count));
                                    loadedSpo2WithoutO2.add(new Entry(spo2without, spo2Count));
                                    spo2Count++;
                                    o2Dates.add(d);
                                }

                            }

                            // Success returns here and skips snackbar.show below. Every other path
                            // assigns snackbar, so show() runs only for empty-data and error
                            // replies.
                            return "";
                        } else if (s.startsWith("Exception")) {
                            // The snackbar text is the part of the reply after its first colon.
                            snackbar = Snackbar
                                    .make(nameText, s.substring(s.indexOf(":") + 1), Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Retry", new VitalHistoryExceptionRetryClick(this));
                        } else {
                            // Any other parsed reply gets both a toast, posted to the UI thread,
                            // and a retry snackbar.
                            runOnUiThread(new VitalHistoryUnknownToast(this));
                            snackbar = Snackbar
                                    .make(nameText, "Something went wrong", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Retry", new VitalHistoryUnknownResponseRetryClick(this));
                        }

                    }
                }
                snackbar.show();

            } catch (Exception ex) {
                // Any exception, including one raised partway through the row loop, is logged and
                // reported by a toast. The method still returns normally, so onPostExecute charts
                // whatever rows were read before the failure.
                FileLogger.logException(ex);
                runOnUiThread(new VitalHistoryUnknownToast(this));
            }
            return "";
        }

        @Override
        public void onPostExecute(Object o) {
            // Hidden before the try, so the popup goes away even if building a chart throws.
            AppUtils.hideLoadingPopup(VitalHistoryActivity.this);
            try {
                // Copying happens here on the UI thread, so onConfigurationChanged sees the new
                // points only once the charts are being built from them.
                temperatureValues.addAll(loadedTemperature);
                systolicValues.addAll(loadedSystolic);
                diastolicValues.addAll(loadedDiastolic);
                pulseValues.addAll(loadedPulse);
                respiratoryValues.addAll(loadedRespiratory);
                spo2WithO2Values.addAll(loadedSpo2WithO2);
                spo2WithoutO2Values.addAll(loadedSpo2WithoutO2);
                // Each chart follows the same pattern: with no points it is cleared and hidden
                // behind its no-data label; otherwise a styled data set is built and the chart
                // shown. Values and highlight lines are off, so the marker is the only readout of
                // a point's value.
                if (temperatureValues.isEmpty()) {
                    temperatureChart.clear();
                    noDataTemperature.setVisibility(View.VISIBLE);
                    temperatureChart.setVisibility(View.GONE);
                } else {
                    temperatureDataSet = new LineDataSet(temperatureValues, "");
                    temperatureDataSet.setDrawValues(false);
                    temperatureDataSet.setDrawHighlightIndicators(false);
                    temperatureDataSet.setColor(getResources().getColor(R.color.color6));
                    temperatureDataSet.setCircleColor(getResources().getColor(R.color.color6));
                    temperatureDataSet.setDrawCircleHole(false);
                    temperatureEntries.add(temperatureDataSet);
                    // LineData pairs the date labels with the data sets; the x indexes set in
                    // doInBackground point into temperatureDates.
                    temperatureChart.setData(new LineData(temperatureDates, temperatureEntries));
                    noDataTemperature.setVisibility(View.GONE);
                    temperatureChart.setVisibility(View.VISIBLE);
                }

                // Shown if either series has points; doInBackground fills both in the same step,
                // so they always have equal length and share bloodPressureDates.
                if (systolicValues.isEmpty() && diastolicValues.isEmpty()) {
                    bloodPressureChart.clear();
                    noDataBloodPressure.setVisibility(View.VISIBLE);
                    bloodPressureChart.setVisibility(View.GONE);
                } else {
                    systolicDataSet = new LineDataSet(systolicValues, "Systolic");
                    systolicDataSet.setDrawValues(false);
                    systolicDataSet.setDrawHighlightIndicators(false);
                    systolicDataSet.setCircleColor(getResources().getColor(R.color.color4));
                    systolicDataSet.setColor(getResources().getColor(R.color.color4));
                    systolicDataSet.setDrawCircleHole(false);

                    diastolicDataSet = new LineDataSet(diastolicValues, "Diastolic");
                    diastolicDataSet.setDrawValues(false);
                    diastolicDataSet.setDrawHighlightIndicators(false);
                    diastolicDataSet.setCircleColor(getResources().getColor(R.color.color3));
                    diastolicDataSet.setColor(getResources().getColor(R.color.color3));
                    diastolicDataSet.setDrawCircleHole(false);
                    bloodPressureEntries.add(systolicDataSet);
                    bloodPressureEntries.add(diastolicDataSet);
                    bloodPressureChart.setData(new LineData(bloodPressureDates, bloodPressureEntries));
                    noDataBloodPressure.setVisibility(View.GONE);
                    bloodPressureChart.setVisibility(View.VISIBLE);
                }

                if (pulseValues.isEmpty()) {
                    pulseChart.clear();
                    noDataPulse.setVisibility(View.VISIBLE);
                    pulseChart.setVisibility(View.GONE);
                } else {
                    pulseDataSet = new LineDataSet(pulseValues, "");
                    pulseDataSet.setDrawValues(false);
                    pulseDataSet.setDrawHighlightIndicators(false);
                    pulseDataSet.setCircleColor(getResources().getColor(R.color.color5));
                    pulseDataSet.setColor(getResources().getColor(R.color.color5));
                    pulseDataSet.setDrawCircleHole(false);
                    pulseEntries.add(pulseDataSet);
                    pulseChart.setData(new LineData(pulseDates, pulseEntries));
                    noDataPulse.setVisibility(View.GONE);
                    pulseChart.setVisibility(View.VISIBLE);
                }

                if (respiratoryValues.isEmpty()) {
                    respiratoryChart.clear();
                    noDataRespiratory.setVisibility(View.VISIBLE);
                    respiratoryChart.setVisibility(View.GONE);
                } else {
                    respiratoryDataSet = new LineDataSet(respiratoryValues, "");
                    respiratoryDataSet.setDrawValues(false);
                    respiratoryDataSet.setDrawHighlightIndicators(false);
                    respiratoryDataSet.setCircleColor(getResources().getColor(R.color.color7));
                    respiratoryDataSet.setColor(getResources().getColor(R.color.color7));
                    respiratoryDataSet.setDrawCircleHole(false);
                    respiratoryEntries.add(respiratoryDataSet);
                    respiratoryChart.setData(new LineData(respiratoryDates, respiratoryEntries));
                    noDataRespiratory.setVisibility(View.GONE);
                    respiratoryChart.setVisibility(View.VISIBLE);
                }

                // Both SpO2 lists are also filled in the same step, so they have equal length and
                // share o2Dates.
                if (spo2WithO2Values.isEmpty() && spo2WithoutO2Values.isEmpty()) {
                    o2SaturationChart.clear();
                    noDataO2Saturation.setVisibility(View.VISIBLE);
                    o2SaturationChart.setVisibility(View.GONE);
                } else {
                    spo2WithO2DataSet = new LineDataSet(spo2WithO2Values, "With O2 Support");
                    spo2WithO2DataSet.setDrawValues(false);
                    spo2WithO2DataSet.setDrawHighlightIndicators(false);
                    spo2WithO2DataSet.setCircleColor(getResources().getColor(R.color.color1));
                    spo2WithO2DataSet.setColor(getResources().getColor(R.color.color1));
                    spo2WithO2DataSet.setDrawCircleHole(false);
                    o2Entries.add(spo2WithO2DataSet);

                    spo2WithoutO2DataSet = new LineDataSet(spo2WithoutO2Values, "Without O2 Support");
                    spo2WithoutO2DataSet.setDrawValues(false);
                    spo2WithoutO2DataSet.setDrawHighlightIndicators(false);
                    spo2WithoutO2DataSet.setCircleColor(getResources().getColor(R.color.color2));
                    spo2WithoutO2DataSet.setColor(getResources().getColor(R.color.color2));
                    spo2WithoutO2DataSet.setDrawCircleHole(false);
                    o2Entries.add(spo2WithoutO2DataSet);

                    o2SaturationChart.setData(new LineData(o2Dates, o2Entries));
                    noDataO2Saturation.setVisibility(View.GONE);
                    o2SaturationChart.setVisibility(View.VISIBLE);
                }

                // Animates both axes over 500 ms each, which also forces a redraw; it runs for
                // every chart, hidden ones included.
                temperatureChart.animateXY(500, 500);
                bloodPressureChart.animateXY(500, 500);
                pulseChart.animateXY(500, 500);
                respiratoryChart.animateXY(500, 500);
                o2SaturationChart.animateXY(500, 500);

            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("Loadchartdata onpostexecute exception", ex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.saveLastInteractionTime(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare, so repeated calls add no duplicates.
        // Ids 102 and 101 are the ones onOptionsItemSelected checks.
        menu.clear();
        menu.add(0, 102, 0, "Home").setIcon(R.drawable.ic_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(1, 101, 0, "New Vital Entry").setIcon(R.drawable.ic_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up button is handled like back, so it gets the same animation and
        // interaction time.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Forwards the extras this activity received under the same keys; when the user returns,
        // onResume reloads the charts.
        if (id == 101) {
            Intent intent = new Intent(this, VitalEntryActivity.class);
            intent.putExtra("patient_ID", patientId);
            intent.putExtra("admission_ID", admissionId);
            intent.putExtra("patient_Name", patientName);
            intent.putExtra("admission_Date", admissionDate);
            intent.putExtra("admission_time", admissionTime);
            intent.putExtra("GenderAge", genderAge);
            startActivity(intent);
            overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
            return true;
        }

        if (id == 102) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK with CLEAR_TASK clears the current task, this activity included, before
            // MainActivity starts, so back from there does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
            return true;
        }

        // Unhandled ids return false without calling super.
        return false;
    }

    @Override
    public void onResume() {

        super.onResume();

        try {
            AppUtils.saveLastInteractionTime(this);
            // Only a RUNNING task is cancelled, and a finished or never-run one is just replaced.
            // Every resume, including the first after onCreate, fetches the range shown in the
            // labels again.
            if (chartLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                chartLoadTask.cancel(true);
            }

            chartLoadTask = new ChartLoadTask();
            chartLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("VitalHistoryActivity onResume", ex);
        }
    }
}
