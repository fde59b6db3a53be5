/*
 * Sets the login activity's message text to "Privilege check failed"; since it changes a view, it
 * is meant to be posted to the UI thread.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeCheckRunnable implements Runnable {
    public final LoginActivity.CheckAppPrivilegeLockedTask loginTask;

    public PrivilegeCheckRunnable(LoginActivity.CheckAppPrivilegeLockedTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void run() {
        loginTask.loginActivity.messageText.setText("Privilege check failed");
    }
}
