/*
 * Retries the app privilege lock check when clicked: any running check is cancelled first, then a
 * new one is stored on the activity and executed serially.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginCheckRetryOnClick
        implements View.OnClickListener {
    public final LoginActivity.CheckAppPrivilegeLockedTask owner;

    public LoginCheckRetryOnClick(LoginActivity.CheckAppPrivilegeLockedTask checkAppPrivilegeLockedTask) {
        this.owner = checkAppPrivilegeLockedTask;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.activity.appPrivilegeTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.owner.activity.appPrivilegeTask.cancel(true);
        }
        // A new task object is created because an AsyncTask runs at most once.
        this.owner.activity.appPrivilegeTask = this.owner.activity.new CheckAppPrivilegeLockedTask();
        this.owner.activity.appPrivilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
