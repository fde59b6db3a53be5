package app.ui;

import com.github.mikephil.charting.components.YAxis;
import com.lanvomex.bedsideassistant.LabReportActivity;

/**
 * Applies the axis minimum captured at construction to the left axis of the activity's line
 * chart, on the UI thread.
 */
public class LabReportAxisRunnable
        implements Runnable {
    public final float axisMinValue;
    public final LabReportActivity.FetchTestHistoryTask owner;

    public LabReportAxisRunnable(LabReportActivity.FetchTestHistoryTask fetchTestHistoryTask, float axisMinValue) {
        this.owner = fetchTestHistoryTask;
        this.axisMinValue = axisMinValue;
    }

    @Override
    public void run() {
        YAxis axisLeft = this.owner.activity.lineChart.getAxisLeft();
        float f = this.axisMinValue;
        axisLeft.setAxisMinValue(f);
    }
}
