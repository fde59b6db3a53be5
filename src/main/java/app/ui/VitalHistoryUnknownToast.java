/*
 * Runnable that shows a short "Unknown response" toast over the vital history activity; 0 is
 * Toast.LENGTH_SHORT, and run() belongs on the main thread.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.VitalHistoryActivity;

public class VitalHistoryUnknownToast implements Runnable {
    public final VitalHistoryActivity.ChartLoadTask task;

    public VitalHistoryUnknownToast(VitalHistoryActivity.ChartLoadTask chartLoadTask) {
        this.task = chartLoadTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        Toast.makeText(this.task.activity, "Unknown response", 0).show();
    }
}
