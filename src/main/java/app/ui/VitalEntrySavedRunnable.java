/*
 * After a vitals save succeeds, shows a short snackbar on the name view, empties the ten vital
 * inputs, unchecks the o2 checkbox and resets the activity's date and time fields from its
 * calendar.
 */
package app.ui;

import com.google.android.material.snackbar.Snackbar;
import com.lanvomex.bedsideassistant.VitalEntryActivity;

public class VitalEntrySavedRunnable
        implements Runnable {
    public final VitalEntryActivity.InsertVitalsTask owner;

    public VitalEntrySavedRunnable(VitalEntryActivity.InsertVitalsTask insertVitalsTask) {
        this.owner = insertVitalsTask;
    }

    @Override
    public void run() {
        VitalEntryActivity vitalEntryActivity = this.owner.activity;
        Snackbar.make(vitalEntryActivity.nameView, "Vital Data Saved Successfully", -1).show();
        vitalEntryActivity.temperatureInput.setText("");
        vitalEntryActivity.bpSystolicInput.setText("");
        vitalEntryActivity.bpDiastolicInput.setText("");
        vitalEntryActivity.pulseInput.setText("");
        vitalEntryActivity.respInput.setText("");
        vitalEntryActivity.o2Input.setText("");
        vitalEntryActivity.heightInput.setText("");
        vitalEntryActivity.weightInput.setText("");
        vitalEntryActivity.rbgInput.setText("");
        vitalEntryActivity.fhrInput.setText("");
        vitalEntryActivity.o2Checkbox.setChecked(false);
        // The field numbers are Calendar's YEAR, MONTH (zero-based), DAY_OF_MONTH, HOUR_OF_DAY and
        // MINUTE, read from the calendar as it stands; this code does not move it to the current
        // time.
        vitalEntryActivity.year = vitalEntryActivity.calendar.get(1);
        vitalEntryActivity.month = vitalEntryActivity.calendar.get(2);
        vitalEntryActivity.day = vitalEntryActivity.calendar.get(5);
        vitalEntryActivity.hour = vitalEntryActivity.calendar.get(11);
        vitalEntryActivity.minute = vitalEntryActivity.calendar.get(12);
    }
}
