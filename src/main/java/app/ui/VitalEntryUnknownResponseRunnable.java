/*
 * Shows a short "Unknown response" toast using the activity reached through the held insert vitals
 * task; nothing else changes.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.VitalEntryActivity;

public class VitalEntryUnknownResponseRunnable
        implements Runnable {
    public final VitalEntryActivity.InsertVitalsTask owner;

    public VitalEntryUnknownResponseRunnable(VitalEntryActivity.InsertVitalsTask insertVitalsTask) {
        this.owner = insertVitalsTask;
    }

    @Override
    public void run() {
        Toast.makeText(this.owner.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
