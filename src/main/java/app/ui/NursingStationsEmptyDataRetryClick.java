/*
 * Click handler that reloads nursing stations. Through the stored task's activity it cancels a
 * running nursingStationTask and starts a new LoadNursingStationsTask serially.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class NursingStationsEmptyDataRetryClick implements View.OnClickListener {
    public final LoginActivity.LoadNursingStationsTask task;

    public NursingStationsEmptyDataRetryClick(LoginActivity.LoadNursingStationsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        // Only a RUNNING task is cancelled. The replacement is new because an AsyncTask cannot be
        // executed twice.
        if (task.activity.nursingStationTask.getStatus()==AsyncTask.Status.RUNNING)
            task.activity.nursingStationTask.cancel(true);
        task.activity.nursingStationTask=task.activity.new LoadNursingStationsTask();
        task.activity.nursingStationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
