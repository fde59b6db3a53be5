/*
 * Runnable that writes a fixed privilege-check failure message into the messageText view of the
 * stored task's activity.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeCheckHostUnreachableNotice implements Runnable {
    public final LoginActivity.CheckAppPrivilegeTask task;

    public PrivilegeCheckHostUnreachableNotice(LoginActivity.CheckAppPrivilegeTask checkAppPrivilegeTask) {
        this.task = checkAppPrivilegeTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        // As a view change, this must run on the UI thread.
        this.task.activity.messageText.setText("Privilege check failed");
    }
}
