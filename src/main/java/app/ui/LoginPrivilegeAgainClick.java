/*
 * Restarts the app privilege check on click: a running check task is cancelled, and a new check
 * task is created, stored on the activity and started.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginPrivilegeAgainClick implements View.OnClickListener {
    /**
     * Only its activity is read; the click restarts whichever check task the activity holds at
     * that moment.
     */
    public final LoginActivity.CheckAppPrivilegeTask task;

    public LoginPrivilegeAgainClick(LoginActivity.CheckAppPrivilegeTask checkAppPrivilegeTask) {
        this.task = checkAppPrivilegeTask;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.task.activity.privilegeTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.privilegeTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        // An AsyncTask can be executed only once, so a fresh instance is required.
        loginActivity.privilegeTask = loginActivity.new CheckAppPrivilegeTask();
        this.task.activity.privilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
