/*
 * Runnable that shows a fixed privilege-check failure message in the activity's messageText view.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeAllIpNoResponseNotice implements Runnable {
    public final LoginActivity.CheckPrivilegeAllIpTask task;

    public PrivilegeAllIpNoResponseNotice(LoginActivity.CheckPrivilegeAllIpTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Setting view text is allowed only on the UI thread.
        this.task.activity.messageText.setText("Privilege check failed");
    }
}
