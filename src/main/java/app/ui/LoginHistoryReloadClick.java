/*
 * Reloads the login history save on click: any running save task is cancelled, then a fresh one is
 * created, stored on the activity and run.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryReloadClick implements View.OnClickListener {
    /**
     * Only its activity field is used; the task actually restarted is the one the activity holds
     * when clicked.
     */
    public final LoginActivity.SaveLoginHistoryTask task;

    public LoginHistoryReloadClick(LoginActivity.SaveLoginHistoryTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.task.activity.loginHistoryTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.loginHistoryTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        // An AsyncTask may execute just once, hence a new instance.
        loginActivity.loginHistoryTask = loginActivity.new SaveLoginHistoryTask();
        this.task.activity.loginHistoryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
