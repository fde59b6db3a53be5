/*
 * Runnable that shows a fixed login-history failure message in the activity's messageText view.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryHostUnreachableNotice implements Runnable {

    public final LoginActivity.SaveLoginHistoryTask owner;

    public LoginHistoryHostUnreachableNotice(LoginActivity.SaveLoginHistoryTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // As a view update, this must run on the UI thread.
        owner.activity.messageText.setText("Saving login history failed");
    }
}
