/*
 * Retry click handler for loading doctor names. It reaches the activity through the stored task,
 * swaps in a new LoadDoctorNamesTask as doctorNamesTask and starts it on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class DoctorNamesEmptyDataRetryClick implements View.OnClickListener {

    public final LoginActivity.LoadDoctorNamesTask owner;

    public DoctorNamesEmptyDataRetryClick(LoginActivity.LoadDoctorNamesTask owner) {
        this.owner = owner;
    }


    @Override
    public void onClick(View view) {

        // Only a RUNNING load is cancelled first. A new instance is built because an AsyncTask can
        // execute only once.
        if (owner.activity.doctorNamesTask.getStatus() == AsyncTask.Status.RUNNING) {
            owner.activity.doctorNamesTask.cancel(true);
        }
        owner.activity.doctorNamesTask = owner.activity.new LoadDoctorNamesTask();
        owner.activity.doctorNamesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
