/*
 * Runnable that shows a fixed privilege-check failure message in the messageText view of the
 * stored task's activity.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeCheckExceptionNotice implements Runnable {
    public final LoginActivity.CheckAppPrivilegeTask task;

    public PrivilegeCheckExceptionNotice(LoginActivity.CheckAppPrivilegeTask checkAppPrivilegeTask) {
        this.task = checkAppPrivilegeTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Setting view text is allowed only on the UI thread.
        this.task.activity.messageText.setText("Privilege check failed");
    }
}
