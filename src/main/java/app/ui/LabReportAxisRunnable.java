package app.ui;

import com.github.mikephil.charting.components.YAxis;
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
        YAxis axisLeft = this.owner.activity.lineChart.getAxisLeft();
        float f = this.yMax;
        axisLeft.setAxisMinValue(f);
    }
}
