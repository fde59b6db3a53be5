/*
 * Shows a short "Unknown response" toast, using the activity held by the SaveNoteTask as context;
 * it must be posted to the UI thread.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.ProgressNotesEntryActivity;

public class ProgressNotesSaveUnknownResponseRunnable implements Runnable {
    public final ProgressNotesEntryActivity.SaveNoteTask owner;

    public ProgressNotesSaveUnknownResponseRunnable(ProgressNotesEntryActivity.SaveNoteTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.progressNotesEntryActivity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
