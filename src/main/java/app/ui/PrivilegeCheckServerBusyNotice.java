/*
 * Runnable that puts a fixed privilege-check failure message into the messageText view of the
 * stored task's activity.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeCheckServerBusyNotice
        implements Runnable {
    public final LoginActivity.CheckAppPrivilegeTask owner;

    public PrivilegeCheckServerBusyNotice(LoginActivity.CheckAppPrivilegeTask checkAppPrivilegeTask) {
        this.owner = checkAppPrivilegeTask;
    }

    @Override
    public void run() {
        // Updating a view is allowed only on the UI thread.
        this.owner.activity.messageText.setText("Privilege check failed");
    }
}
