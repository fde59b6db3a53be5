/*
 * Writes a fixed failure message to the login screen's message text; because it updates a view,
 * run() must execute on the main thread.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryFailedNotice implements Runnable {
    public final LoginActivity.SaveLoginHistoryTask task;

    public LoginHistoryFailedNotice(LoginActivity.SaveLoginHistoryTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.activity.messageText.setText("Saving login history failed");
    }
}
