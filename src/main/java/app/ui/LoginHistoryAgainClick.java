/*
 * Restarts the login history save when clicked: a running save task is cancelled, and a fresh task
 * takes its place and is started.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryAgainClick implements View.OnClickListener {
    /**
     * Only its activity is read; the click acts on whatever task that activity holds now.
     */
    public final LoginActivity.SaveLoginHistoryTask task;

    public LoginHistoryAgainClick(LoginActivity.SaveLoginHistoryTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.task.activity.loginHistoryTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.loginHistoryTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        // A new instance is needed because an AsyncTask can be executed only once.
        loginActivity.loginHistoryTask = loginActivity.new SaveLoginHistoryTask();
        this.task.activity.loginHistoryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
