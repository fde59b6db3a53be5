/*
 * Shows a short snackbar, anchored on the activity's name view, saying the vital data save failed;
 * -1 is Snackbar.LENGTH_SHORT.
 */
package app.ui;

import com.google.android.material.snackbar.Snackbar;
import com.lanvomex.bedsideassistant.VitalEntryActivity;

public class VitalEntrySaveFailedRunnable
        implements Runnable {
    public final VitalEntryActivity.InsertVitalsTask owner;

    public VitalEntrySaveFailedRunnable(VitalEntryActivity.InsertVitalsTask insertVitalsTask) {
        this.owner = insertVitalsTask;
    }

    @Override
    public void run() {
        Snackbar.make(this.owner.activity.nameView, "Failed to save vital data", -1).show();
    }
}
