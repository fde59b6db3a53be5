/*
 * Shows a patient's fluid intake and output records for one of four ranges (today, yesterday,
 * since admission or a picked day), with per-date headers and intake and output totals. A range
 * card click calls changeCardSelection to store and highlight the choice. It then cancels any
 * running ReportLoader and starts a new one on the serial executor, and pull-to-refresh reloads
 * the current choice the same way. ReportLoader reads selectedCardIndex to pick the record set,
 * posts the request off the main thread and parses the records into its own list. On the main
 * thread it moves them into the shared rows list, which ReportAdapter draws as date headers or
 * entry cards.
 */
package com.lanvomex.bedsideassistant;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntakeOutputReportActivity extends AppCompatActivity {

    /**
     * The four range cards, which changeCardSelection maps to indexes 0 to 3 in the order today,
     * yesterday, admission, select day and recolors on each selection.
     */
    public CardView todayCard, yesterdayCard, admissionCard, selectCard;
    public ImageView leftImage;
    public TextView todayLabel, selectLabel, admissionLabel, nameText, mrnText, admissionIdText, bedIdText, reportDateText, totalIntakeText, totalOutputText, noDataText;
    /**
     * Read from the launching Intent in onCreate, both default to 0 when the extra is absent, and
     * both are sent with every report request.
     */
    public int patientId, admissionId;
    public String patientName, admissionDate, bedId;
    public ReportAdapter adapter;
    public RecyclerView recyclerView;
    public ReportLoader loadTask;
    public Calendar calendar;

    /**
     * selectedCardIndex is -1 until the first selection, so the first changeCardSelection call
     * cannot return early. selectedMonth is 1-based as set in onCreate but 0-based once the select
     * card recomputes it for DatePickerDialog.
     */
    public int selectedCardIndex = -1, selectedDay, selectedMonth, selectedYear;
    /**
     * Empty until a day is picked, then MM/dd/yyyy with a 1-based month; the select card click
     * parses it back and the SELECT_DAY load formats it for the header and request.
     */
    public String selectedDateText = "";
    public int pageIndex;
    public LinearLayout totalLayout;
    public ProgressBar progressBar;
    /**
     * The one list the adapter reads positions from; loaders clear and refill it on the main
     * thread and never swap it for another list.
     */
    public ArrayList<IntakeOutputRow> rows;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Creating a loader here gives the click handlers a non-null task whose status is PENDING, so
     * the first running check finds nothing to cancel.
     */
    public IntakeOutputReportActivity() {
        pageIndex = 0;
        loadTask = new ReportLoader();
        rows = new ArrayList<IntakeOutputRow>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_intake_output_report);

            // Read once; the select card falls back to this calendar when no day has been picked,
            // so the picker first opens on the day the screen was created.
            calendar = Calendar.getInstance();
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
            selectedMonth = calendar.get(Calendar.MONTH) + 1;
            selectedYear = calendar.get(Calendar.YEAR);

            // These keys must match what the launching screen puts in the Intent; the int extras
            // fall back to 0 and the string extras to null when missing.
            patientId = getIntent().getIntExtra("patient_ID", 0);
            admissionId = getIntent().getIntExtra("admission_ID", 0);
            patientName = getIntent().getStringExtra("patient_Name");
            admissionDate = getIntent().getStringExtra("admission_Date");
            bedId = getIntent().getStringExtra("bed_ID");

            AppUtils.saveLastInteractionTime(this);
            nameText = findViewById(R.id.textViewName);
            mrnText = findViewById(R.id.textViewMRN);
            admissionIdText = findViewById(R.id.textViewAdmissionID);

            bedIdText = findViewById(R.id.textViewBedId);

            todayCard = findViewById(R.id.cardViewToday);
            yesterdayCard = findViewById(R.id.cardViewYesterday);
            admissionCard = findViewById(R.id.cardViewAdmission);
            selectCard = findViewById(R.id.cardViewSelect);

            todayLabel = findViewById(R.id.textViewToday);
            leftImage = findViewById(R.id.imageViewLeft);
            selectLabel = findViewById(R.id.textViewSelect);
            admissionLabel = findViewById(R.id.textViewAdmission);
            reportDateText = findViewById(R.id.textViewReportDate);
            totalIntakeText = findViewById(R.id.textViewTotalIntake);
            totalOutputText = findViewById(R.id.textViewTotalOutput);

            totalLayout = findViewById(R.id.linearLayoutTotal);
            progressBar = findViewById(R.id.progressBar);
            noDataText = findViewById(R.id.textViewNoData);
            swipeRefresh = findViewById(R.id.swipeRefreshLayout);
            //scroll components
            recyclerView = findViewById(R.id.recyclerView);

            // The cards fade in one after another, 50 ms apart starting at 100 ms, each over 300
            // ms.
            yesterdayCard.animate().alpha(1).setStartDelay(100).setDuration(300);
            todayCard.animate().alpha(1).setStartDelay(150).setDuration(300);
            admissionCard.animate().alpha(1).setStartDelay(200).setDuration(300);
            selectCard.animate().alpha(1).setStartDelay(250).setDuration(300);

            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            nameText.setText(patientName);
            // The MRN label shows patientId, the same value sent to the server as _PatientID.
            mrnText.setText("MRN: " + patientId);
            admissionIdText.setText(String.valueOf(admissionId));
            bedIdText.setText(bedId);
            String genderAge = getIntent().getStringExtra("GenderAge");
            TextView genderAgeText = findViewById(R.id.textViewGenderAge);
            genderAgeText.setText(genderAge);

            // Long-pressing a card only names it in a toast; returning true consumes the event so
            // no click is performed afterwards.
            todayCard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    Toast.makeText(IntakeOutputReportActivity.this
                            , "Today", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            todayCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AppUtils.saveLastInteractionTime(IntakeOutputReportActivity.this);
                        // cancel(true) interrupts the running loader's thread; whatever it had
                        // parsed stays in that loader's own loaded list and does not reach rows.
                        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                            loadTask.cancel(true);
                        }
                        // The selection must be stored before the new loader starts, because
                        // executeOnExecutor runs onPreExecute at once and onPreExecute reads
                        // selectedCardIndex to choose the record set.
                        changeCardSelection(0);
                        loadTask = new ReportLoader();
                        // On the serial executor the new loader's background step waits until any
                        // earlier loader's doInBackground has returned, so requests run one after
                        // another.
                        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
                        pageIndex = 0;

                    } catch (Exception e) {
                        FileLogger.logExceptionWithMessage("todayclick", e);

                    }
                }
            });


            yesterdayCard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    Toast.makeText(IntakeOutputReportActivity.this
                            , "Yesterday", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            yesterdayCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AppUtils.saveLastInteractionTime(IntakeOutputReportActivity.this);
                        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                            loadTask.cancel(true);
                        }
                        changeCardSelection(1);
                        loadTask = new ReportLoader();
                        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
                        pageIndex = 0;

                    } catch (Exception e) {
                        FileLogger.logExceptionWithMessage("yesterday", e);

                    }
                }
            });


            admissionCard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    Toast.makeText(IntakeOutputReportActivity.this
                            , "Admission", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            admissionCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AppUtils.saveLastInteractionTime(IntakeOutputReportActivity.this);
                        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                            loadTask.cancel(true);
                        }
                        changeCardSelection(2);
                        loadTask = new ReportLoader();
                        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
                        pageIndex = 0;


                    } catch (Exception e) {
                        FileLogger.logExceptionWithMessage("admission", e);

                    }
                }
            });


            selectCard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    Toast.makeText(IntakeOutputReportActivity.this
                            , "Select Day", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            selectCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        //date picker dialog
                        AppUtils.saveLastInteractionTime(IntakeOutputReportActivity.this);
                        //extract day,month,year from selectedDate if any
                        if (!selectedDateText.isEmpty()) {
                            String[] dateItems = selectedDateText.split("/");
                            selectedMonth = Integer.parseInt(dateItems[0]) - 1;
                            selectedDay = Integer.parseInt(dateItems[1]);
                            selectedYear = Integer.parseInt(dateItems[2]);
                        } else {
                            // With no day picked yet, the calendar's own 0-based month is used
                            // directly.
                            selectedMonth = calendar.get(Calendar.MONTH);
                            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
                            selectedYear = calendar.get(Calendar.YEAR);
                        }

                        // Nothing loads until a date is confirmed; dismissing the dialog leaves
                        // the previous selection and rows as they were.
                        DatePickerDialog dialog = new DatePickerDialog(IntakeOutputReportActivity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month,
                                                  int day) {
                                try {
                                    selectedDay = day;
                                    selectedMonth = month;
                                    selectedYear = year;

                                    AppUtils.saveLastInteractionTime(IntakeOutputReportActivity.this);
                                    // The picker hands back a 0-based month, so 1 is added before
                                    // formatting; month index 11 and day 9 give text starting
                                    // 12/09/.
                                    selectedDateText = String.format("%02d/%02d/%04d", selectedMonth + 1, selectedDay, selectedYear);

                                    if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                                        loadTask.cancel(true);
                                    }
                                    // Picking another day while card 3 is already selected makes
                                    // changeCardSelection return early, but the new loader still
                                    // reads the updated selectedDateText.
                                    changeCardSelection(3);
                                    loadTask = new ReportLoader();
                                    loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
                                    pageIndex = 0;


                                } catch (Exception e) {
                                    FileLogger.logExceptionWithMessage("datepicker", e);
                                }
                            }
                        }, selectedYear, selectedMonth, selectedDay);

                        dialog.show();

                    } catch (Exception e) {
                        FileLogger.logExceptionWithMessage("select", e);

                    }
                }
            });


            // Refresh keeps the current selectedCardIndex and reloads that range; the spinner is
            // stopped by the new loader's onPostExecute.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    AppUtils.saveLastInteractionTime(IntakeOutputReportActivity.this);
                    if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                        loadTask.cancel(true);
                    }
                    loadTask = new ReportLoader();
                    loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
                    pageIndex = 0;

                }
            });


            // specify an adapter
            adapter = new ReportAdapter();
            // The adapter must be attached before the first load, because onPostExecute calls
            // adapter.notifyDataSetChanged.
            recyclerView.setAdapter(adapter);
            // Starts the initial load: with selectedCardIndex still -1, the today card is
            // highlighted and a TODAY loader begins.
            todayCard.callOnClick();

        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("ioReportActivity oncreate exception", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Item 102 is the Home item added in onPrepareOptionsMenu; it opens MainActivity as the
        // root of a new task, clearing the existing task including this screen.
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case 102:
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
        // Clearing first matters because this runs each time the menu is prepared, and adding
        // without it would stack extra Home items.
        menu.clear();
        MenuItem homeItem = menu.add(0, 102, 0, "Home").setIcon(R.drawable.ic_home);
        homeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The last-interaction timestamp is refreshed on pause, resume, back and every user action
        // or load start in this screen.
        AppUtils.saveLastInteractionTime(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.saveLastInteractionTime(this);
    }


    @Override
    public void onBackPressed() {
        // The exit animation is applied right after super.onBackPressed starts finishing this
        // activity, so it replaces the default transition.
        super.onBackPressed();
        AppUtils.saveLastInteractionTime(this);
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    /**
     * One loader serves one load, since an AsyncTask instance can run only once, so every trigger
     * builds a new one. Its fields carry request parameters, totals and parsed rows from the
     * main-thread steps to the background step and back.
     */
    public class ReportLoader extends AsyncTask {
        public boolean hasError;
        /**
         * Sent as _Date; only the SELECT_DAY branch sets it, so the other record sets send an
         * empty string.
         */
        public String dateFilter = "";
        /**
         * Chosen in onPreExecute from selectedCardIndex as TODAY, YESTERDAY, ADMISSION or
         * SELECT_DAY; it stays empty when no card is selected.
         */
        public String recordSet = "";
        /**
         * Running sums of the Volume values, split by RecordType; each new loader starts them at
         * 0.
         */
        public float totalIntake = 0, totalOutput = 0;
        // rows parsed off the main thread; onPostExecute, which a cancelled loader never runs, hands them to rows
        public final ArrayList<IntakeOutputRow> loaded = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                AppUtils.saveLastInteractionTime(IntakeOutputReportActivity.this);
                // The list, totals and no-data text are hidden while the progress bar shows, so
                // the rows cleared below are not visible mid-load.
                recyclerView.setVisibility(View.GONE);
                totalLayout.setVisibility(View.GONE);
                noDataText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                hasError = false;
                // rows is the single list shared by every loader and the adapter. Each load clears
                // it here and refills it in onPostExecute.
                rows.clear();

                // onPreExecute already runs on the main thread, where runOnUiThread runs the
                // Runnable at once, so recordSet and dateFilter are set before doInBackground
                // reads them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (selectedCardIndex == 0) {
                            recordSet = "TODAY";
                            String now = AppUtils.currentTimestamp();
                            String reportDate;
                            try {
                                DateFormat inputFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.ENGLISH);
                                // AppUtils.currentTimestamp is expected in "dd/MMM/yyyy HH:mm:ss". If
                                // it does not parse, the header shows "---".
                                reportDate = new SimpleDateFormat("dd-MMM-yyyy").format(inputFormat.parse(now));
                            } catch (Exception e) {
                                FileLogger.logExceptionWithMessage("Exception in date format", e);
                                reportDate = "---";
                            }
                            reportDateText.setText("Report: " + reportDate);
                        } else if (selectedCardIndex == 1) {
                            recordSet = "YESTERDAY";
                            // Yesterday is taken as exactly 24 hours, 86,400,000 ms, before now
                            // and formatted as MM/dd/yyyy for AppUtils.formatDay.
                            Date yesterday = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                            String date = sdf.format(yesterday);
                            reportDateText.setText("Report: " + AppUtils.formatDay(date));
                        } else if (selectedCardIndex == 2) {
                            recordSet = "ADMISSION";
                            Date today = new Date();
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                            String date = sdf.format(today);
                            // The admission header spans from the admission date in the launching
                            // Intent to today, formatted dd-MMM-yyyy.
                            reportDateText.setText("Report: " + AppUtils.formatDay(admissionDate) + " To " + date);
                        } else if (selectedCardIndex == 3) {
                            recordSet = "SELECT_DAY";
                            reportDateText.setText("Report: " + AppUtils.formatDay(selectedDateText));
                            // The picked day is both shown and sent to the server in the form
                            // AppUtils.formatDay produces from the MM/dd/yyyy text.
                            dateFilter = AppUtils.formatDay(selectedDateText);
                        } else {
                            // Reached only when no card is selected; recordSet stays empty and the
                            // request is still sent.
                            FileLogger.log("cardSelected else");
                        }
                    }
                });
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("ioReportActivity GetReport.onpreexecute", e);
            }
        }


        @Override
        public Object doInBackground(final Object[] params) {
            String s = "";
            try {
                // Both dates are formatted dd-MMM-yyyy so they can be compared with each record's
                // date from formatIsoDate when labelling header rows.
                Date today = new Date();
                Date yesterday = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                String yesterdayText = sdf.format(yesterday);
                String todayText = sdf.format(today);

                FileLogger.log("_RecordSet:" + recordSet + ",_PatientID:" + patientId +
                        ",_AdmissionID:" + admissionId + ",_Date:" + dateFilter);

                JSONObject jsonParams = new JSONObject();
                // The API key comes from private shared preferences; a missing key sends an empty
                // string.
                jsonParams.put("key", getSharedPreferences("default_preferences", MODE_PRIVATE)
                        .getString("api_key",""));
                jsonParams.put("_RecordSet", recordSet);
                jsonParams.put("_PatientID", patientId);
                jsonParams.put("_AdmissionID", admissionId);
                jsonParams.put("_Date", dateFilter);

                ApiClient service = new ApiClient();
                final String url = "IORecord/GetIOReport";
                s = service.post(IntakeOutputReportActivity.this, url, jsonParams);
                FileLogger.log("s:" + s);

                // A response containing EmptyData skips all parsing, so the method returns null
                // with no rows and onPostExecute shows the no-data text.
                if (!s.contains("EmptyData")) {

                    // These transport failures show a snackbar and also return null with no rows,
                    // so the no-data text follows as well.
                    if (s.isEmpty()) {
                        Snackbar.make(recyclerView, "Response unavailable", Snackbar.LENGTH_SHORT).show();

                    } else if (s.startsWith("APIException")) {
                        Snackbar.make(nameText, "Server Busy", Snackbar.LENGTH_SHORT).show();

                    } else if (s.equals("Host unreachable")) {
                        Snackbar.make(recyclerView, "Host unreachable. Check connection.", Snackbar.LENGTH_SHORT).show();
                    } else {
                        // A parsed response starting with valid carries JSON after its first
                        // colon; any other text is returned as the error message for
                        // onPostExecute.
                        s = ApiClient.parseResponse(s);
                        FileLogger.log("res:" + s);
                        if (s.startsWith("valid")) {
                            JSONObject response = new JSONObject(s.substring(s.indexOf(":") + 1));
                            JSONArray data = response.getJSONArray("IOReport");
                            //extract data
                            String headerDate = "";
                            // Records are grouped by consecutive date: a header row is added
                            // whenever a record's date differs from the current header, so dates
                            // A, A, B give header A, two entries, header B, one entry, and a date
                            // that comes back later gets another header.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject record = data.getJSONObject(i);
                                String volume = record.getString("Volume");
                                boolean isIntake;
                                // Any RecordType other than Intake counts toward the output total.
                                if (record.getString("RecordType").equals("Intake")) {
                                    totalIntake += Float.parseFloat(volume);
                                    isIntake = true;
                                } else {
                                    totalOutput += Float.parseFloat(volume);
                                    isIntake = false;
                                }
                                String enteredAt = record.getString("EnteredAt");
                                String rType = record.getString("IntakeOrOutputType");
                                String typeOrRemarks = record.getString("TypeOrRemarks");

                                // EnteredAt must hold a 'T' between date and time. Without one,
                                // enteredAtParts[1] throws and the exception is caught below. The
                                // loop stops there, but the rows already added are still shown.
                                String enteredAtParts[] = enteredAt.split("T");

                                String entryDate = AppUtils.formatIsoDate(enteredAtParts[0]);
                                String timeIn24Hrs = enteredAtParts[1];
                                String timeIn12Hrs = "";

                                try {
                                    // H:mm parses the leading hour and minute and ignores the
                                    // seconds after them, so 14:30:00 becomes 02:30 PM in an
                                    // English locale; if parsing fails the time text stays empty.
                                    SimpleDateFormat dateFormatter = new SimpleDateFormat("H:mm");
                                    Date date = dateFormatter.parse(timeIn24Hrs);
                                    dateFormatter = new SimpleDateFormat("hh:mm a");
                                    timeIn12Hrs = dateFormatter.format(date);
                                } catch (Exception e) {
                                    if (FileLogger.debugOn) {
                                        FileLogger.logExceptionWithMessage("exception in time format ", e);
                                    }
                                }

                                // headerDate is empty before the first record, so the first record
                                // always starts a new header.
                                if (entryDate.startsWith(headerDate) && !headerDate.isEmpty()) {
                                    //not first entry for date, hence no need to show date
                                    loaded.add(new IntakeOutputRow(isIntake, timeIn12Hrs, rType, typeOrRemarks, volume));
                                } else {
                                    //separate date shower section - maybe yesterday, today or date
                                    headerDate = AppUtils.formatIsoDate(enteredAtParts[0]);
                                    Log.d("mm2", headerDate + "\ny" + yesterdayText + "\nt" + today);
                                    // The "Yesterday" and "Today" labels appear only when
                                    // formatIsoDate yields the same dd-MMM-yyyy text as
                                    // yesterdayText and todayText. Otherwise the formatted date
                                    // itself is the header.
                                    if (yesterdayText.equals(headerDate)) {

                                        loaded.add(new IntakeOutputRow("Yesterday"));
                                    } else if (todayText.equals(headerDate)) {
                                        loaded.add(new IntakeOutputRow("Today"));

                                    } else {
                                        loaded.add(new IntakeOutputRow(headerDate));
                                    }
                                    //finally add another row
                                    loaded.add(new IntakeOutputRow(isIntake, timeIn12Hrs, rType, typeOrRemarks, volume));
                                }
                            }

                        } else {
                            hasError = true;
                            // The returned text becomes the toast message, since onPostExecute
                            // toasts it when hasError is set.
                            return s;
                        }

                    }
                }
            } catch (Exception e) {
                // An exception here ends the loop; rows and totals gathered before it are still
                // shown because onPostExecute runs normally.
                FileLogger.logExceptionWithMessage("ioReportActivity GetReport.doinbackground", e);
            }
            return null;

        }

        @Override
        public void onPostExecute(final Object res) {
            // res is null after a successful, empty or failed transport load and holds the error
            // text after an invalid response.
            final String s = (String) res;
            try {
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // This is the only point where parsed rows reach the shared list, so a cancelled
                // loader's rows never appear.
                rows.addAll(loaded);

                if (hasError) {
                    Toast.makeText(IntakeOutputReportActivity.this, s, Toast.LENGTH_SHORT).show();

                }

                // Totals show only when at least one row exists; every header is followed by an
                // entry, so a non-empty list always has a record.
                if (rows.size() > 0) {
                    //show total
                    String totalText = Float.toString(totalIntake);
                    // Float.toString gives a decimal point for values in its plain decimal range,
                    // and a zero fraction is dropped: 1250.0 becomes 1250 ML while 1250.5 stays
                    // 1250.5 ML.
                    String totalParts[] = totalText.split("\\.");

                    if (Integer.parseInt(totalParts[1]) > 0) {
                        totalText = Float.toString(totalIntake);
                    } else {
                        totalText = totalParts[0];
                    }

                    totalIntakeText.setText(totalText + " ML");

                    totalText = Float.toString(totalOutput);
                    totalParts = totalText.split("\\.");

                    if (Integer.parseInt(totalParts[1]) > 0) {
                        totalText = Float.toString(totalOutput);
                    } else {
                        totalText = totalParts[0];
                    }

                    totalOutputText.setText(totalText + " ML");

                    noDataText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    totalLayout.setVisibility(View.VISIBLE);

                } else {

                    recyclerView.setVisibility(View.GONE);
                    totalLayout.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                }
                // Notified in both branches so the adapter rebinds to the refilled or empty rows.
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("ioReportActivity GetReport.onpostexecute", e);
            }
        }
    }


    public class ReportAdapter extends RecyclerView.Adapter {

        /**
         * Holds both forms of one list item, the date header layout and the entry card; binding
         * shows one and hides the other.
         */
        public class ReportViewHolder extends RecyclerView.ViewHolder {

            public TextView dateText, typeRemarkText, volumeText, headerText, recordText;
            public ConstraintLayout headerLayout;
            public CardView cardView;
            /**
             * The intake and output colors are resolved once per holder rather than on each bind.
             */
            public int greenColor = ContextCompat.getColor(IntakeOutputReportActivity.this, R.color.colorGreen);
            public int orangeColor = ContextCompat.getColor(IntakeOutputReportActivity.this, R.color.colorOrange);

            public ReportViewHolder(View itemView) {
                super(itemView);
                try {


                    dateText = itemView.findViewById(R.id.textViewDate);
                    recordText = itemView.findViewById(R.id.textViewRecord);
                    typeRemarkText = itemView.findViewById(R.id.textViewTypeRemark);
                    volumeText = itemView.findViewById(R.id.textViewVolume);

                    headerLayout = itemView.findViewById(R.id.constraintLayoutHeader);
                    cardView = itemView.findViewById(R.id.cardViewListItem);
                    headerText = itemView.findViewById(R.id.textViewHeader);

                } catch (Exception e) {
                    FileLogger.logExceptionWithMessage("ioReportActivity MyViewHolder exception", e);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_intake_output_report_list, parent, false);
            return new ReportViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            try {

                ReportViewHolder h = (ReportViewHolder) holder;
                // rows is read at bind time; onPreExecute clears it while the list is hidden and
                // onPostExecute refills it before notifying.
                IntakeOutputRow row = rows.get(position);

                if (row.isHeader) {
                    h.headerLayout.setVisibility(View.VISIBLE);
                    h.cardView.setVisibility(View.GONE);
                    h.headerText.setText(row.headerText);
                } else {
                    h.headerLayout.setVisibility(View.GONE);
                    h.cardView.setVisibility(View.VISIBLE);
                    h.dateText.setText(row.time);
                    h.recordText.setText(row.type);
                    h.volumeText.setText(row.volume);
                    // Empty remarks show three dashes instead of a blank field.
                    if (row.remarks.isEmpty()) {
                        h.typeRemarkText.setText("---");
                    } else {
                        h.typeRemarkText.setText(row.remarks);
                    }
                    // Intake volumes are drawn green and output volumes orange.
                    if (row.isIntake) {
                        h.volumeText.setTextColor(h.greenColor);
                    } else {
                        h.volumeText.setTextColor(h.orangeColor);
                    }
                }


            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("ioReportActivity onbindviewholder", e);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position is its own view type, but after the list reloads a holder is rebound to
            // the new row at its position, so onBindViewHolder sets the header and card visibility
            // for both kinds of row.
            return position;
        }
    }

    /**
     * One list entry, either a date header built from a header text alone or an intake or output
     * record; isHeader tells the adapter which views to show.
     */
    public class IntakeOutputRow {

        public String headerText, time, volume, remarks, type;
        public boolean isIntake, isHeader = false;

        public IntakeOutputRow(String headerText) {
            this.isHeader = true;
            this.headerText = headerText;
        }

        public IntakeOutputRow(boolean isIntake, String time, String type, String remarks, String volume) {

            this.isIntake = isIntake;
            this.time = time;
            this.type = type;
            this.remarks = remarks;
            // Volume must contain a decimal point, or volumeParts[1] throws and doInBackground's
            // catch ends parsing; a zero fraction is dropped, so 500.0 becomes 500 ML and 500.25
            // stays 500.25 ML.
            String volumeParts[] = volume.split("\\.");

            if (Integer.parseInt(volumeParts[1]) > 0) {
                this.volume = volume + " ML";
            } else {
                this.volume = volumeParts[0] + " ML";
            }

        }
    }

    /**
     * Restores the previously selected card to the accent background and white content, highlights
     * card which in yellow with accent content, and stores which in selectedCardIndex; choosing
     * the already selected card changes nothing.
     */
    public void changeCardSelection(int which) {
        try {
            AppUtils.saveLastInteractionTime(this);
            if (selectedCardIndex == which) {
                return;
            }

            // The yesterday card shows an arrow image rather than a label, so its drawable is
            // swapped instead of a text color.
            switch (selectedCardIndex) {
                case 0:
                    //today was selected, revert it to default color
                    todayCard.setCardBackgroundColor(
                            getResources().getColor(R.color.colorAccent));
                    todayLabel.setTextColor(Color.WHITE);//without compat
                    break;
                case 1:
                    //yesterday was selected, revert it to default color
                    yesterdayCard.setCardBackgroundColor(
                            getResources().getColor(R.color.colorAccent));
                    leftImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_left_white));
                    break;
                case 2:
                    //admission was selected, revert it to default color
                    admissionCard.setCardBackgroundColor(
                            getResources().getColor(R.color.colorAccent));
                    admissionLabel.setTextColor(Color.WHITE);

                    break;
                case 3:
                    //select day was selected, revert it to default color
                    selectCard.setCardBackgroundColor(
                            getResources().getColor(R.color.colorAccent));
                    selectLabel.setTextColor(Color.WHITE);
                    break;
                default:

            }

            //now change the selected's color to yellow
            switch (which) {
                case 0:
                    todayCard.setCardBackgroundColor(getResources()
                            .getColor(R.color.colorYellow));
                    todayLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                    selectedCardIndex = 0;
                    break;
                case 1:
                    yesterdayCard.setCardBackgroundColor(getResources()
                            .getColor(R.color.colorYellow));
                    leftImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_left_accent));
                    selectedCardIndex = 1;
                    break;
                case 2:
                    admissionCard.setCardBackgroundColor(getResources()
                            .getColor(R.color.colorYellow));
                    admissionLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                    selectedCardIndex = 2;
                    break;
                case 3:
                    selectCard.setCardBackgroundColor(getResources()
                            .getColor(R.color.colorYellow));
                    selectLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                    selectedCardIndex = 3;
                    break;
                default:
            }
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("ioReportActivity changeCardSelection", e);
        }
    }
}
