/*
 * Click handler that retries logout. It stops any running logOutTask of the activity, then stores
 * a new LogOutTask in that field and starts it on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LogOutHostUnreachableRetryClick implements View.OnClickListener {
    public final LoginActivity.LogOutTask task;

    public LogOutHostUnreachableRetryClick(LoginActivity.LogOutTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Cancel comes before reassignment, so the old task is still referenced when stopped. The
        // new task gets an empty parameter array.
        if (this.task.activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.logOutTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.logOutTask = loginActivity.new LogOutTask();
        this.task.activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
