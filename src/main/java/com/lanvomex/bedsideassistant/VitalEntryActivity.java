package com.lanvomex.bedsideassistant;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.FileLogger;

import java.util.Calendar;

/**
 * Vital-sign entry for one patient admission. Minimal for now: it holds the views, date fields and
 * tasks that the app.ui runnables use; the form itself is finished later.
 */
public class VitalEntryActivity extends AppCompatActivity {
    public TextView nameView;
    public EditText temperatureInput, bpSystolicInput, bpDiastolicInput, pulseInput, respInput, o2Input,
            heightInput, weightInput, rbgInput, fhrInput;
    public CheckBox o2Checkbox;
    public Calendar calendar;
    public int year, month, day, hour, minute;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_vital_entry);
            nameView = findViewById(R.id.textViewName);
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

            nameView.setText(getIntent().getStringExtra("patient_Name"));

            // The month stays zero-based, as the date picker and VitalEntrySavedRunnable use it.
            calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("VitalEntryActivity oncreate", e);
        }
    }

    public class InsertVitalsTask extends AsyncTask<String, Void, String> {
        public final VitalEntryActivity activity = VitalEntryActivity.this;

        @Override
        public String doInBackground(String... params) {
            return "";
        }
    }

    public class PatientDetailsTask extends AsyncTask<String, Void, String> {
        public final VitalEntryActivity activity = VitalEntryActivity.this;

        @Override
        public String doInBackground(String... params) {
            return "";
        }
    }
}
