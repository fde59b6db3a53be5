/*
 * Starts a new logout request when the splash screen's different-user button is clicked. It
 * cancels a logout task that is still running, then runs a new one on the serial executor and logs
 * any failure.
 */
package com.lanvomex.bedsideassistant;

import android.os.AsyncTask;
import android.view.View;

import app.util.FileLogger;

public class DifferentUserListener implements View.OnClickListener {
    private final SplashScreenActivity activity;
    public DifferentUserListener(SplashScreenActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            if (activity.logOutTask.getStatus() == AsyncTask.Status.RUNNING)
                activity.logOutTask.cancel(true);
            // An AsyncTask instance can execute only once, so each click needs a new LogOutTask.
            activity.logOutTask = activity.new LogOutTask();
            activity.logOutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("button different user", e);
        }
    }
}
