/*
 * Click handler that retries the all-IP privilege check. It replaces the activity's
 * privilegeAllIpTask with a fresh instance and runs it on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeAllIpUnknownResponseRetryClick implements View.OnClickListener {
    public final LoginActivity.CheckPrivilegeAllIpTask task;

    public PrivilegeAllIpUnknownResponseRetryClick(LoginActivity.CheckPrivilegeAllIpTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        // A running check is cancelled first. An AsyncTask executes once, so a new one is needed.
        if (task.activity.privilegeAllIpTask.getStatus()== AsyncTask.Status.RUNNING)
            task.activity.privilegeAllIpTask.cancel(true);
        task.activity.privilegeAllIpTask=task.activity.new CheckPrivilegeAllIpTask();
        task.activity.privilegeAllIpTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
