/*
 * Retries the app privilege check when tapped, cancelling a running check task before creating and
 * starting a replacement on the activity.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginPrivilegeRetryClick implements View.OnClickListener {
    public final LoginActivity.CheckAppPrivilegeTask task;

    public LoginPrivilegeRetryClick(LoginActivity.CheckAppPrivilegeTask checkAppPrivilegeTask) {
        this.task = checkAppPrivilegeTask;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // cancel(true) may interrupt the running task's background thread; pending or finished
        // tasks are not cancelled.
        if (this.task.activity.privilegeTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.privilegeTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        // An AsyncTask executes only once, so a new one is built.
        loginActivity.privilegeTask = loginActivity.new CheckAppPrivilegeTask();
        this.task.activity.privilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
