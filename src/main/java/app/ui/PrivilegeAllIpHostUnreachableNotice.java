/*
 * Runnable that puts a fixed privilege-check failure message into the activity's messageText view.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeAllIpHostUnreachableNotice implements Runnable {

    public final LoginActivity.CheckPrivilegeAllIpTask owner;

    public PrivilegeAllIpHostUnreachableNotice(LoginActivity.CheckPrivilegeAllIpTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        // As a view update, this must run on the UI thread.
        owner.activity.messageText.setText("Privilege check failed");
    }
}
