/*
 * Restarts the splash privilege check when tapped, cancelling any running check task and running a
 * newly created one in its place.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashRestartClick implements View.OnClickListener {
    public final SplashScreenActivity.PrivilegeCheckTask task;

    public SplashRestartClick(SplashScreenActivity.PrivilegeCheckTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only a RUNNING task is cancelled; cancel(true) may interrupt its thread, while pending
        // or finished tasks are replaced as they are.
        if (this.task.activity.privilegeCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.privilegeCheckTask.cancel(true);
        }
        SplashScreenActivity splashScreenActivity = this.task.activity;
        // Storing the new task first lets a later click cancel this one.
        splashScreenActivity.privilegeCheckTask = splashScreenActivity.new PrivilegeCheckTask();
        this.task.activity.privilegeCheckTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
