/*
 * Runnable that shows a short Unknown response toast, using the activity held by the given pending
 * lab and radiology fetch task as the context.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.PendingLabRadiologyRequestsActivity;

public class PendingLabUnknownResponseRunnable implements Runnable {
    public final PendingLabRadiologyRequestsActivity.FetchRequestsTask task;

    public PendingLabUnknownResponseRunnable(PendingLabRadiologyRequestsActivity.FetchRequestsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
