/*
 * Retries the login privilege check on click. It cancels a running CheckAppPrivilegeLockedTask,
 * replaces the activity's appPrivilegeTask with a new instance and runs it serially.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginTaskClickListener implements View.OnClickListener {
    public final LoginActivity.CheckAppPrivilegeLockedTask loginTask;

    public LoginTaskClickListener(LoginActivity.CheckAppPrivilegeLockedTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void onClick(View view) {
        if (loginTask.loginActivity.appPrivilegeTask.getStatus() == AsyncTask.Status.RUNNING)
            loginTask.loginActivity.appPrivilegeTask.cancel(true);
        // The new task is stored on the activity so the next click can find and cancel it.
        loginTask.loginActivity.appPrivilegeTask = loginTask.loginActivity.new CheckAppPrivilegeLockedTask();
        loginTask.loginActivity.appPrivilegeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
