/*
 * Shows a short toast with the given message, using the activity held by a LogOutTask as context;
 * it is meant to be posted to the UI thread.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class ShowToastRunnable implements Runnable {
    public final SplashScreenActivity.LogOutTask task;
    public final String message;

    public ShowToastRunnable(SplashScreenActivity.LogOutTask task, String message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(task.activity, message, Toast.LENGTH_SHORT).show();
    }
}
