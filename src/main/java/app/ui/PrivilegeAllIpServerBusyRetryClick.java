/*
 * Retry handler for the all-IP privilege check. It stops a running privilegeAllIpTask on the
 * activity, then assigns and serially executes a new CheckPrivilegeAllIpTask.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeAllIpServerBusyRetryClick implements View.OnClickListener {

    public final LoginActivity.CheckPrivilegeAllIpTask owner;

    public PrivilegeAllIpServerBusyRetryClick(LoginActivity.CheckPrivilegeAllIpTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        // Only a RUNNING task is cancelled, and cancel(true) may interrupt its worker.
        if (owner.activity.privilegeAllIpTask.getStatus() == AsyncTask.Status.RUNNING) {
            owner.activity.privilegeAllIpTask.cancel(true);
        }
        owner.activity.privilegeAllIpTask = owner.activity.new CheckPrivilegeAllIpTask();
        owner.activity.privilegeAllIpTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
