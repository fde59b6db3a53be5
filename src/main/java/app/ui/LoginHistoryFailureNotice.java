/*
 * Sets the login screen's message text to a fixed failure message; as it touches a view, run() has
 * to execute on the main thread.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryFailureNotice implements Runnable {
    public final LoginActivity.SaveLoginHistoryTask task;

    public LoginHistoryFailureNotice(LoginActivity.SaveLoginHistoryTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.activity.messageText.setText("Saving login history failed");
    }
}
