package com.lanvomex.bedsideassistant;

import android.os.AsyncTask;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AppUtils;

/**
 * Swipe-to-refresh reloads the notes the same way onResume does.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final ProgressNotesListActivity progressNotesListActivity;

    public RefreshListener(ProgressNotesListActivity progressNotesListActivity) {
        this.progressNotesListActivity = progressNotesListActivity;
    }

    @Override
    public void onRefresh() {
        AppUtils.saveLastInteractionTime(progressNotesListActivity);
        if (progressNotesListActivity.savedNotesTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressNotesListActivity.savedNotesTask.cancel(true);
        }
        // SavedNotesTask is an inner class, so it is created through the activity instance. A
        // finished task cannot run again.
        progressNotesListActivity.savedNotesTask = progressNotesListActivity.new SavedNotesTask();
        progressNotesListActivity.savedNotesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
