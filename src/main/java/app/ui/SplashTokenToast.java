/*
 * Runnable that shows a short "Token Updated" toast over the splash activity; 0 is
 * Toast.LENGTH_SHORT, and run() belongs on the main thread.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashTokenToast implements Runnable {
    public final SplashScreenActivity.PrivilegeCheckTask task;

    public SplashTokenToast(SplashScreenActivity.PrivilegeCheckTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        Toast.makeText(this.task.activity, "Token Updated", 0).show();
    }
}
