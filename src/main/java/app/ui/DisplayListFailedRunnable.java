package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.PhoneDirectoryActivity;

/**
 * Shows a "Failed to display list" toast using the activity held by the given contacts task as
 * context.
 */
public class DisplayListFailedRunnable implements Runnable {
    public final PhoneDirectoryActivity.LoadContactsTask activity;

    public DisplayListFailedRunnable(PhoneDirectoryActivity.LoadContactsTask forRef) {
        this.activity = forRef;
    }

    @Override
    public void run() {
        Toast.makeText(activity.activity, "Failed to display list", Toast.LENGTH_SHORT).show();
    }
}
