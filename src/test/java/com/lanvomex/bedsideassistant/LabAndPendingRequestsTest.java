/*
 * Robolectric tests of the lab-report screen with its per-test history chart, and of the pending
 * lab/radiology requests screen, for seeded patients 1001 to 1003. open builds SecondActivity with
 * the extras MainActivity sends and starts a screen from its menu. labReports and pending then
 * wait for that screen's fetch task to finish. Each list test runs the same chain: a patient with
 * no data, a rejected api_key, a stopped server, a restarted server, and a second pull during a
 * fetch. tapRow resets the toast log and waits for the history task, so toast counts cover only
 * that tap.
 */
package com.lanvomex.bedsideassistant;

import static com.lanvomex.bedsideassistant.TestSupport.day;
import static com.lanvomex.bedsideassistant.TestSupport.row;
import static com.lanvomex.bedsideassistant.TestSupport.swipe;
import static com.lanvomex.bedsideassistant.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Lab reports with a test's history chart, and pending lab/radiology requests, each opened from the patient's menu. */
@RunWith(RobolectricTestRunner.class)
public class LabAndPendingRequestsTest extends NurseSignedInTest {
    /** SecondActivity with the extras MainActivity sends; its menu button starts the screen built here. */
    private static <T extends Activity> T open(Class<T> screen, int button, int patient, int admission, int admittedDaysAgo) {
        // The patient name is built as "Patient <id>". The admission date is admittedDaysAgo days
        // before today, in MM/dd/yyyy form.
        return TestSupport.openFromPatientMenu(screen, button, patient, admission, "Patient " + patient,
                day(-admittedDaysAgo, "MM/dd/yyyy")).get();
    }

    private static LabReportActivity labReports(int patient, int admission, int admittedDaysAgo) {
        LabReportActivity a = open(LabReportActivity.class, R.id.buttonLabReports, patient, admission, admittedDaysAgo);
        TestSupport.idleUntil(() -> a.reportsTask.getStatus() == AsyncTask.Status.FINISHED);
        return a;
    }

    private static PendingLabRadiologyRequestsActivity pending(int patient, int admission) {
        PendingLabRadiologyRequestsActivity a = open(PendingLabRadiologyRequestsActivity.class, R.id.buttonPendingRequests, patient, admission, 5);
        TestSupport.idleUntil(() -> a.fetchTask.getStatus() == AsyncTask.Status.FINISHED);
        return a;
    }

