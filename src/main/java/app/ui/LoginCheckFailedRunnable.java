/*
 * Sets the login screen's message text to a privilege check failure; the held check task is used
 * only to reach its activity.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginCheckFailedRunnable
        implements Runnable {
    public final LoginActivity.CheckAppPrivilegeLockedTask owner;

    public LoginCheckFailedRunnable(LoginActivity.CheckAppPrivilegeLockedTask checkAppPrivilegeLockedTask) {
        this.owner = checkAppPrivilegeLockedTask;
    }

    @Override
    public void run() {
        this.owner.activity.messageText.setText("Privilege check failed");
    }
}
