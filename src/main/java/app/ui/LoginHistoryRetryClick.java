/*
 * On click, retries the login history save: it cancels any running save task, creates a new one on
 * the activity and executes it.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryRetryClick implements View.OnClickListener {
    public final LoginActivity.SaveLoginHistoryTask task;

    public LoginHistoryRetryClick(LoginActivity.SaveLoginHistoryTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Pending or already finished tasks skip cancellation and are just replaced.
        if (this.task.activity.loginHistoryTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.loginHistoryTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.loginHistoryTask = loginActivity.new SaveLoginHistoryTask();
        // The serial executor runs it after any earlier queued work completes.
        this.task.activity.loginHistoryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
