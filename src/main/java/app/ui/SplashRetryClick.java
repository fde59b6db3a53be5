/*
 * Restarts the splash activity's privilege check on a view click by cancelling and replacing its
 * PrivilegeCheckTask.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashRetryClick implements View.OnClickListener {

    public final SplashScreenActivity.PrivilegeCheckTask owner;

    public SplashRetryClick(SplashScreenActivity.PrivilegeCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        // Only a RUNNING task is cancelled, with thread interruption; a pending or finished one is
        // simply overwritten.
        if (owner.activity.privilegeCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
            owner.activity.privilegeCheckTask.cancel(true);
        }
        owner.activity.privilegeCheckTask = owner.activity.new PrivilegeCheckTask();
        // SERIAL_EXECUTOR runs it after any tasks queued earlier.
        owner.activity.privilegeCheckTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
