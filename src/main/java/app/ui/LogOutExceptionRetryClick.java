/*
 * Reruns logout on click. It cancels a running logOutTask on the activity, replaces it with a new
 * LogOutTask and executes that on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LogOutExceptionRetryClick implements View.OnClickListener {
    public final LoginActivity.LogOutTask task;

    public LogOutExceptionRetryClick(LoginActivity.LogOutTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The check skips pending or finished tasks. new String[0] starts the new task with zero
        // parameters.
        if (this.task.activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.logOutTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.logOutTask = loginActivity.new LogOutTask();
        this.task.activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
