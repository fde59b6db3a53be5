/*
 * Click handler that restarts the splash screen's logout: a still-running logout task is
 * cancelled, then a new LogOutTask bound to the same activity replaces it and runs on the serial
 * executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashLogOutNoResponseRetryClick implements View.OnClickListener {
    public final SplashScreenActivity.LogOutTask task;

    public SplashLogOutNoResponseRetryClick(SplashScreenActivity.LogOutTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        if (task.activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING)
            task.activity.logOutTask.cancel(true);
        task.activity.logOutTask=task.activity.new LogOutTask();
        task.activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
