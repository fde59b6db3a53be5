/*
 * Shows the stored message as a short toast on the owning privilege check task's activity.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class ToastMessageTask implements Runnable {

    public final SplashScreenActivity.PrivilegeCheckTask owner;
    public final String message;

    public ToastMessageTask(SplashScreenActivity.PrivilegeCheckTask owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {

        // Toast.makeText needs a Looper thread, so run() must execute on one such as the main
        // thread.
        Toast.makeText(owner.activity, message, Toast.LENGTH_SHORT).show();
    }
}
