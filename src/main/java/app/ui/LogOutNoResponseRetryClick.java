/*
 * Retries logout when clicked. It cancels the activity's logOutTask if running, then assigns and
 * executes a fresh LogOutTask serially.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LogOutNoResponseRetryClick implements View.OnClickListener {
    public final LoginActivity.LogOutTask task;

    public LogOutNoResponseRetryClick(LoginActivity.LogOutTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // A fresh instance is required because an AsyncTask can execute once only. new String[0]
        // supplies no parameters to the new run.
        if (this.task.activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.logOutTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.logOutTask = loginActivity.new LogOutTask();
        this.task.activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
