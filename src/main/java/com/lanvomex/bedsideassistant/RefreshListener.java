package com.lanvomex.bedsideassistant;

import android.os.AsyncTask;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AppUtils;

public class RefreshListener implements SwipeRefreshLayout.h_2
{
    public final NursesNotesListActivity activity;
    public RefreshListener(NursesNotesListActivity nursesnoteslistactivity)
    {
        activity = nursesnoteslistactivity;
    }

	@Override
	public void a() {
		AppUtils.saveLastInteractionTime(activity);
		if(activity.loadTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            activity.loadTask.cancel(true);
        }
        // Same cancel-then-recreate as onResume, since a finished or cancelled task cannot be
        // executed again.
        activity.loadTask = activity.new LoadNotesTask();
        activity.loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
		
	}
}
