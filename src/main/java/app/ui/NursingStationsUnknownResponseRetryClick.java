/*
 * Click handler that reruns the nursing-station load. Through the stored task's activity it
 * cancels a running nursingStationTask, then creates, stores and serially executes a replacement.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class NursingStationsUnknownResponseRetryClick
        implements View.OnClickListener {
    public final LoginActivity.LoadNursingStationsTask owner;

    public NursingStationsUnknownResponseRetryClick(LoginActivity.LoadNursingStationsTask loadNursingStationsTask) {
        this.owner = loadNursingStationsTask;
    }

    @Override
    public void onClick(View v) {
        // Only a RUNNING task is cancelled, and cancel(true) may interrupt its worker thread. The
        // new task is started with an empty String array, so it receives no parameters.
        if (this.owner.activity.nursingStationTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.owner.activity.nursingStationTask.cancel(true);
        }
        this.owner.activity.nursingStationTask = this.owner.activity.new LoadNursingStationsTask();
        this.owner.activity.nursingStationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
