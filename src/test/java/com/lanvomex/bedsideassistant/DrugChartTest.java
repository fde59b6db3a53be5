/*
 * Drives DrugChartTabbedActivity end to end under Robolectric against the server inherited from
 * NurseSignedInTest. It opens the chart from a patient's menu, waits for its AsyncTasks by idling,
 * reads each tab's rows, changes dose status directly through the API, and checks what the tabs,
 * toasts and texts then show. Every list is read only after waitForLoad or waitForUpdate, because
 * the lists are filled only once a task has finished.
 */
package com.lanvomex.bedsideassistant;

import static com.lanvomex.bedsideassistant.TestSupport.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import app.util.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class DrugChartTest extends NurseSignedInTest {
    /** A patient's screen as MainActivity starts it; its menu's drug-chart button opens the chart. */
    private static DrugChartTabbedActivity openChart(int patientId, String name) {
        DrugChartTabbedActivity chart = TestSupport.openFromPatientMenu(DrugChartTabbedActivity.class, R.id.buttonDrugChart,
                patientId, patientId + 4000, name, "01/02/2024").get();
        waitForLoad(chart);
        return chart;
    }

    private static void waitForLoad(DrugChartTabbedActivity chart) {
        // The given tab's swipeRefreshLayout is non-null only once that fragment's view exists, so
        // the wait also covers the second tab being created, not just the load finishing.
        TestSupport.idleUntil(() -> chart.doneFragment.swipeRefreshLayout != null
                && chart.loadTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static void waitForUpdate(DrugChartTabbedActivity chart) {
        // Waits on the to-be-given tab's status task, which is the tab markDone acts on.
        TestSupport.idleUntil(() -> chart.toBeDoneFragment.statusUpdateTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The medicines a tab's list shows, row by row. */
    private static String rows(RecyclerView list) {
        // Measuring and laying out at 1080×4000 makes the RecyclerView bind a holder for every
        // row. Without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            s.append(((TextView) row.findViewById(R.id.textViewMedicine)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.textViewTime)).getText()).append(';');
        }
        return s.toString();
    }

    /** Opens a to-be-given row's options menu and picks "Done". */
    private static void markDone(DrugChartTabbedActivity chart, int position) {
        RecyclerView list = chart.toBeDoneFragment.recyclerView;
        // Called for its layout side effect, so the holder at position exists before it is
        // clicked.
        rows(list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textViewOptions).performClick();
        // Idling the main looper lets the popup menu open before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Checks that the first entry is Done before clicking, so a changed menu fails here
        // instead of triggering another action.
        assertEquals("Done", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        menu.performItemClick(null, 0, 0);
    }

    private static boolean shows(DrugChartTabbedActivity chart, String text) {
        // Runs a second of queued UI work first, so a Snackbar or other posted text is in the view
        // tree before the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> found = new ArrayList<>();
        chart.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private String post(String endpoint, JSONObject params) throws Exception {
        // put returns the same object, so the key is added to the caller's params before posting.
        // This changes server state without going through the screen.
        return new ApiClient().post(RuntimeEnvironment.getApplication(), endpoint,
                params.put("key", TestSupport.prefs().getString("api_key", "")));
    }

    @Test
    public void chartFillsBothTabsSwitchesTabsAndSwipeReloads() throws Exception {
        DrugChartTabbedActivity chart = openChart(1001, "John Carter");
        assertEquals("John Carter", ((TextView) chart.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("MRN: 1001", ((TextView) chart.findViewById(R.id.textViewMRN)).getText().toString());
        assertEquals("Atorvastatin 09:00 PM;Heparin 06:00 PM;", rows(chart.toBeDoneFragment.recyclerView));
        assertEquals("Aspirin 08:00 AM;", rows(chart.doneFragment.recyclerView));

        TabLayout tabs = chart.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        chart.viewPager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());
        tabs.getTabAt(0).select();
        assertEquals(0, chart.viewPager.getCurrentItem());

        // doses given elsewhere show up after a swipe on either tab
        post("DrugChart/UpdateDrugChartStatus", new JSONObject().put("_DCID", 302));
        swipe(chart.toBeDoneFragment.swipeRefreshLayout);
        waitForLoad(chart);
        assertEquals("Heparin 06:00 PM;", rows(chart.toBeDoneFragment.recyclerView));
        post("DrugChart/UpdateDrugChartStatus", new JSONObject().put("_DCID", 303));
        swipe(chart.doneFragment.swipeRefreshLayout);
        waitForLoad(chart);
        // The swipe was on the given tab, yet the to-be-given tab is checked, because one load
        // fills both tabs.
        assertEquals(View.VISIBLE, chart.toBeDoneFragment.noDataView.getVisibility());
        assertEquals("Aspirin 08:00 AM;Atorvastatin 09:00 PM;Heparin 06:00 PM;", rows(chart.doneFragment.recyclerView));

        // a swipe while the last load still runs replaces it, and the list holds one load's doses
        TestSupport.swipeAgainWhileLoading(server, chart.toBeDoneFragment.swipeRefreshLayout);
        waitForLoad(chart);
        assertEquals("Aspirin 08:00 AM;Atorvastatin 09:00 PM;Heparin 06:00 PM;", rows(chart.doneFragment.recyclerView));
    }

    @Test
    public void markingADoseDoneMovesItToTheGivenTab() {
        DrugChartTabbedActivity chart = openChart(1001, "John Carter");
        // Position 1 is the second to-be-given row, Heparin 06:00 PM.
        markDone(chart, 1);
        waitForUpdate(chart);
        waitForLoad(chart);
        assertTrue(shows(chart, "Status Updated Successfully."));
        assertEquals("Atorvastatin 09:00 PM;", rows(chart.toBeDoneFragment.recyclerView));
        assertEquals("Aspirin 08:00 AM;Heparin 06:00 PM;", rows(chart.doneFragment.recyclerView));
    }

    @Test
    public void aPatientWithoutDosesShowsNoDataAndAFailedLoadSaysSo() throws Exception {
        DrugChartTabbedActivity chart = openChart(1003, "Ravi Kumar");
        assertEquals(View.VISIBLE, chart.toBeDoneFragment.noDataView.getVisibility());
        assertEquals(View.VISIBLE, chart.doneFragment.noDataView.getVisibility());
        assertEquals("", rows(chart.toBeDoneFragment.recyclerView) + rows(chart.doneFragment.recyclerView));

        // With the server stopped the reload fails; the test expects an "Unknown response" toast
        // and the refresh spinner stopped.
        server.stop();
        swipe(chart.toBeDoneFragment.swipeRefreshLayout);
        waitForLoad(chart);
        assertEquals("Unknown response", ShadowToast.getTextOfLatestToast());
        assertFalse(chart.toBeDoneFragment.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void aRefusedOrFailedUpdateSaysSoAndNotSuccess() throws Exception {
        DrugChartTabbedActivity chart = openChart(1001, "John Carter");
        // given elsewhere meanwhile: the server refuses to mark it again
        post("DrugChart/UpdateDrugChartStatus", new JSONObject().put("_DCID", 302));
        markDone(chart, 0);
        waitForUpdate(chart);
        assertEquals("Failed to update status", ShadowToast.getTextOfLatestToast());
        // The progress bar must be hidden again after a refused update.
        assertEquals(View.GONE, chart.toBeDoneFragment.progressBar.getVisibility());

        server.stop();
        // Resetting toasts keeps the first failure's toast from satisfying the next assertion.
        ShadowToast.reset();
        markDone(chart, 1);
        waitForUpdate(chart);
        assertEquals("Failed to update status", ShadowToast.getTextOfLatestToast());
        // This is the same text ApiClientTest shows parseResponse producing for an "Exception:"
        // body.
        assertTrue(shows(chart, "Exception: Error occurred"));
        assertFalse(shows(chart, "Status Updated Successfully."));
    }
}
