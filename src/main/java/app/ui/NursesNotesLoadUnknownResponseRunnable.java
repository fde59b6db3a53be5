/*
 * Shows a short "Unknown response" toast on the owning LoadNotesTask's activity; Toast.makeText
 * needs a Looper thread, so run() must execute on one such as the main thread.
 */
package app.ui;

import android.widget.Toast;

import com.lanvomex.bedsideassistant.NursesNotesListActivity;

public class NursesNotesLoadUnknownResponseRunnable implements Runnable {

    public final NursesNotesListActivity.LoadNotesTask owner;

    public NursesNotesLoadUnknownResponseRunnable(NursesNotesListActivity.LoadNotesTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, "Unknown response", Toast.LENGTH_SHORT).show();
    }
}
