/*
 * Hides the update-check layout of the phone directory activity reached through a
 * LoadContactsTask. Because it changes a view, it has to run on the UI thread.
 */
package app.ui;

import android.view.View;

import com.lanvomex.bedsideassistant.PhoneDirectoryActivity;

public class HidePhoneDirectoryViewRunnable implements Runnable {
    public final PhoneDirectoryActivity.LoadContactsTask task;

    public HidePhoneDirectoryViewRunnable(PhoneDirectoryActivity.LoadContactsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.phoneDirectoryActivity.updateCheckLayout.setVisibility(View.GONE);
    }
}
