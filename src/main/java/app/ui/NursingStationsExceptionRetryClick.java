package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

/**
 * Retries loading nursing stations by replacing the activity's task on each click.
 */
public class NursingStationsExceptionRetryClick implements View.OnClickListener {
    public final LoginActivity.LoadNursingStationsTask loginTask;

    public NursingStationsExceptionRetryClick(LoginActivity.LoadNursingStationsTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void onClick(View view) {
        // Cancel a running load first, because the serial executor runs one task at a time.
        if (loginTask.loginActivity.nursingStationTask.getStatus() == AsyncTask.Status.RUNNING)
            loginTask.loginActivity.nursingStationTask.cancel(true);
        // A new instance is needed because an AsyncTask can execute only once.
        loginTask.loginActivity.nursingStationTask = loginTask.loginActivity.new LoadNursingStationsTask();
        loginTask.loginActivity.nursingStationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
