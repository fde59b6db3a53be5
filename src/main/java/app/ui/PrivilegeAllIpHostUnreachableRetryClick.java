/*
 * Restarts the all-IP privilege check when clicked. It cancels a running privilegeAllIpTask on the
 * activity, replaces it with a new task and executes that serially.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeAllIpHostUnreachableRetryClick implements View.OnClickListener {

    public final LoginActivity.CheckPrivilegeAllIpTask owner;

    public PrivilegeAllIpHostUnreachableRetryClick(LoginActivity.CheckPrivilegeAllIpTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        // Cancel precedes reassignment because the field is the only handle to the old task here.
        if (owner.activity.privilegeAllIpTask.getStatus() == AsyncTask.Status.RUNNING) {
            owner.activity.privilegeAllIpTask.cancel(true);
        }
        owner.activity.privilegeAllIpTask = owner.activity.new CheckPrivilegeAllIpTask();
        owner.activity.privilegeAllIpTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
