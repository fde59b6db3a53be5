/*
 * Runnable that starts the given intent from the splash activity and then finishes that activity
 * so it leaves the back stack.
 */
package app.ui;

import android.content.Intent;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashLaunchIntentTask implements Runnable {
    public final Intent intent;
    public final SplashScreenActivity.PrivilegeCheckTask task;

    public SplashLaunchIntentTask(SplashScreenActivity.PrivilegeCheckTask task, Intent intent) {
        this.task = task;
        this.intent = intent;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.activity.startActivity(this.intent);
        // Finishing after startActivity means back navigation skips the splash screen.
        this.task.activity.finish();
    }
}
