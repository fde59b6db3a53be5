/*
 * Restarts the login history save when tapped, cancelling a running save task before creating and
 * starting a new one in its place.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryRestartClick implements View.OnClickListener {
    public final LoginActivity.SaveLoginHistoryTask task;

    public LoginHistoryRestartClick(LoginActivity.SaveLoginHistoryTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // cancel(true) may interrupt the background thread of the task being replaced.
        if (this.task.activity.loginHistoryTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.loginHistoryTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        // The new task is stored before it starts, so later clicks cancel this one.
        loginActivity.loginHistoryTask = loginActivity.new SaveLoginHistoryTask();
        this.task.activity.loginHistoryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
