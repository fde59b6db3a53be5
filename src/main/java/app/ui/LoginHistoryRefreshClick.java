/*
 * On click, restarts the login history save by cancelling a running save task, replacing it with a
 * new instance and starting that.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryRefreshClick implements View.OnClickListener {
    public final LoginActivity.SaveLoginHistoryTask task;

    public LoginHistoryRefreshClick(LoginActivity.SaveLoginHistoryTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only a task in the RUNNING state is cancelled; one that is pending or finished is simply
        // replaced.
        if (this.task.activity.loginHistoryTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.loginHistoryTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.loginHistoryTask = loginActivity.new SaveLoginHistoryTask();
        // With the serial executor the new task runs only after earlier queued tasks have
        // finished.
        this.task.activity.loginHistoryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
