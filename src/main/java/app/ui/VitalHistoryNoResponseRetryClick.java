/*
 * On click, reloads the vital history chart by cancelling any running load task, creating a
 * replacement on the activity and starting it.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.VitalHistoryActivity;

public class VitalHistoryNoResponseRetryClick implements View.OnClickListener {
    public final VitalHistoryActivity.ChartLoadTask task;

    public VitalHistoryNoResponseRetryClick(VitalHistoryActivity.ChartLoadTask chartLoadTask) {
        this.task = chartLoadTask;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // cancel(true) may interrupt the background thread of a task still running.
        if (this.task.activity.chartLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.chartLoadTask.cancel(true);
        }
        VitalHistoryActivity vitalHistoryActivity = this.task.activity;
        // Since an AsyncTask can execute just once, a new instance is created here.
        vitalHistoryActivity.chartLoadTask = vitalHistoryActivity.new ChartLoadTask();
        // The serial executor queues it behind earlier tasks.
        this.task.activity.chartLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
