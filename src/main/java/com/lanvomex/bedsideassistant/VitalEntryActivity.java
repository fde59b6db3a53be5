/*
 * Builds one vital-sign entry from the form and a chosen date and time, and fills the header first
 * from the intent and then from the server. onCreate wires the views, seeds year, month, day, hour
 * and minute from the current time, and starts PatientDetailsTask. The pickers update those fields
 * and calendar together, and showDateTime redraws them. saveVitals reads those fields and the
 * inputs into one JSON object and hands it to a fresh InsertVitalsTask, cancelling one still
 * running. Both tasks report back through runOnUiThread or onPostExecute.
 */
package com.lanvomex.bedsideassistant;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.VitalEntryMessageRunnable;
import app.ui.VitalEntrySaveFailedRunnable;
import app.ui.VitalEntrySavedRunnable;
import app.ui.VitalEntryUnknownResponseRunnable;
import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vital-sign entry for one patient admission: the form, the entry's date and time (pickers), and
 * Save (menu 101), which posts it through Vital/InsertVitals. The header is loaded through
 * Vital/GetPatientDetails.
 */
public class VitalEntryActivity extends AppCompatActivity {
    public TextView nameView, genderAgeView, bedView, dateView, timeView;
    public EditText temperatureInput, bpSystolicInput, bpDiastolicInput, pulseInput, respInput, o2Input,
            heightInput, weightInput, rbgInput, fhrInput;
    public CheckBox o2Checkbox;
    public Calendar calendar;
    /**
     * patientId and admissionId are 0 when their extras are missing. year to minute hold the
     * entry's date and time, which showDateTime displays and saveVitals sends as _DateTime.
     */
    public int patientId, admissionId, year, month, day, hour, minute;
    /**
     * Starts unexecuted, so the first save can test its status.
     */
    public InsertVitalsTask insertTask = new InsertVitalsTask();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.saveLastInteractionTime(this);
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure anywhere in setup is logged and leaves the screen as far as it got, instead of
        // crashing it.
        try {
            setContentView(R.layout.activity_vital_entry);
            patientId = getIntent().getIntExtra("patient_ID", 0);
            admissionId = getIntent().getIntExtra("admission_ID", 0);
            nameView = findViewById(R.id.textViewName);
            genderAgeView = findViewById(R.id.textViewGenderAge);
            bedView = findViewById(R.id.textViewBed);
            dateView = findViewById(R.id.textViewDate);
            timeView = findViewById(R.id.textViewTime);
            temperatureInput = findViewById(R.id.editTextTemperature);
            bpSystolicInput = findViewById(R.id.editTextBPSystolic);
            bpDiastolicInput = findViewById(R.id.editTextBPDiastolic);
            pulseInput = findViewById(R.id.editTextPulse);
            respInput = findViewById(R.id.editTextResp);
            o2Input = findViewById(R.id.editTextO2);
            heightInput = findViewById(R.id.editTextHeight);
            weightInput = findViewById(R.id.editTextWeight);
            rbgInput = findViewById(R.id.editTextRBG);
            fhrInput = findViewById(R.id.editTextFHR);
            o2Checkbox = findViewById(R.id.checkBoxO2);

            AppUtils.saveLastInteractionTime(this);
            nameView.setText(getIntent().getStringExtra("patient_Name"));
            ((TextView) findViewById(R.id.textViewMRN)).setText("MRN: " + patientId);
            genderAgeView.setText(getIntent().getStringExtra("GenderAge"));

            // The month stays zero-based, as the date picker and VitalEntrySavedRunnable use it.
            // The pickers set calendar too, so a save keeps the picked date and time.
            calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            // Draws the starting date and time before any picker has been used.
            showDateTime();

            dateView.setOnClickListener(v -> {
                AppUtils.saveLastInteractionTime(this);
                new DatePickerDialog(this, (picker, y, m, d) -> {
                    // calendar.set(y, m, d) leaves the hour and minute as they were, so picking a
                    // date keeps the chosen time.
                    calendar.set(y, m, d);
                    year = y;
                    month = m;
                    day = d;
                    showDateTime();
                }, year, month, day).show();
            });
            timeView.setOnClickListener(v -> {
                AppUtils.saveLastInteractionTime(this);
                // With is24HourView false the dialog shows AM/PM, but the listener still receives
                // h in the range 0 to 23, which HOUR_OF_DAY and showDateTime expect. For example,
                // 9 PM arrives as 21.
                new TimePickerDialog(this, (picker, h, min) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, h);
                    calendar.set(Calendar.MINUTE, min);
                    hour = h;
                    minute = min;
                    showDateTime();
                }, hour, minute, false).show();
            });

            // The header loads in the background after the intent's name and gender/age are shown.
            // The bed line is filled only from the server reply.
            new PatientDetailsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("VitalEntryActivity oncreate", e);
        }
    }

    public void showDateTime() {
        dateView.setText(AppUtils.formatDate(day, month, year));
        // %02d pads each part to two digits, so hour 9 and minute 5 show as "09:05".
        timeView.setText(String.format("%02d:%02d", hour, minute));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops repeated prepare calls from stacking duplicate Home and Save items.
        menu.clear();
        menu.add(0, 102, 0, "Home").setIcon(R.drawable.ic_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(1, 101, 0, "Save").setIcon(R.drawable.ic_check)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 101) {
            saveVitals();
            return true;
        } else if (id == 102) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK discards the existing back stack, so Back from the
            // main screen does not return to this form.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /** Refuses an empty form; otherwise posts the form's values (read here, on the UI thread). */
    public void saveVitals() {
        try {
            AppUtils.saveLastInteractionTime(this);
            // The two arrays are parallel: inputs[i] is sent under names[i], so an input and its
            // key must sit at the same position.
            EditText[] inputs = {temperatureInput, bpSystolicInput, bpDiastolicInput, pulseInput, respInput, o2Input,
                    heightInput, weightInput, rbgInput, fhrInput};
            String[] names = {"_Temp", "_BPFirst", "_BPSecond", "_Pulse", "_Resp", "_SpO2",
                    "_Height", "_Weight", "_RBG", "_FHR"};
            SharedPreferences prefs = getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
            JSONObject jpost = new JSONObject();
            jpost.put("key", prefs.getString("api_key", ""));
            jpost.put("_PatientID", patientId);
            jpost.put("_AdmissionID", admissionId);
            // The seconds are always 00, since only the hour and minute can be picked. For
            // example, hour 21 and minute 5 append " 21:05:00".
            jpost.put("_DateTime", AppUtils.formatDate(day, month, year) + String.format(" %02d:%02d:00", hour, minute));
            jpost.put("_User", prefs.getString("username", ""));
            boolean empty = true;
            for (int i = 0; i < inputs.length; i++) {
                String value = inputs[i].getText().toString().trim();
                // empty stays true only while every trimmed input is blank; a pulse of " 72 "
                // becomes "72" and clears it. Blank inputs are still sent, as empty strings.
                empty &= value.isEmpty();
                jpost.put(names[i], value);
            }
            jpost.put("_O2Support", o2Checkbox.isChecked() ? 1 : 0);
            // The O2 checkbox does not count here, so a form with only O2 support checked is
            // refused.
            if (empty) {
                Toast.makeText(this, "Nothing to save. Enter a vital sign.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only a running task is cancelled, and a finished one is simply replaced.
            if (insertTask.getStatus() == AsyncTask.Status.RUNNING)
                insertTask.cancel(true);
            insertTask = new InsertVitalsTask();
            // The JSON object arrives in doInBackground as params[0].
            insertTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, jpost);
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("saveVitals", e);
        }
    }

    /** Posts one entry; the outcome is shown by the app.ui runnables on the UI thread. */
    public class InsertVitalsTask extends AsyncTask<JSONObject, Void, String> {
        /**
         * Public reference to the enclosing activity, reachable from the task object that each
         * app.ui runnable is given.
         */
        public final VitalEntryActivity activity = VitalEntryActivity.this;

        public void showRetry(String message) {
            // Anchored to nameView. Retry calls saveVitals, which reads the current form again, so
            // edits made since the failure are sent and an emptied form is refused again.
            runOnUiThread(() -> Snackbar.make(nameView, message, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Retry", v -> saveVitals()).show());
        }

        @Override
        public String doInBackground(JSONObject... params) {
            try {
                String s = new ApiClient().post(VitalEntryActivity.this, "Vital/InsertVitals", params[0]);
                FileLogger.log("s:" + s);
                if (s.contains("EmptyData")) {
                    // An "EmptyData" body counts as a failed save, with no Retry offered.
                    runOnUiThread(new VitalEntrySaveFailedRunnable(this));
                } else if (s.isEmpty()) {
                    showRetry("Response unavailable");
                } else if (s.startsWith("APIException")) {
                    showRetry("Server Busy");
                } else {
                    String res = ApiClient.parseResponse(s);
                    FileLogger.log("res:" + res);
                    if (res.startsWith("valid")) {
                        // Parses the JSON that follows the first colon of "valid:{...}".
                        JSONArray jarr = new JSONObject(res.substring(res.indexOf(":") + 1)).getJSONArray("ResultVitalEntry");
                        // A VitalID of 0 or less, or no row, means the server did not save it.
                        if (jarr.length() > 0 && jarr.getJSONObject(0).getInt("VitalID") > 0)
                            runOnUiThread(new VitalEntrySavedRunnable(this));
                        else
                            runOnUiThread(new VitalEntrySaveFailedRunnable(this));
                    } else if (res.startsWith("Exception")) {
                        // The text after the first colon becomes the message, so
                        // "Exception:Invalid Api key" shows "Invalid Api key".
                        showRetry(res.substring(res.indexOf(":") + 1));
                    } else {
                        // Any other parsed text is reported as an unknown response, offering
                        // neither Retry nor success.
                        runOnUiThread(new VitalEntryUnknownResponseRunnable(this));
                    }
                }
            } catch (Exception ex) {
                // An exception, such as a reply without ResultVitalEntry, is only logged, and no
                // message reaches the screen.
                FileLogger.logExceptionWithMessage("InsertVitalsTask doInBackground", ex);
            }
            return "";
        }
    }

    /** Loads the header (name, gender/age, bed) for the patient's admission; a failure is toasted. */
    public class PatientDetailsTask extends AsyncTask<String, Void, String> {
        public final VitalEntryActivity activity = VitalEntryActivity.this;
        /**
         * Set only by a valid reply and left null on every failure path, which tells onPostExecute
         * to leave the header as it is.
         */
        public JSONObject details;

        @Override
        public String doInBackground(String... params) {
            try {
                JSONObject jpost = new JSONObject();
                jpost.put("key", getSharedPreferences("default_preferences", Context.MODE_PRIVATE).getString("api_key", ""));
                jpost.put("_PatientID", patientId);
                jpost.put("_AdmissionID", admissionId);
                String s = new ApiClient().post(VitalEntryActivity.this, "Vital/GetPatientDetails", jpost);
                FileLogger.log("s:" + s);
                String message;
                // Each failure path sets one message and falls through to the single runOnUiThread
                // below.
                if (s.contains("EmptyData")) {
                    message = "Patient details unavailable";
                } else if (s.isEmpty()) {
                    message = "Response unavailable";
                } else if (s.startsWith("APIException")) {
                    message = "Server Busy";
                } else {
                    String res = ApiClient.parseResponse(s);
                    FileLogger.log("res:" + res);
                    if (res.startsWith("valid")) {
                        // Only the first PatientDetails entry is used. An empty array throws here,
                        // and that is only logged, with no message.
                        details = new JSONObject(res.substring(res.indexOf(":") + 1)).getJSONArray("PatientDetails").getJSONObject(0);
                        // Returning here skips the message post, so a valid reply shows nothing
                        // but the filled header.
                        return "";
                    }
                    // An Exception reply shows the text after its first colon; anything else shows
                    // "Unknown response".
                    message = res.startsWith("Exception") ? res.substring(res.indexOf(":") + 1) : "Unknown response";
                }
                runOnUiThread(new VitalEntryMessageRunnable(this, message));
            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("PatientDetailsTask doInBackground", ex);
            }
            return "";
        }

        @Override
        public void onPostExecute(String s) {
            if (details != null) {
                // optString gives "" for a missing key, so a reply without BedID shows "Bed: ".
                nameView.setText(details.optString("PatientName"));
                genderAgeView.setText(details.optString("GenderAge"));
                bedView.setText("Bed: " + details.optString("BedID"));
            }
        }
    }
}
