/*
 * Each click builds a new popup anchored to the row's noteOptions view. Picking the update entry
 * writes the note's id and text into the activity's cnid and originalNote fields, enables the
 * input, and swaps the list view for the edit card.
 */
package app.ui;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.lanvomex.bedsideassistant.ProgressNotesListActivity;
import com.lanvomex.bedsideassistant.R;

import app.util.FileLogger;

/**
 * Options for a note row. Update loads that note into the edit card and loads the suggestions (PredictNotesTask).
 */
public class ProgressNotesOptionsClickListener implements View.OnClickListener {
    public final ProgressNotesListActivity.NoteAdapter adapter;
    public final ProgressNotesListActivity.NoteAdapter.NoteViewHolder holder;
    /**
     * Row index captured at bind time, used to look up the note when the menu item is picked.
     */
    public final int position;

    public ProgressNotesOptionsClickListener(ProgressNotesListActivity.NoteAdapter adapter, ProgressNotesListActivity.NoteAdapter.NoteViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The try covers building and showing the popup; the item handler runs later, when an
        // entry is tapped, outside it.
        try {
            PopupMenu popup = new PopupMenu(adapter.progressNotesListActivity, holder.noteOptions);
            popup.inflate(R.menu.nurses_notes_options_menu);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Only the update entry is handled; returning false leaves other entries
                    // unconsumed.
                    if (menuItem.getItemId() != R.id.menuUpdate) {
                        return false;
                    }
                    ProgressNotesListActivity.NoteItem noteItem = adapter.items.get(position);
                    adapter.progressNotesListActivity.noteInput.setText(noteItem.text);
                    // Puts the cursor after the last character so typing continues the existing
                    // note.
                    adapter.progressNotesListActivity.noteInput.setSelection(noteItem.text.length());

                    adapter.progressNotesListActivity.cnid = noteItem.noteId;
                    // The unedited text is kept apart from the input field, whose content the user
                    // will change.
                    adapter.progressNotesListActivity.originalNote = noteItem.text;
                    adapter.progressNotesListActivity.noteInput.setEnabled(true);
                    adapter.progressNotesListActivity.noteCard.setVisibility(View.VISIBLE);
                    // Hides the list and its progress bar while the edit card is shown.
                    adapter.progressNotesListActivity.swipeRefresh.setVisibility(View.GONE);
                    adapter.progressNotesListActivity.noteProgress.setVisibility(View.GONE);

                    // Looks up the toolbar item with id 101 in the activity's menu and changes its
                    // icon to a check mark.
                    adapter.progressNotesListActivity.menu.findItem(101).setIcon(R.drawable.ic_check);
                    // A new PredictNotesTask is created because a task instance can be executed
                    // only once.
                    adapter.progressNotesListActivity.new PredictNotesTask().execute();
                    return true;
                }
            });

            popup.show();
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("holder.textviewoptions click", e);
        }
    }
}
