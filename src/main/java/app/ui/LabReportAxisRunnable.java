package app.ui;

import com.lanvomex.bedsideassistant.LabReportActivity;

/**
 * Applies the yMax captured at construction to the left axis of the activity's line chart, on the
 * UI thread.
 */
public class LabReportAxisRunnable
        implements Runnable {
    public final float yMax;
    public final LabReportActivity.FetchTestHistoryTask owner;

    public LabReportAxisRunnable(LabReportActivity.FetchTestHistoryTask fetchTestHistoryTask, float yMax) {
        this.owner = fetchTestHistoryTask;
        this.yMax = yMax;
    }

    @Override
    public void run() {
        c.d.a.a.d.a_2 axisLeft = this.owner.activity.lineChart.getAxisLeft();
        float f = this.yMax;
        axisLeft.q = true;
        axisLeft.t = f;
    }
}
