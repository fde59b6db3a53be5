package app.ui;

import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginPhoneNotFoundRunnable
        implements Runnable {
    public final LoginActivity.LoginTask owner;

    public LoginPhoneNotFoundRunnable(LoginActivity.LoginTask loginTask) {
        this.owner = loginTask;
    }

    @Override
    public void run() {
        // The loading layout is hidden before the phone field is flagged and focused.
        this.owner.activity.loadingLayout.setVisibility(View.GONE);
        this.owner.activity.phoneField.setError("Phone number not found");
        this.owner.activity.phoneField.requestFocus();
    }
}
