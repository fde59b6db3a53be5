/*
 * Reloads the drug chart when the to-be-done list is swiped: it saves the interaction time and
 * calls the host activity's loadDrugChart, logging any exception. It reads the fragment's context
 * and activity, which are set in onAttach.
 */
package app.ui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AppUtils;
import app.util.FileLogger;

public class DrugChartToBeDoneRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final DrugChartToBeDoneFragment fragment;

    public DrugChartToBeDoneRefreshListener(DrugChartToBeDoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        try {
            AppUtils.saveLastInteractionTime(fragment.context);
            fragment.activity.loadDrugChart();
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("swipeNotDone", e);
        }
    }
}
