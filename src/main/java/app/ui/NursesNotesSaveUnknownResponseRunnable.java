/*
 * Shows a short "Unknown response" toast on the owning SaveNoteTask's activity; Toast.makeText
 * needs a Looper thread, so run() must execute on one such as the main thread.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.NursesNotesEntryActivity;

public class NursesNotesSaveUnknownResponseRunnable implements Runnable {

    public final NursesNotesEntryActivity.SaveNoteTask owner;

    public NursesNotesSaveUnknownResponseRunnable(NursesNotesEntryActivity.SaveNoteTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
