/*
 * Click handler that restarts logout. It goes through the stored task's activity to cancel a
 * running logOutTask and start a replacement on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LogOutServerBusyRetryClick implements View.OnClickListener {
    public final LoginActivity.LogOutTask task;

    public LogOutServerBusyRetryClick(LoginActivity.LogOutTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only the RUNNING state triggers cancel(true), which may interrupt the worker. The
        // replacement runs with an empty parameter array.
        if (this.task.activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.logOutTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.logOutTask = loginActivity.new LogOutTask();
        this.task.activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
