/*
 * Handles a tap on a lab report row. If the row's result reads as a number, alone or followed by
 * its unit, it stores the test name and unit on the activity and starts a fresh history fetch.
 * Otherwise it shows a snackbar over the chart.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import app.util.FileLogger;

import com.google.android.material.snackbar.Snackbar;
import com.lanvomex.bedsideassistant.LabReportActivity;

public class LabReportRowClickListener
        implements View.OnClickListener {
    public final LabReportActivity.ReportRow row;
    public final LabReportActivity.ReportAdapter owner;

    public LabReportRowClickListener(LabReportActivity.ReportAdapter reportAdapter, LabReportActivity.ReportRow reportRow) {
        this.owner = reportAdapter;
        this.row = reportRow;
    }

    @Override
    public void onClick(View view) {
        FileLogger.log("click");
        LabReportActivity labReportActivity = this.owner.activity;
        LabReportActivity.ReportRow reportRow = this.row;
        // A result such as "12 mg/dl" is charted by its number before the unit
        if (labReportActivity.isNumeric(reportRow.result) || (reportRow.result.indexOf(reportRow.unitName) >= 0 && labReportActivity.isNumeric(reportRow.result.substring(0, reportRow.result.indexOf(reportRow.unitName)).trim()))) {
            labReportActivity.testName = reportRow.testName;
            labReportActivity.unit = reportRow.unitName;
            // A fetch that is still running is cancelled, and a new task is built because an
            // AsyncTask executes only once.
            if (labReportActivity.historyTask.getStatus() == AsyncTask.Status.RUNNING) {
                labReportActivity.historyTask.cancel(true);
            }
            labReportActivity.historyTask = labReportActivity.new FetchTestHistoryTask();
            labReportActivity.historyTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
            return;
        }
        // Reached only when the result is not numeric; -1 is Snackbar.LENGTH_SHORT.
        Snackbar.make(labReportActivity.lineChart, "Result should be a number to display chart", -1).show();
    }
}
