/*
 * Click handler that retries saving login history. It cancels a running loginHistoryTask on the
 * activity, then stores a new SaveLoginHistoryTask and runs it on the serial executor.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.lanvomex.bedsideassistant.LoginActivity;

public class LoginHistoryHostUnreachableRetryClick implements View.OnClickListener {

    public final LoginActivity.SaveLoginHistoryTask owner;

    public LoginHistoryHostUnreachableRetryClick(LoginActivity.SaveLoginHistoryTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        // Only a RUNNING task is cancelled. A new instance follows because an AsyncTask executes
        // once.
        if (owner.activity.loginHistoryTask.getStatus() == AsyncTask.Status.RUNNING) {
            owner.activity.loginHistoryTask.cancel(true);
        }
        owner.activity.loginHistoryTask = owner.activity.new SaveLoginHistoryTask();
        owner.activity.loginHistoryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
