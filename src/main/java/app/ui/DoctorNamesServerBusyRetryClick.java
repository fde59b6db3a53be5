/*
 * Click handler that reruns the doctor-names load. It cancels any running doctorNamesTask on the
 * activity, then assigns and executes a new LoadDoctorNamesTask on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class DoctorNamesServerBusyRetryClick implements View.OnClickListener {

    public final LoginActivity.LoadDoctorNamesTask owner;

    public DoctorNamesServerBusyRetryClick(LoginActivity.LoadDoctorNamesTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        // Cancelling first keeps the old load from running on after its reference is replaced
        // below.
        if (owner.activity.doctorNamesTask.getStatus() == AsyncTask.Status.RUNNING) {
            owner.activity.doctorNamesTask.cancel(true);
        }
        owner.activity.doctorNamesTask = owner.activity.new LoadDoctorNamesTask();
        owner.activity.doctorNamesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
