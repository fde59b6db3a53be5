/*
 * Restarts the vital history chart load when tapped, cancelling a running load task and running a
 * newly created one in its place.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.VitalHistoryActivity;

public class VitalHistoryUnknownResponseRetryClick implements View.OnClickListener {
    public final VitalHistoryActivity.ChartLoadTask task;

    public VitalHistoryUnknownResponseRetryClick(VitalHistoryActivity.ChartLoadTask chartLoadTask) {
        this.task = chartLoadTask;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Pending or finished tasks are not cancelled, only replaced; cancel(true) may interrupt a
        // running task's thread.
        if (this.task.activity.chartLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.chartLoadTask.cancel(true);
        }
        VitalHistoryActivity vitalHistoryActivity = this.task.activity;
        // The new task is stored first, so a later click will cancel it.
        vitalHistoryActivity.chartLoadTask = vitalHistoryActivity.new ChartLoadTask();
        this.task.activity.chartLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
