/*
 * Click handler that reruns the all-IP privilege check. It cancels the activity's
 * privilegeAllIpTask if running, then stores and starts a new CheckPrivilegeAllIpTask on the
 * serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeAllIpNoResponseRetryClick implements View.OnClickListener {

    public final LoginActivity.CheckPrivilegeAllIpTask owner;

    public PrivilegeAllIpNoResponseRetryClick(LoginActivity.CheckPrivilegeAllIpTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        // A fresh instance is built because an AsyncTask cannot be executed twice.
        if (owner.activity.privilegeAllIpTask.getStatus() == AsyncTask.Status.RUNNING) {
            owner.activity.privilegeAllIpTask.cancel(true);
        }
        owner.activity.privilegeAllIpTask = owner.activity.new CheckPrivilegeAllIpTask();
        owner.activity.privilegeAllIpTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