    /**
     * Checks every child of the content view for a snackbar text equal to the message. More than
     * one snackbar can be attached at a time, so a single lookup could miss the one wanted.
     */
    private static boolean snackbarShows(Activity a, String message) {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View t = content.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
            if (t != null && ((TextView) t).getText().toString().equals(message)) return true;
        }
        return false;
    }

    private static LabReportActivity tapRow(LabReportActivity a, int position) {
        // The toast log is cleared first, so a later shownToastCount counts only toasts from this
        // tap.
        ShadowToast.reset();
        row(a.recyclerView, position).findViewById(R.id.constraintLayoutDetails).performClick();
        TestSupport.idleUntil(() -> a.historyTask.getStatus() == AsyncTask.Status.FINISHED);
        return a;
    }

    private static List<Float> chartValues(LabReportActivity a) {
        List<Float> values = new ArrayList<>();
        // Y values of the chart's first data set, in chart order (oldest first in the tests
        // below).
        for (Entry e : ((LineDataSet) a.lineChart.getData().getDataSets().get(0)).getYVals()) values.add(e.getVal());
        return values;
    }

    @Test
    public void labReportsListEachCategoryUnderItsReportNewestFirst() {
        LabReportActivity a = labReports(1001, 5001, 5);
        assertEquals("MRN: 1001", text(a.getWindow().getDecorView(), R.id.textViewMRN));
        // The 13 rows mix report headings and test rows. Report 7030, dated yesterday, comes
        // first, and report 7010 starts at row 10.
        assertEquals(13, a.adapter.getItemCount());
        View heading = row(a.recyclerView, 0);
        assertEquals("Report: 7030", text(heading, R.id.textViewReportID));
        assertEquals(day(-1, "dd-MMM-yyyy") + " 09:00 AM", text(heading, R.id.textViewDateTime));
        assertEquals("Biochemistry", text(heading, R.id.textViewHeading));
        assertEquals("104", text(row(a.recyclerView, 1), R.id.textViewResult));
        // A text result is shown as it comes, quotes included.
        assertEquals("\"Trace\"", text(row(a.recyclerView, 3), R.id.textViewResult));
        assertEquals("Creatinine", text(row(a.recyclerView, 6), R.id.textViewTestName));
        // A test with no normal range shows "---".
        assertEquals("---", text(row(a.recyclerView, 9), R.id.textViewNormalValue));
        assertEquals("Report: 7010", text(row(a.recyclerView, 10), R.id.textViewReportID));
        assertEquals(View.VISIBLE, a.recyclerView.getVisibility());
        assertEquals(View.GONE, a.emptyText.getVisibility());
    }

    @Test
    public void labReportsSwipeReloadsAndNoReportsOrAFailureShowTheCodesMessage() throws Exception {
        // Patient 1003 has no reports: the empty text shows and no toast is raised.
        assertEquals(View.VISIBLE, labReports(1003, 5003, 2).emptyText.getVisibility());
        assertNull(ShadowToast.getLatestToast());

        LabReportActivity a = labReports(1001, 5001, 5);
        // A key the server rejects makes the reload show "Response unavailable", empty the list
        // and show the empty text.
        TestSupport.prefs().edit().putString("api_key", "not-a-key").commit();
        swipe(a.swipeRefresh);
        TestSupport.idleUntil(() -> snackbarShows(a, "Response unavailable") && a.reportsTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(0, a.adapter.getItemCount());
        assertEquals(View.VISIBLE, a.emptyText.getVisibility());

        server.stop();
        swipe(a.swipeRefresh);
        TestSupport.idleUntil(() -> a.reportsTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("Unknown response", ShadowToast.getTextOfLatestToast());

        // The server is restarted and stored back in the field, so the swipe-during-load step
        // below has a running server to use.
        server = TestSupport.startServer();
        swipe(a.swipeRefresh);
        TestSupport.idleUntil(() -> a.reportsTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(13, a.adapter.getItemCount());
        assertEquals(View.GONE, a.emptyText.getVisibility());

        // a pull while the last fetch still runs replaces it, and the list holds one fetch's rows
        TestSupport.swipeAgainWhileLoading(server, a.swipeRefresh);
        TestSupport.idleUntil(() -> a.reportsTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(13, a.adapter.getItemCount());
    }

    @Test
    public void tappingANumericResultChartsThatTestsHistoryAndBackReturnsToTheList() {
        // Row 1 is Glucose. Its four results are charted oldest first, labelled from 121 days ago
        // up to yesterday.
        LabReportActivity a = tapRow(labReports(1001, 5001, 5), 1);
        assertEquals(View.VISIBLE, a.chartCard.getVisibility());
        assertEquals(View.GONE, a.swipeRefresh.getVisibility());
        assertEquals("Glucose", a.testNameText.getText().toString());
        assertEquals(List.of(140f, 126f, 118f, 104f), chartValues(a));
        assertEquals(List.of(day(-121, "dd-MMM-yyyy"), day(-4, "dd-MMM-yyyy"), day(-2, "dd-MMM-yyyy"), day(-1, "dd-MMM-yyyy")),
                a.historyTask.labels);
        // With all values positive, the left axis is pinned at 0.
        assertTrue(a.lineChart.getAxisLeft().isAxisMinCustom());
        assertEquals(0f, a.lineChart.getAxisLeft().getAxisMinimum(), 0f);

        // Back closes the chart and shows the list again instead of finishing the activity.
        a.onBackPressed();
        assertEquals(View.GONE, a.chartCard.getVisibility());
        assertEquals(View.VISIBLE, a.swipeRefresh.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void chartReadsTheNumberBeforeTheUnitRefusesTextAndKeepsNegativeValuesAboveTheAxis() throws Exception {
        LabReportActivity a = labReports(1001, 5001, 5);
        row(a.recyclerView, 9).findViewById(R.id.constraintLayoutDetails).performClick();   // Blood Group: B Positive
        TestSupport.idleUntil(() -> snackbarShows(a, "Result should be a number to display chart"));
        assertEquals(View.GONE, a.chartCard.getVisibility());

        // Under a comma-separator locale, "1.0 mg/dl" is still read as 1.0, and the history reads
        // 1.1 then 1.0.
        Locale.setDefault(Locale.GERMANY);                                                 // a comma decimal separator
        tapRow(a, 6);                                                                      // Creatinine: 1.0 mg/dl
        Locale.setDefault(Locale.US);
        assertEquals(List.of(1.1f, 1.0f), chartValues(a));

        LabReportActivity b = labReports(1002, 5002, 3);
        assertEquals("Base Excess", text(row(b.recyclerView, 3), R.id.textViewTestName));
        tapRow(b, 3);
        // Base Excess is negative. The axis minimum of −4.2 lies below the lowest value −3.2, so
        // every point sits above the axis.
        assertEquals(List.of(-1.5f, -3.2f), chartValues(b));
        assertEquals(-4.2f, b.lineChart.getAxisLeft().getAxisMinimum(), 0.001f);

        b.onBackPressed();
        // With the server stopped, the tap leaves the list showing and raises two toasts: "Unknown
        // response", then "No data available".
        server.stop();
        tapRow(b, 3);
        assertEquals(View.GONE, b.chartCard.getVisibility());
        assertEquals(View.VISIBLE, b.swipeRefresh.getVisibility());
        assertEquals("No data available", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());   // "Unknown response" first
    }

    @Test
    public void pendingRequestsListTheLabAndRadiologyRequestsStillPending() {
        PendingLabRadiologyRequestsActivity a = pending(1001, 5001);
        assertEquals("Patient 1001", a.nameView.getText().toString());
        assertEquals(2, a.adapter.getItemCount());
        View first = row(a.recyclerView, 0);
        assertEquals("Chest X-Ray PA View", text(first, R.id.textViewName));
        assertEquals("Radiology", text(first, R.id.textViewType));
        assertEquals("Dr. John Smith", text(first, R.id.textViewUser));
        // Pending times use no leading zero on the hour ("9:00 AM"), unlike the lab report times.
        assertEquals(day(0, "dd-MMM-yyyy") + " 9:00 AM", text(first, R.id.textViewTime));
        assertEquals("Lipid Profile", text(row(a.recyclerView, 1), R.id.textViewName));
        assertEquals("Lab", text(row(a.recyclerView, 1), R.id.textViewType));
        assertEquals(View.GONE, a.noDataView.getVisibility());
    }

    @Test
    public void pendingRequestsSwipeReloadsAndNoneOrAFailureShowTheCodesMessage() throws Exception {
        // Patient 1003 has no pending requests, so the no-data view shows.
        assertEquals(View.VISIBLE, pending(1003, 5003).noDataView.getVisibility());

        PendingLabRadiologyRequestsActivity a = pending(1002, 5002);
        assertEquals(1, a.adapter.getItemCount());
        // A rejected key empties the list and shows the no-data view, as on the lab screen.
        TestSupport.prefs().edit().putString("api_key", "not-a-key").commit();
        swipe(a.swipeRefreshLayout);
        TestSupport.idleUntil(() -> snackbarShows(a, "Response unavailable") && a.fetchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(0, a.adapter.getItemCount());
        assertEquals(View.VISIBLE, a.noDataView.getVisibility());

        server.stop();
        swipe(a.swipeRefreshLayout);
        TestSupport.idleUntil(() -> "Unknown response".equals(ShadowToast.getTextOfLatestToast())
                && a.fetchTask.getStatus() == AsyncTask.Status.FINISHED);

        server = TestSupport.startServer();
        swipe(a.swipeRefreshLayout);
        TestSupport.idleUntil(() -> a.fetchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("CBC", text(row(a.recyclerView, 0), R.id.textViewName));
        assertEquals(View.GONE, a.noDataView.getVisibility());
        // After a successful reload the refresh indicator is off.
        assertFalse(a.swipeRefreshLayout.isRefreshing());

        // a pull while the last fetch still runs replaces it, and the list holds one fetch's rows
        TestSupport.swipeAgainWhileLoading(server, a.swipeRefreshLayout);
        TestSupport.idleUntil(() -> a.fetchTask.getStatus() == AsyncTask.Status.FINISHED);
        // Patient 1002 has one pending request, so a single row means only one fetch's results
        // were kept.
        assertEquals(1, a.adapter.getItemCount());
    }
}
