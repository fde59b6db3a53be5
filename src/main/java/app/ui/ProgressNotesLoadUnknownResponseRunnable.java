/*
 * Shows a short "Unknown response" toast, using the progress notes list activity held by the
 * SavedNotesTask as context; it is meant to be posted to the UI thread.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.ProgressNotesListActivity;

public class ProgressNotesLoadUnknownResponseRunnable implements Runnable {
    public final ProgressNotesListActivity.SavedNotesTask owner;

    public ProgressNotesLoadUnknownResponseRunnable(ProgressNotesListActivity.SavedNotesTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.progressNotesListActivity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
