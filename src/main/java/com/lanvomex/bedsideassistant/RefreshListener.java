/*
 * Handles swipe-to-refresh for both the nurse-note and progress-note lists: each constructor sets
 * one activity and leaves the other null, and onRefresh chooses the list by which one is set. In
 * both cases a running load task is cancelled and replaced by a new one queued on the serial
 * executor, because an AsyncTask instance runs only once.
 */
package com.lanvomex.bedsideassistant;

import android.os.AsyncTask;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AppUtils;

public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
    public final NursesNotesListActivity activity;
    public final ProgressNotesListActivity progressNotesListActivity;
    public RefreshListener(NursesNotesListActivity nursesnoteslistactivity)
    {
        activity = nursesnoteslistactivity;
        progressNotesListActivity = null;
    }

    public RefreshListener(ProgressNotesListActivity progressNotesListActivity) {
        this.activity = null;
        this.progressNotesListActivity = progressNotesListActivity;
    }

	@Override
	public void onRefresh() {
		if (progressNotesListActivity != null) {
			refreshProgressNotes();
			return;
		}
		AppUtils.saveLastInteractionTime(activity);
		if(activity.loadTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            activity.loadTask.cancel(true);
        }
        // The activity.new form is needed because LoadNotesTask is an inner class bound to that
        // activity.
        activity.loadTask = activity.new LoadNotesTask();
        activity.loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
		
	}

    public void refreshProgressNotes() {
        AppUtils.saveLastInteractionTime(progressNotesListActivity);
        if (progressNotesListActivity.savedNotesTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressNotesListActivity.savedNotesTask.cancel(true);
        }
        progressNotesListActivity.savedNotesTask = progressNotesListActivity.new SavedNotesTask();
        progressNotesListActivity.savedNotesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
