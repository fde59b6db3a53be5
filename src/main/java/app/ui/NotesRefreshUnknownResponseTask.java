package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.NursesNotesListActivity;

public class NotesRefreshUnknownResponseTask implements Runnable {

    public final NursesNotesListActivity.UpdateNoteTask owner;

    public NotesRefreshUnknownResponseTask(NursesNotesListActivity.UpdateNoteTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Toast needs a Looper thread, so this must be posted to the UI thread.
        Toast.makeText(owner.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
