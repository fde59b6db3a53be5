/*
 * Retry handler for the vital history chart: it cancels a running chart load task, stores a new
 * load task on the activity and executes it.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.VitalHistoryActivity;

public class VitalHistoryServerBusyRetryClick implements View.OnClickListener {
    /**
     * Only its activity field is used; the task restarted is the one the activity currently holds.
     */
    public final VitalHistoryActivity.ChartLoadTask task;

    public VitalHistoryServerBusyRetryClick(VitalHistoryActivity.ChartLoadTask chartLoadTask) {
        this.task = chartLoadTask;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.task.activity.chartLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.chartLoadTask.cancel(true);
        }
        VitalHistoryActivity vitalHistoryActivity = this.task.activity;
        // A fresh instance is needed because an AsyncTask may run only once.
        vitalHistoryActivity.chartLoadTask = vitalHistoryActivity.new ChartLoadTask();
        // With the serial executor it starts after earlier queued tasks finish.
        this.task.activity.chartLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
