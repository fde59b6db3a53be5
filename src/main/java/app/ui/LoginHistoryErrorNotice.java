/*
 * Puts a fixed failure message into the login screen's message text; run() changes a view, so it
 * belongs on the main thread.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryErrorNotice implements Runnable {
    public final LoginActivity.SaveLoginHistoryTask task;

    public LoginHistoryErrorNotice(LoginActivity.SaveLoginHistoryTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.activity.messageText.setText("Saving login history failed");
    }
}
