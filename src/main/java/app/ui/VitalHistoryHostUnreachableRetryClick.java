/*
 * Retries the vital history chart load on click: a running load task is cancelled, and a fresh one
 * replaces it on the activity and is executed.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.VitalHistoryActivity;

public class VitalHistoryHostUnreachableRetryClick implements View.OnClickListener {
    public final VitalHistoryActivity.ChartLoadTask task;

    public VitalHistoryHostUnreachableRetryClick(VitalHistoryActivity.ChartLoadTask chartLoadTask) {
        this.task = chartLoadTask;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only a RUNNING task is cancelled; a pending or finished one is simply replaced.
        if (this.task.activity.chartLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.chartLoadTask.cancel(true);
        }
        VitalHistoryActivity vitalHistoryActivity = this.task.activity;
        // Storing the new task before starting it means a later click cancels this one.
        vitalHistoryActivity.chartLoadTask = vitalHistoryActivity.new ChartLoadTask();
        // Runs serially, after any previously queued task completes.
        this.task.activity.chartLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
