/*
 * Runnable that writes a fixed privilege-check failure message into the activity's messageText
 * view.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeAllIpExceptionNotice implements Runnable {

    public final LoginActivity.CheckPrivilegeAllIpTask owner;

    public PrivilegeAllIpExceptionNotice(LoginActivity.CheckPrivilegeAllIpTask owner) {
        this.owner = owner;
    }


    @Override
    public void run() {

        // Changing view text is allowed only on the UI thread.
        owner.activity.messageText.setText("Privilege check failed 2");
    }
}
