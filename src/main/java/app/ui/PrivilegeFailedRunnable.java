/*
 * Writes "Privilege check failed" into the login activity's message text; it changes a view, so it
 * must run on the UI thread.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeFailedRunnable implements Runnable {
    public final LoginActivity.CheckAppPrivilegeLockedTask loginTask;

    public PrivilegeFailedRunnable(LoginActivity.CheckAppPrivilegeLockedTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void run() {
        loginTask.loginActivity.messageText.setText("Privilege check failed");
    }
}
