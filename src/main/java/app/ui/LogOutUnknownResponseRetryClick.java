/*
 * Retry handler for logout. It cancels a running logOutTask on the activity, then creates, stores
 * and executes a new LogOutTask on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LogOutUnknownResponseRetryClick implements View.OnClickListener {
    public final LoginActivity.LogOutTask task;

    public LogOutUnknownResponseRetryClick(LoginActivity.LogOutTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The old task is stopped before its field is overwritten, since the field is the only
        // handle kept here. new String[0] passes zero parameters.
        if (this.task.activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.logOutTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.logOutTask = loginActivity.new LogOutTask();
        this.task.activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
