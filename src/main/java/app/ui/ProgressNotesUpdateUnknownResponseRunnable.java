/*
 * Shows a short "Unknown response" toast with the notes list activity as its context; the held
 * update task is used only to reach that activity.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.ProgressNotesListActivity;

public class ProgressNotesUpdateUnknownResponseRunnable
        implements Runnable {
    public final ProgressNotesListActivity.UpdateNoteTask owner;

    public ProgressNotesUpdateUnknownResponseRunnable(ProgressNotesListActivity.UpdateNoteTask updateNoteTask) {
        this.owner = updateNoteTask;
    }

    @Override
    public void run() {
        Toast.makeText(this.owner.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
