/*
 * Refreshes the app privilege check when clicked by cancelling any running check task, putting a
 * new one in its place and running it.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginPrivilegeRefreshClick implements View.OnClickListener {
    public final LoginActivity.CheckAppPrivilegeTask task;

    public LoginPrivilegeRefreshClick(LoginActivity.CheckAppPrivilegeTask checkAppPrivilegeTask) {
        this.task = checkAppPrivilegeTask;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only a RUNNING task is cancelled; a pending or finished task is just replaced.
        if (this.task.activity.privilegeTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.privilegeTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        // Storing the new task first means a later click will cancel this one.
        loginActivity.privilegeTask = loginActivity.new CheckAppPrivilegeTask();
        // The serial executor starts it after earlier queued tasks finish.
        this.task.activity.privilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
