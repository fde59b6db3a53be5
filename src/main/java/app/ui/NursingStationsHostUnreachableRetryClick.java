/*
 * Click handler that restarts the nursing-station load. It cancels a running nursingStationTask on
 * the activity and executes a fresh one on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class NursingStationsHostUnreachableRetryClick implements View.OnClickListener {
    public final LoginActivity.LoadNursingStationsTask task;

    public NursingStationsHostUnreachableRetryClick(LoginActivity.LoadNursingStationsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        // Pending or finished tasks are not cancelled. Only RUNNING ones are, and a new task is
        // needed since an AsyncTask runs once.
        if (task.activity.nursingStationTask.getStatus() == AsyncTask.Status.RUNNING)
            task.activity.nursingStationTask.cancel(true);
        task.activity.nursingStationTask = task.activity.new LoadNursingStationsTask();
        task.activity.nursingStationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
