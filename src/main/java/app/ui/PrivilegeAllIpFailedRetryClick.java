/*
 * Retries the all-IP privilege check after it fails. Through the stored task's activity it cancels
 * a running privilegeAllIpTask, then creates, stores and executes a new CheckPrivilegeAllIpTask on
 * the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeAllIpFailedRetryClick implements View.OnClickListener {
    public final LoginActivity.CheckPrivilegeAllIpTask task;

    public PrivilegeAllIpFailedRetryClick(LoginActivity.CheckPrivilegeAllIpTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only RUNNING triggers cancel(true), so pending or finished tasks are just replaced. new
        // String[0] starts the new task with no parameters.
        if (this.task.activity.privilegeAllIpTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.privilegeAllIpTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.privilegeAllIpTask = loginActivity.new CheckPrivilegeAllIpTask();
        this.task.activity.privilegeAllIpTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
