/*
 * Runnable that shows an indefinite Empty Data snackbar on the splash screen's progress bar, with
 * a Retry action. Retry cancels the activity's current logout task if it is still running, then
 * starts a fresh one on the serial executor, because a finished task cannot be run again.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class RetrySnackbarRunnable implements Runnable {
    public final SplashScreenActivity.LogOutTask task;

    public RetrySnackbarRunnable(SplashScreenActivity.LogOutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Snackbar.make(task.activity.progressBar, "Empty Data",Snackbar.LENGTH_INDEFINITE)
                .setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (task.activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING)
                            task.activity.logOutTask.cancel(true);
                        task.activity.logOutTask=task.activity.new LogOutTask();
                        task.activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }).show();
    }
}
