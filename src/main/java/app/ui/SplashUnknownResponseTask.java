/*
 * Shows a short "Unknown response" toast on the owning privilege check task's activity;
 * Toast.makeText needs a Looper thread, so run() must execute on one.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashUnknownResponseTask implements Runnable {

    public final SplashScreenActivity.PrivilegeCheckTask owner;

    public SplashUnknownResponseTask(SplashScreenActivity.PrivilegeCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
