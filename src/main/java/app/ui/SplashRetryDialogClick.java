/*
 * Handles a dialog button by restarting the splash activity's LogOutTask: a running one is
 * cancelled with interruption, then a new instance replaces it and runs on the serial executor.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashRetryDialogClick implements DialogInterface.OnClickListener {

    public final SplashScreenActivity.PrivilegeCheckTask owner;

    public SplashRetryDialogClick(SplashScreenActivity.PrivilegeCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        if (owner.activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING) {
            owner.activity.logOutTask.cancel(true);
        }
        owner.activity.logOutTask = owner.activity.new LogOutTask();
        owner.activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
