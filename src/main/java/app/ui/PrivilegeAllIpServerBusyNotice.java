/*
 * Runnable that sets a fixed privilege-check failure message on the activity's messageText view.
 */
package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class PrivilegeAllIpServerBusyNotice implements Runnable {

    public final LoginActivity.CheckPrivilegeAllIpTask owner;

    public PrivilegeAllIpServerBusyNotice(LoginActivity.CheckPrivilegeAllIpTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // This touches a view, so it must run on the UI thread.
        owner.activity.messageText.setText("Privilege check failed");
    }
}
