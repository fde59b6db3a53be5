/*
 * On click, cancels a privilege lock check that is still running, then replaces the activity's
 * task field with a fresh check and runs it on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginCheckRetryClickListener
        implements View.OnClickListener {
    public final LoginActivity.CheckAppPrivilegeLockedTask owner;

    public LoginCheckRetryClickListener(LoginActivity.CheckAppPrivilegeLockedTask checkAppPrivilegeLockedTask) {
        this.owner = checkAppPrivilegeLockedTask;
    }

    @Override
    public void onClick(View view) {
        if (this.owner.activity.appPrivilegeTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.owner.activity.appPrivilegeTask.cancel(true);
        }
        // A fresh instance is needed because an AsyncTask can be executed only once.
        this.owner.activity.appPrivilegeTask = this.owner.activity.new CheckAppPrivilegeLockedTask();
        this.owner.activity.appPrivilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
