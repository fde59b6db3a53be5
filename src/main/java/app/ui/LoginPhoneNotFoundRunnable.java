package app.ui;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginPhoneNotFoundRunnable
        implements Runnable {
    public final LoginActivity.LoginTask owner;

    public LoginPhoneNotFoundRunnable(LoginActivity.LoginTask loginTask) {
        this.owner = loginTask;
    }

    @Override
    public void run() {
        // 8 is View.GONE, so the loading layout is hidden before the phone field is flagged and
        // focused.
        this.owner.activity.loadingLayout.setVisibility(8);
        this.owner.activity.phoneField.setError("Phone number not found");
        this.owner.activity.phoneField.requestFocus();
    }
}
