/*
 * Reruns the splash privilege check on click: a running check task is cancelled, and a new task is
 * created, stored on the activity and started.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashReloadClick implements View.OnClickListener {
    /**
     * Only its activity is read; the click acts on the check task the activity holds at that
     * moment.
     */
    public final SplashScreenActivity.PrivilegeCheckTask task;

    public SplashReloadClick(SplashScreenActivity.PrivilegeCheckTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.task.activity.privilegeCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.privilegeCheckTask.cancel(true);
        }
        SplashScreenActivity splashScreenActivity = this.task.activity;
        // An AsyncTask can be executed only once, so a fresh instance is needed.
        splashScreenActivity.privilegeCheckTask = splashScreenActivity.new PrivilegeCheckTask();
        // The serial executor starts it once earlier queued tasks have finished.
        this.task.activity.privilegeCheckTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
