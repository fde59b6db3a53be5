/*
 * Restarts the doctor-names load when clicked. It goes through the stored task's activity, stops a
 * running doctorNamesTask, then stores and starts a new one serially.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class DoctorNamesHostUnreachableRetryClick implements View.OnClickListener {

    public final LoginActivity.LoadDoctorNamesTask owner;

    public DoctorNamesHostUnreachableRetryClick(LoginActivity.LoadDoctorNamesTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        // A pending or finished task is left alone. Only a RUNNING one is cancelled before the
        // field is overwritten.
        if (owner.activity.doctorNamesTask.getStatus() == AsyncTask.Status.RUNNING) {
            owner.activity.doctorNamesTask.cancel(true);
        }
        owner.activity.doctorNamesTask = owner.activity.new LoadDoctorNamesTask();
        owner.activity.doctorNamesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
