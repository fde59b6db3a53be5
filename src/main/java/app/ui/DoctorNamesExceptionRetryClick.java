/*
 * Retry click handler for doctor names after an exception. It replaces the activity's
 * doctorNamesTask with a new task and runs it on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class DoctorNamesExceptionRetryClick implements View.OnClickListener {
    public final LoginActivity.LoadDoctorNamesTask task;

    public DoctorNamesExceptionRetryClick(LoginActivity.LoadDoctorNamesTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        // A load still RUNNING is cancelled, with interruption allowed. An AsyncTask cannot be
        // re-executed, so a new one is created.
        if (task.activity.doctorNamesTask.getStatus()== AsyncTask.Status.RUNNING)
            task.activity.doctorNamesTask.cancel(true);
        task.activity.doctorNamesTask=task.activity.new LoadDoctorNamesTask();
        task.activity.doctorNamesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
