/*
 * Shows a fixed failure message in the login screen's message text; since run() updates a view, it
 * must run on the main thread.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistorySaveFailedNotice implements Runnable {
    public final LoginActivity.SaveLoginHistoryTask task;

    public LoginHistorySaveFailedNotice(LoginActivity.SaveLoginHistoryTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.activity.messageText.setText("Saving login history failed");
    }
}
