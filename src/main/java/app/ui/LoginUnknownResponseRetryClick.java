/*
 * Retry handler for login after an unrecognised reply. It stops a running loginTask, then creates,
 * stores and serially executes a new LoginTask on the activity.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginUnknownResponseRetryClick implements View.OnClickListener {
    public final LoginActivity.LoginTask task;

    public LoginUnknownResponseRetryClick(LoginActivity.LoginTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // A fresh instance is required since an AsyncTask runs only once. The empty array passes
        // zero parameters.
        if (this.task.activity.loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.loginTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.loginTask = loginActivity.new LoginTask();
        this.task.activity.loginTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
