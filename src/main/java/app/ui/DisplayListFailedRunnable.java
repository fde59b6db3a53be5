/*
 * Runnable that shows a short toast saying the list failed to display, using the activity held by
 * the given contacts load task as the context.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.PhoneDirectoryActivity;

public class DisplayListFailedRunnable implements Runnable {
    public final PhoneDirectoryActivity.LoadContactsTask task;

    public DisplayListFailedRunnable(PhoneDirectoryActivity.LoadContactsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.activity, "Failed to display list", Toast.LENGTH_SHORT).show();
    }
}
