/*
 * Runnable that sets the activity's messageText to a fixed failure notice for saving login
 * history.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryExceptionNotice implements Runnable {

    public final LoginActivity.SaveLoginHistoryTask owner;

    public LoginHistoryExceptionNotice(LoginActivity.SaveLoginHistoryTask owner) {
        this.owner = owner;
    }


    @Override
    public void run() {
        // Setting view text is allowed only on the UI thread, so run must execute there.
        owner.activity.messageText.setText("Saving login history failed");
    }
}
