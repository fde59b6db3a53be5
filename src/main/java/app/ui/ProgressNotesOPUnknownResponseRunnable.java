/*
 * Shows a short "Unknown response" toast with the outpatient notes activity as its context; the
 * held load task is used only to reach that activity.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.ProgressNotesListOPActivity;

public class ProgressNotesOPUnknownResponseRunnable
        implements Runnable {
    public final ProgressNotesListOPActivity.LoadNotesTask owner;

    public ProgressNotesOPUnknownResponseRunnable(ProgressNotesListOPActivity.LoadNotesTask loadNotesTask) {
        this.owner = loadNotesTask;
    }

    @Override
    public void run() {
        Toast.makeText(this.owner.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
