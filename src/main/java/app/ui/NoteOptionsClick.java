/*
 * Shows a popup menu for one note row and, when the update item is picked, loads that note into
 * the activity's editor. The callback copies the note's text and id into shared activity fields,
 * swaps the list for the note card and starts a PredictNotesTask.
 */
package app.ui;

import android.view.MenuItem;
import android.view.View;

import app.util.FileLogger;

import androidx.appcompat.widget.PopupMenu;

import com.lanvomex.bedsideassistant.NursesNotesListActivity;
import com.lanvomex.bedsideassistant.R;

public class NoteOptionsClick implements View.OnClickListener {

    public final NursesNotesListActivity.NotesAdapter adapter;
    public final int position;
    public final NursesNotesListActivity.NotesAdapter.MyViewHolder viewHolder;

    @Override
    public void onClick(View view) {
        try {
            // popup menu anchored to the row's options view
            PopupMenu popup = new PopupMenu(adapter.activity, viewHolder.optionsView);
            popup.inflate(R.menu.nurses_notes_options_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    if (item.getItemId() == R.id.menuUpdate) {
                        // position was fixed when this listener was built but is read only now, so
                        // it must still index adapter.notes when the item is chosen.
                        NursesNotesListActivity.Note note = adapter.notes.get(position);
                        adapter.activity.noteEdit.setText(note.text);
                        // Puts the cursor after the last character of the loaded text.
                        adapter.activity.noteEdit.setSelection(note.text.length());
                        adapter.activity.noteId = note.id;
                        // Records which note is under edit and its text before any change.
                        adapter.activity.originalNote = note.text;
                        adapter.activity.noteEdit.setEnabled(true);
                        adapter.activity.noteCard.setVisibility(View.VISIBLE);
                        adapter.activity.swipeRefreshLayout.setVisibility(View.GONE);
                        adapter.activity.noteProgress.setVisibility(View.GONE);
                        // Swaps the icon of the menu item with id 101 to a check mark.
                        adapter.activity.menu.findItem(101).setIcon(R.drawable.ic_check);
                        adapter.activity.new PredictNotesTask().execute();
                        return true;
                    }
                    // Returning false leaves any other menu item unhandled.
                    return false;
                }
            });
            popup.show();
        } catch (Exception e) {
            FileLogger.
                    logExceptionWithMessage("holder.textviewoptions click", e);
        }
    }

    public NoteOptionsClick(
            NursesNotesListActivity.NotesAdapter adapter,
            NursesNotesListActivity.NotesAdapter.MyViewHolder viewHolder, int position) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
        this.position = position;
    }
}
