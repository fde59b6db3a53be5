/*
 * Reaches the activity through the held login task, and each run makes the three updates in order.
 * The toast uses the activity as its context.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.lanvomex.bedsideassistant.LoginActivity;

/**
 * Shows the login failure and a connection toast, then hides the loading layout.
 */
public class LoginFailedRunnable
        implements Runnable {
    public final LoginActivity.LoginTask owner;

    public LoginFailedRunnable(LoginActivity.LoginTask loginTask) {
        this.owner = loginTask;
    }

    @Override
    public void run() {
        this.owner.activity.messageText.setText("Login failed");
        Toast.makeText(this.owner.activity, "Host unreachable. Check connection.", Toast.LENGTH_SHORT).show();
        this.owner.activity.loadingLayout.setVisibility(View.GONE);
    }
}
