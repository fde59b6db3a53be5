/*
 * Retries login when clicked. It cancels the activity's running loginTask, replaces it with a new
 * LoginTask and starts it on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginServerBusyRetryClick
        implements View.OnClickListener {
    public final LoginActivity.LoginTask owner;

    public LoginServerBusyRetryClick(LoginActivity.LoginTask loginTask) {
        this.owner = loginTask;
    }

    @Override
    public void onClick(View view) {
        // The field is replaced only after a running task is cancelled. new String[0] starts the
        // task with no parameters.
        if (this.owner.activity.loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.owner.activity.loginTask.cancel(true);
        }
        this.owner.activity.loginTask = this.owner.activity.new LoginTask();
        this.owner.activity.loginTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
