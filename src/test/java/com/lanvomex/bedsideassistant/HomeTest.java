/*
 * Robolectric tests of the ward list (MainActivity) and the patient screen it opens
 * (SecondActivity), run against the test server held in the inherited server field. Each test
 * signs a user in through TestSupport and builds the home screen with home(), which returns only
 * after the first pull-to-refresh load has ended. Clicks, refreshes, lifecycle steps and menu
 * items then drive the screen, and rowText reads the result. openJohnCarter and patientScreen
 * chain together: the Intent captured from tapping the first row builds SecondActivity, so it sees
 * exactly the extras MainActivity sent. Some tests post straight to the server with ApiClient to
 * change its data between two loads.
 */
package com.lanvomex.bedsideassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import app.util.ApiClient;
import app.util.DirectoryDatabase;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTest {
    /**
     * Text of the view with the given id inside the row at the given adapter position, read
     * through TestSupport.row and TestSupport.text.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return TestSupport.text(TestSupport.row(list, position), id);
    }

    /**
     * setup() runs create, start and resume, and the first patient load begins during that. Idling
     * until the refresh indicator stops means the list is filled before any assertion. The intent
     * may be null, as most tests pass.
     */
    private static ActivityController<MainActivity> home(Intent intent) {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestSupport.idleUntil(() -> !home.get().swipeRefreshLayout.isRefreshing());
        return home;
    }

    @Test
    public void doctorPicksADoctorFromTheStoredNamesAndSeesThatDoctorsPatients() {
        // The second argument is true only in this doctor test and false for every nurse sign-in
        // here; the station is left empty.
        TestSupport.signIn("drsmith", true, "");
        // Committed before the activity is built, so the value is already stored when MainActivity
        // first reads its preferences.
        TestSupport.prefs().edit().putBoolean("list_all_ip", true).commit();
        // The names go into the doctorNames table before home() runs. The helper is closed first
        // so the activity reads the stored names through its own connection.
        DirectoryDatabase db = new DirectoryDatabase(RuntimeEnvironment.getApplication()).open();
        for (String name : new String[]{"Dr. John Smith", "-- All PATIENTS --", "Dr. Amy Jones"})
            db.insertName("doctorNames", name);
        db.helper.close();

        MainActivity main = home(null).get();
        // The spinner starts on the all-patients entry, and that entry lists five patients.
        assertEquals("-- All PATIENTS --", main.doctorSpinner.getSelectedItem());
        assertEquals(5, main.patientAdapter.getItemCount());

        main.doctorSpinner.setSelection(2);
        // A new spinner selection reloads the list in the background, so the test waits for the
        // count of two rather than asserting at once.
        TestSupport.idleUntil(() -> main.patientAdapter.getItemCount() == 2);
        assertEquals("John Carter", rowText(main.recyclerView, 0, R.id.textViewName));
        assertEquals("B-01", rowText(main.recyclerView, 1, R.id.textViewBed));
    }

    @Test
    public void nurseRowsShowTheDosesStillToBeGivenAndSwipeReloadsThem() throws Exception {
        TestSupport.signIn("nurse1", false, "WARD-A");
        ActivityController<MainActivity> home = home(null);
        MainActivity main = home.get();
        assertEquals(2, main.patientAdapter.getItemCount());
        // Statuses arrive after the rows, one load per row. Waiting until the second row's status
        // is filled lets both rows' counts be read.
        TestSupport.idleUntil(() -> !main.patients.get(1).status.isEmpty());
        assertEquals("Doses due: 2", rowText(main.recyclerView, 0, R.id.textViewStatus));
        assertEquals("Doses due: 1", rowText(main.recyclerView, 1, R.id.textViewStatus));

        // Marks drug-chart entry 302 as given on the server with the stored api_key. After the
        // next load, row 0 should show one dose fewer: 2 − 1 = 1.
        new ApiClient().post(main, "DrugChart/UpdateDrugChartStatus",
                new JSONObject().put("key", TestSupport.prefs().getString("api_key", "")).put("_DCID", 302));
        // The latch task is queued on the serial executor just after onRefresh. It keeps the
        // per-row status loads from running until countDown, so the test can look at the rows
        // between their redraw and their new counts.
        CountDownLatch hold = new CountDownLatch(1);
        main.onRefresh();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {   // the status loads queue up behind this until the rows are drawn
            try { hold.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        TestSupport.idleUntil(() -> !main.swipeRefreshLayout.isRefreshing());
        // With the status loads held back, the redrawn row 0 shows no count at all. The old "Doses
        // due: 2" is cleared rather than left on screen.
        assertEquals("", rowText(main.recyclerView, 0, R.id.textViewStatus));
        hold.countDown();
        TestSupport.idleUntil(() -> rowText(main.recyclerView, 1, R.id.textViewStatus).equals("Doses due: 1"));
        assertEquals("Doses due: 1", rowText(main.recyclerView, 0, R.id.textViewStatus));

        // a dose given on another screen: coming back to the home screen reloads the counts
        new ApiClient().post(main, "DrugChart/UpdateDrugChartStatus",
                new JSONObject().put("key", TestSupport.prefs().getString("api_key", "")).put("_DCID", 303));
        // Walking the lifecycle through restart triggers a reload. With entry 303 also given, row
        // 0 drops from 1 to 0.
        home.pause().stop().restart().start().resume();
        TestSupport.idleUntil(() -> rowText(main.recyclerView, 0, R.id.textViewStatus).equals("Doses due: 0"));
    }

    @Test
    public void noPatientsShowsTheMessageAndAServerFailureOffersRetry() {
        // nurse2 at WARD-C has no patients, so the no-data view is shown after the first load.
        TestSupport.signIn("nurse2", false, "WARD-C");
        MainActivity main = home(null).get();
        assertEquals(View.VISIBLE, main.noDataView.getVisibility());

        // With the server stopped, the next refresh fails. The snackbar field stays null until
        // that failure, which is why the wait checks for null first.
        server.stop();
        main.onRefresh();
        TestSupport.idleUntil(() -> main.snackbar != null && main.snackbar.isShown());
        View bar = main.snackbar.getView();
        assertEquals("Exception: Error occurred",
                ((TextView) bar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertEquals("Retry",
                ((TextView) bar.findViewById(com.google.android.material.R.id.snackbar_action)).getText().toString());
    }

    @Test
    public void tappingAPatientOpensTheirScreenWithTheirExtras() {
        Intent intent = openJohnCarter();
        assertEquals(SecondActivity.class.getName(), intent.getComponent().getClassName());
        // The expected admission date is five days before today, formatted MM/dd/yyyy in the US
        // locale as the extra is compared.
        Calendar admitted = Calendar.getInstance();
        admitted.add(Calendar.DAY_OF_MONTH, -5);
        Bundle x = intent.getExtras();
        assertEquals(1001, x.getInt("patient_ID"));
        assertEquals(5001, x.getInt("admission_ID"));
        assertEquals("John Carter", x.getString("patient_Name"));
        assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(admitted.getTime()), x.getString("admission_Date"));
        assertEquals("10:30", x.getString("admission_time"));
        assertEquals("A-01", x.getString("bed_ID"));
        // The age part changes with today's date, so only the gender prefix is checked.
        assertTrue(x.getString("GenderAge").startsWith("Male / "));
    }

    private Intent openJohnCarter() {
        TestSupport.signIn("nurse1", false, "WARD-A");
        MainActivity main = home(null).get();
        rowText(main.recyclerView, 0, R.id.textViewName);
        // Robolectric records the Intent instead of launching it, and getNextStartedActivity
        // returns that recorded Intent.
        main.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static SecondActivity patientScreen(Intent intent) {
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
        // Waits until at least one dose row has loaded before the screen is returned.
        TestSupport.idleUntil(() -> second.adapter.getItemCount() > 0);
        return second;
    }

    @Test
    public void patientScreenShowsDosesDueAndItsMenuStartsEachScreenWithTheExtrasItReads() {
        SecondActivity second = patientScreen(openJohnCarter());
        assertEquals("John Carter", ((TextView) second.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("MRN: 1001", ((TextView) second.findViewById(R.id.textViewMRN)).getText().toString());
        assertEquals(2, second.adapter.getItemCount());
        assertEquals("Atorvastatin", rowText(second.recyclerView, 0, R.id.textViewMedicine));

        // Tapping a dose row shows the menu layout.
        second.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(View.VISIBLE, second.menuLayout.getVisibility());
        // Each entry holds a menu button, the screen it must start, and the sorted set of extra
        // keys that screen must receive, no more and no fewer.
        Object[][] screens = {
                {R.id.buttonVitalHistory, VitalHistoryActivity.class, "[GenderAge, admission_Date, admission_ID, admission_time, patient_ID, patient_Name]"},
                {R.id.buttonLabReports, LabReportActivity.class, "[GenderAge, admission_Date, patient_ID, patient_Name]"},
                {R.id.buttonDrugChart, DrugChartTabbedActivity.class, "[GenderAge, patient_ID, patient_Name]"},
                {R.id.buttonIntakeOutput, IntakeOutputActivity.class, "[GenderAge, admission_Date, admission_ID, bed_ID, patient_ID, patient_Name]"},
                {R.id.buttonNursesNotes, NursesNotesListActivity.class, "[GenderAge, admission_ID, patient_ID, patient_Name]"},
                {R.id.buttonProgressNotes, ProgressNotesListActivity.class, "[GenderAge, admission_ID, patient_ID, patient_Name]"},
                {R.id.buttonPendingRequests, PendingLabRadiologyRequestsActivity.class, "[GenderAge, admission_ID, patient_ID, patient_Name]"}};
        for (Object[] s : screens) {
            // The menu is toggled open again before every button, so each pass starts from the
            // same state.
            second.menuToggle.performClick();
            second.findViewById((Integer) s[0]).performClick();
            Intent started = shadowOf(second).getNextStartedActivity();
            assertEquals(((Class<?>) s[1]).getName(), started.getComponent().getClassName());
            // A TreeSet sorts the keys, so the comparison does not depend on the Bundle's key
            // order.
            assertEquals(s[2], new TreeSet<>(started.getExtras().keySet()).toString());
            assertEquals(1001, started.getIntExtra("patient_ID", 0));
            assertEquals("John Carter", started.getStringExtra("patient_Name"));
        }
    }

    @Test
    public void homeOnAPatientScreenComesBackToTheWardList() {
        SecondActivity second = patientScreen(openJohnCarter());
        second.menuToggle.performClick();
        second.findViewById(R.id.buttonPendingRequests).performClick();
        Activity pending = Robolectric.buildActivity(PendingLabRadiologyRequestsActivity.class,
                shadowOf(second).getNextStartedActivity()).setup().get();
        assertEquals("MRN: 1001", ((TextView) pending.findViewById(R.id.textViewMRN)).getText().toString());

        // Item 102 selected in the pending-requests screen must start MainActivity with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        pending.onOptionsItemSelected(new RoboMenuItem(102));
        // The start is recorded on the application rather than on the activity, so the Intent is
        // read from the application's shadow.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Building MainActivity from that Intent loads the same two WARD-A patients as a fresh
        // sign-in.
        assertEquals(2, home(home).get().patientAdapter.getItemCount());
    }

    @Test
    public void menuOpensTheAppsScreensWithTheBadgeAndLogsOutOnceTheServerRecordsIt() throws Exception {
        TestSupport.signIn("nurse1", false, "WARD-A");
        // The stored count of 3 appears in the first menu item's title.
        TestSupport.prefs().edit().putInt("notification_count", 3).commit();
        // The to_activity extra makes MainActivity start NotificationsActivity during setup,
        // before anything is tapped.
        MainActivity main = home(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("to_activity", "NotificationsActivity")).get();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        RoboMenu menu = new RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        assertEquals("Notifications (3)", menu.findItem(101).getTitle().toString());
        Class<?>[] screens = {NotificationsActivity.class, PhoneDirectoryActivity.class, AboutActivity.class};
        // Items 101, 102 and 103 open the three screens in this order. Item 104 is handled
        // separately below.
        for (int i = 0; i < screens.length; i++) {
            main.onOptionsItemSelected(menu.findItem(101 + i));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // session 1 is unknown to the server: the log-out is refused and the user stays signed in
        main.onOptionsItemSelected(menu.findItem(104));
        // The log-out task must be finished as well as the snackbar shown, so the preference check
        // that follows sees the final state.
        TestSupport.idleUntil(() -> main.snackbar.isShown() && main.logOutTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("Empty Data", ((TextView) main.snackbar.getView()
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertTrue(TestSupport.prefs().getBoolean("is_logged_in", false));

        // a session the server made at sign-in; Retry logs out
        String s = new ApiClient().post(main, "login/WriteUserLoginHistoryBSA", new JSONObject()
                .put("key", TestSupport.prefs().getString("api_key", "")).put("_UserID", "nurse1")
                .put("_NursingStation", "WARD-A").put("_DeviceID", "test-device"));
        int session = new JSONObject(s).getJSONArray("SessionID").getJSONObject(0).getInt("SessionID");
        // The id is stored before Retry is tapped, so the retried log-out sends a session the
        // server knows.
        TestSupport.prefs().edit().putInt("session_id", session).commit();
        main.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Once the server records the log-out the activity finishes. Then the signed-in flag is
        // false, the username is empty and LoginActivity is started.
        TestSupport.idleUntil(main::isFinishing);
        assertEquals(false, TestSupport.prefs().getBoolean("is_logged_in", true));
        assertEquals("", TestSupport.prefs().getString("username", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
