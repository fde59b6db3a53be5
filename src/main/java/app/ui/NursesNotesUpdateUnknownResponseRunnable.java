/*
 * Shows a short "Unknown response" toast on the owning UpdateNoteTask's activity; Toast.makeText
 * needs a Looper thread, so run() must execute on one such as the main thread.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.NursesNotesListActivity;

public class NursesNotesUpdateUnknownResponseRunnable implements Runnable {

    public final NursesNotesListActivity.UpdateNoteTask owner;

    public NursesNotesUpdateUnknownResponseRunnable(NursesNotesListActivity.UpdateNoteTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
