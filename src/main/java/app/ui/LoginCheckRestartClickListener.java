/*
 * Restarts the app privilege lock check on click: a check that is still running is cancelled, then
 * a new task is created and run on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginCheckRestartClickListener
        implements View.OnClickListener {
    public final LoginActivity.CheckAppPrivilegeLockedTask owner;

    public LoginCheckRestartClickListener(LoginActivity.CheckAppPrivilegeLockedTask checkAppPrivilegeLockedTask) {
        owner = checkAppPrivilegeLockedTask;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.activity.appPrivilegeTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.owner.activity.appPrivilegeTask.cancel(true);
        }
        // A new inner instance is needed each time, since an AsyncTask can execute only once.
        this.owner.activity.appPrivilegeTask = this.owner.activity.new CheckAppPrivilegeLockedTask();
        this.owner.activity.appPrivilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
