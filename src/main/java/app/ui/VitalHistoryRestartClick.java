package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.VitalHistoryActivity;

/**
 * Replaces the activity's current chart task; the task given here only leads to its activity.
 */
public class VitalHistoryRestartClick implements View.OnClickListener {
    public final VitalHistoryActivity.ChartLoadTask task;

    public VitalHistoryRestartClick(VitalHistoryActivity.ChartLoadTask chartLoadTask) {
        this.task = chartLoadTask;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.task.activity.chartTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.chartTask.cancel(true);
        }
        VitalHistoryActivity vitalHistoryActivity = this.task.activity;
        vitalHistoryActivity.chartTask = vitalHistoryActivity.new ChartLoadTask();
        // SERIAL_EXECUTOR queues this behind other serially run tasks.
        this.task.activity.chartTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
