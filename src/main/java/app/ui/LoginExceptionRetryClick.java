/*
 * Retries login on click. Through the stored task's activity it cancels a running loginTask, then
 * stores and serially executes a new LoginTask.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginExceptionRetryClick implements View.OnClickListener {
    public final LoginActivity.LoginTask task;

    public LoginExceptionRetryClick(LoginActivity.LoginTask task) {
        this.task = task;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // An AsyncTask cannot be executed twice, hence a new instance. The empty String array
        // starts it with no parameters.
        if (this.task.activity.loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.task.activity.loginTask.cancel(true);
        }
        LoginActivity loginActivity = this.task.activity;
        loginActivity.loginTask = loginActivity.new LoginTask();
        this.task.activity.loginTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
