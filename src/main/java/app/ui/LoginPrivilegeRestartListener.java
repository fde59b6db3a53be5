/*
 * Restarts the app privilege check when clicked. A CheckAppPrivilegeTask that is still running is
 * cancelled, then a fresh instance, needed because a task executes only once, replaces the
 * activity's field and runs on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginPrivilegeRestartListener
        implements View.OnClickListener {
    public final LoginActivity.CheckAppPrivilegeTask owner;

    public LoginPrivilegeRestartListener(LoginActivity.CheckAppPrivilegeTask checkAppPrivilegeTask) {
        this.owner = checkAppPrivilegeTask;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.activity.privilegeTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.owner.activity.privilegeTask.cancel(true);
        }
        this.owner.activity.privilegeTask = this.owner.activity.new CheckAppPrivilegeTask();
        this.owner.activity.privilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
