/*
 * Opens LoginActivity with the boolean extra confirm_password set to true, then closes the splash
 * activity, which it reaches through the owning privilege check task.
 */
package app.ui;

import android.content.Intent;

import com.lanvomex.bedsideassistant.LoginActivity;
import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class ConfirmPasswordRedirectTask implements Runnable {

    public final SplashScreenActivity.PrivilegeCheckTask owner;

    public ConfirmPasswordRedirectTask(SplashScreenActivity.PrivilegeCheckTask owner) {
        this.owner = owner;
    }


    @Override
    public void run() {

        Intent i = new Intent(owner.activity, LoginActivity.class);
        i.putExtra("confirm_password", true);
        owner.activity.startActivity(i);
        // Finishing takes the splash screen off the back stack, so Back does not return to it.
        owner.activity.finish();
    }
}
