/*
 * Retry button for the vital history chart: on click it cancels a running chart load task, then
 * creates a new load task on the activity and runs it.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.VitalHistoryActivity;

public class VitalHistoryExceptionRetryClick implements View.OnClickListener {
    /**
     * Only its activity is read; the click restarts whatever load task that activity holds now.
     */
    public final VitalHistoryActivity.ChartLoadTask task;

    public VitalHistoryExceptionRetryClick(VitalHistoryActivity.ChartLoadTask chartLoadTask) {
        this.task = chartLoadTask;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.task.activity.chartLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.chartLoadTask.cancel(true);
        }
        VitalHistoryActivity vitalHistoryActivity = this.task.activity;
        // A new instance is required because an AsyncTask runs only once.
        vitalHistoryActivity.chartLoadTask = vitalHistoryActivity.new ChartLoadTask();
        // The serial executor starts it after earlier queued tasks finish.
        this.task.activity.chartLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
