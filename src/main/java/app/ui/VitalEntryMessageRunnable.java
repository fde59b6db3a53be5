/*
 * Shows a short toast of the message given at construction, using the activity reached through the
 * patient details task; the text is fixed when the runnable is created, not when it runs.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.VitalEntryActivity;

public class VitalEntryMessageRunnable
        implements Runnable {
    public final String message;
    public final VitalEntryActivity.PatientDetailsTask owner;

    public VitalEntryMessageRunnable(VitalEntryActivity.PatientDetailsTask patientDetailsTask, String message) {
        this.owner = patientDetailsTask;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(this.owner.activity, this.message, Toast.LENGTH_SHORT).show();
    }
}
