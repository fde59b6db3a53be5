/*
 * Dialog button handler that leaves the splash screen for the main screen, passing along the
 * launching intent's to_activity extra if present.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.lanvomex.bedsideassistant.MainActivity;
import com.lanvomex.bedsideassistant.SplashScreenActivity;

public class SplashContinueDialogClick implements DialogInterface.OnClickListener {
    public final SplashScreenActivity.PrivilegeCheckTask task;

    public SplashContinueDialogClick(SplashScreenActivity.PrivilegeCheckTask task) {
        this.task = task;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        final Intent intent = new Intent(this.task.activity, MainActivity.class);
        // Stays null when the extra is absent or reading it throws, which selects the delayed path
        // below.
        String str = null;
        try {
            str = this.task.activity.getIntent().getStringExtra("to_activity");
        } catch (Exception e) {
        }
        // With a target extra, the switch is immediate; otherwise a welcome line is shown first.
        if (str != null) {
            intent.putExtra("to_activity", str);
            this.task.activity.startActivity(intent);
            this.task.activity.finish();
        } else {
            // An unset username yields an empty string, so the text ends right after "Welcome back
            // ".
            this.task.activity.statusText.setText(String.format("Welcome back %s", this.task.activity.preferences.getString("username", "")));
            // Handler() binds to the calling thread's looper, here the main thread, so the switch
            // runs there 400 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    SplashContinueDialogClick.this.task.activity.startActivity(intent);
                    SplashContinueDialogClick.this.task.activity.finish();
                }
            }, 400);
        }
    }
}
