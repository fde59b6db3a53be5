package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.LoginActivity;

/**
 * Shows the login failure and a connection toast, then hides the loading layout (8 is View.GONE).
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
        this.owner.activity.loadingLayout.setVisibility(8);
    }
}
