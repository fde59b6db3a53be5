/*
 * Retry handler for the splash screen log-out after an exception. It cancels a running LogOutTask,
 * puts a new instance into the activity's logOutTask and runs it serially.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashLogOutExceptionRetryClick implements View.OnClickListener {
    public final SplashScreenActivity.LogOutTask splashTask;

    public SplashLogOutExceptionRetryClick(SplashScreenActivity.LogOutTask splashTask) {
        this.splashTask = splashTask;
    }

    @Override
    public void onClick(View view) {
        if (splashTask.activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING)
            splashTask.activity.logOutTask.cancel(true);
        // A new task is required because an AsyncTask that has run cannot be executed again.
        splashTask.activity.logOutTask = splashTask.activity.new LogOutTask();
        splashTask.activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
