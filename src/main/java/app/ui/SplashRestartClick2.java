/*
 * Restarts the splash screen's privilege check when a view is clicked, replacing the activity's
 * current PrivilegeCheckTask with a fresh one.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashRestartClick2 implements View.OnClickListener {

    public final SplashScreenActivity.PrivilegeCheckTask owner;

    public SplashRestartClick2(SplashScreenActivity.PrivilegeCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        if (owner.activity.privilegeCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
            owner.activity.privilegeCheckTask.cancel(true);
        }
        // An AsyncTask instance can run only once, so a new one is built and stored before it
        // executes.
        owner.activity.privilegeCheckTask = owner.activity.
                new PrivilegeCheckTask();
        owner.activity.privilegeCheckTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
