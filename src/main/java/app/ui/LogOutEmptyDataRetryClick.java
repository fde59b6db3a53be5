/*
 * Retry click handler for logging out. Through the stored task's activity it cancels a running
 * logOutTask, then creates, stores and serially executes a new LogOutTask.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LogOutEmptyDataRetryClick implements View.OnClickListener {
    public final LoginActivity.LogOutTask task;

    public LogOutEmptyDataRetryClick(LoginActivity.LogOutTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only a RUNNING task is cancelled. A new instance is needed since an AsyncTask runs once.
        // The empty String array means no parameters are passed.
        if (this.task.activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.logOutTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.logOutTask = loginActivity.new LogOutTask();
        this.task.activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
