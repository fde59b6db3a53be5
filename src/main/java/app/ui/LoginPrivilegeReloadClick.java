/*
 * On click, reloads the app privilege check: any running check task is cancelled, then a fresh
 * task replaces it on the activity and is executed.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginPrivilegeReloadClick implements View.OnClickListener {
    /**
     * Only its activity field matters; the task restarted is whatever the activity currently
     * holds.
     */
    public final LoginActivity.CheckAppPrivilegeTask task;

    public LoginPrivilegeReloadClick(LoginActivity.CheckAppPrivilegeTask checkAppPrivilegeTask) {
        this.task = checkAppPrivilegeTask;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.task.activity.privilegeTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.privilegeTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        // A new instance is needed since an AsyncTask runs at most once.
        loginActivity.privilegeTask = loginActivity.new CheckAppPrivilegeTask();
        // Serial executor: waits for any earlier queued task to complete.
        this.task.activity.privilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
