package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.PendingLabRadiologyRequestsActivity;

/**
 * Shows an "Unknown response" toast using the activity held by the given fetch task as context.
 */
public class PendingLabUnknownResponseRunnable implements Runnable {
    public final PendingLabRadiologyRequestsActivity.FetchRequestsTask activity;

    public PendingLabUnknownResponseRunnable(PendingLabRadiologyRequestsActivity.FetchRequestsTask forRef) {
        this.activity = forRef;
    }

    @Override
    public void run() {
        Toast.makeText(activity.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
