/*
 * Shows a short "Unknown response" toast, using the splash activity held by the LogOutTask as
 * context; it must run on the UI thread.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashUnknownResponseRunnable implements Runnable {
    public final SplashScreenActivity.LogOutTask splashTask;

    public SplashUnknownResponseRunnable(SplashScreenActivity.LogOutTask splashTask) {
        this.splashTask = splashTask;
    }

    @Override
    public void run() {
        Toast.makeText(splashTask.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
