/*
 * Runnable that leaves the splash screen for the login screen: it hides the status text and
 * layout, starts the login activity with a fade, then finishes the splash activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;
import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashNavigateToLoginTask implements Runnable {
    public final SplashScreenActivity.LoginRedirectTask task;

    public SplashNavigateToLoginTask(SplashScreenActivity.LoginRedirectTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.activity.statusText.setVisibility(View.GONE);
        this.task.activity.linearLayout.setVisibility(View.GONE);
        this.task.activity.startActivity(new Intent(this.task.activity, LoginActivity.class));
        // Must follow startActivity so the fade applies to that transition.
        this.task.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.task.activity.finish();
    }
}
