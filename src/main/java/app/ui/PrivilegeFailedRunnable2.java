/*
 * Runnable that writes Privilege check failed into the message text of the login activity, reached
 * through the privilege check task.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeFailedRunnable2 implements Runnable {
    public final LoginActivity.CheckAppPrivilegeLockedTask activity;

    public PrivilegeFailedRunnable2(LoginActivity.CheckAppPrivilegeLockedTask forRef) {
        this.activity = forRef;
    }

    @Override
    public void run() {
        activity.activity.messageText.setText("Privilege check failed");
    }
}
