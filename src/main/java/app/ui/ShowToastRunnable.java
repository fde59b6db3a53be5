package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

/**
 * Shows the given message as a short toast over the splash screen. Run it on the main thread.
 */
public class ShowToastRunnable implements Runnable {
    public final SplashScreenActivity.LogOutTask activity;
    public final String message;

    public ShowToastRunnable(SplashScreenActivity.LogOutTask activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity.splashScreenActivity, message, Toast.LENGTH_SHORT).show();
    }
}
