/*
 * Checks the progress-notes screens end to end against the stub server that ServerTest starts for
 * each test. Each test signs a user in, opens the admission's note list from the patient menu
 * through openList, and drives the screens through their views, menu items and swipes. It waits
 * for loads on background tasks with TestSupport.idleUntil before asserting. The tests cover the
 * notes list, adding and updating a note, the outpatient list, the write permission, empty and
 * refused responses, and a stopped server. Some notes reach the server straight through ApiClient,
 * so the screens only show them after they reload.
 */
package com.lanvomex.bedsideassistant;

import static com.lanvomex.bedsideassistant.TestSupport.day;
import static com.lanvomex.bedsideassistant.TestSupport.row;
import static com.lanvomex.bedsideassistant.TestSupport.swipe;
import static com.lanvomex.bedsideassistant.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.util.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class ProgressNotesTest extends ServerTest {
    /** The patient screen as MainActivity starts it; its progress-notes button starts the list. */
    private static ActivityController<ProgressNotesListActivity> openList(int patientId, int admissionId) {
        // Opens the list for the given patient and admission, with the name and date that the
        // entry screen later shows as its header.
        ActivityController<ProgressNotesListActivity> c = TestSupport.openFromPatientMenu(ProgressNotesListActivity.class,
                R.id.buttonProgressNotes, patientId, admissionId, "John Carter", "01/02/2024");
        // Waits for the first load to end, so every caller starts from a list that is already
        // filled.
        TestSupport.idleUntil(() -> !c.get().swipeRefresh.isRefreshing());
        return c;
    }

    /**
     * Reads one text view of the row at the given position in the list.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return text(row(list, position), id);
    }

    @Test
    public void listShowsTheAdmissionsNotesNewestFirstAndASwipeReloadsThem() throws Exception {
        TestSupport.signIn("nurse1", false, "WARD-A");
        ProgressNotesListActivity list = openList(1001, 5001).get();
        assertEquals("MRN: 1001", list.mrnView.getText().toString());
        assertEquals(2, list.notesAdapter.getItemCount());
        assertEquals("Pain settled. Continue \"Atorvastatin\".", rowText(list.notesRecycler, 0, R.id.textViewNote));
        // The date is two days back in the dd-MMM-yyyy pattern, followed by two spaces and the
        // time.
        assertEquals(day(-2, "dd-MMM-yyyy") + "  11:00 AM", rowText(list.notesRecycler, 0, R.id.textViewDate));
        assertEquals("Dr. John Smith", rowText(list.notesRecycler, 0, R.id.textViewUser));
        assertEquals("Chest pain on exertion.\nECG: ST changes, start antiplatelets.",
                rowText(list.notesRecycler, 1, R.id.textViewNote));

        // Posts a third note directly to the server with the stored key, so the open list can only
        // show it after a reload.
        new ApiClient().post(list, "ProgressNotes/NewNote", new JSONObject().put("key", TestSupport.prefs().getString("api_key", ""))
                .put("_PatientID", 1001).put("_AdmissionID", 5001).put("_Note", "Seen on rounds.").put("_User", "drjones"));
        swipe(list.swipeRefresh);
        // Waits on both the count and the refresh flag, because the adapter can reach 3 rows
        // before the spinner stops.
        TestSupport.idleUntil(() -> list.notesAdapter.getItemCount() == 3 && !list.swipeRefresh.isRefreshing());
        assertEquals("Seen on rounds.", rowText(list.notesRecycler, 0, R.id.textViewNote));
        // The row shows the display name that the server returns for the user id drjones, not the
        // id itself.
        assertEquals("Dr. Amy Jones", rowText(list.notesRecycler, 0, R.id.textViewUser));

        // a swipe while the last load still runs replaces it, and the list holds one load's notes
        TestSupport.swipeAgainWhileLoading(server, list.swipeRefresh);
        // Waits until the task that replaced the running load has finished; a count of 3 rather
        // than 6 shows that the replaced load added no rows.
        TestSupport.idleUntil(() -> list.savedNotesTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(3, list.notesAdapter.getItemCount());
    }

    @Test
    public void doctorWritesANoteWithASuggestionAndFindsItInTheListOnReturn() {
        TestSupport.signIn("drsmith", true, "");
        ActivityController<ProgressNotesListActivity> c = openList(1001, 5001);
        // In this test the menu item opens the entry screen, and the next line builds that screen
        // from the intent the list started.
        shadowOf(c.get()).clickMenuItem(101);
        ProgressNotesEntryActivity entry = Robolectric.buildActivity(ProgressNotesEntryActivity.class,
                shadowOf(c.get()).getNextStartedActivity()).setup().get();
        assertEquals("John Carter", entry.nameView.getText().toString());
        // Lets the suggestion loading finish before typing, so its result cannot overwrite the
        // typed text later.
        TestSupport.idleUntil(() -> entry.predictionProgressBar.getVisibility() == View.GONE);

        // A note made only of spaces and line breaks counts as empty and is not saved.
        entry.noteEditText.setText("  \n ");
        shadowOf(entry).clickMenuItem(101);
        assertEquals("Nothing to save. Note is empty.", ShadowToast.getTextOfLatestToast());

        entry.noteEditText.setText("BP 130/80\n");
        // "BP 130/80\n" is 10 characters long, so the cursor sits at the start of the second line
        // and "pla" is typed there as a new word.
        entry.noteEditText.setSelection(10);
        entry.noteEditText.getText().insert(10, "pla");
        assertEquals("Plan for discharge.", entry.predictionView.getText().toString());
        entry.predictionView.performClick();
        // The click replaces the partial word "pla" with the suggestion and appends two spaces
        // after it.
        assertEquals("BP 130/80\nPlan for discharge.  ", entry.noteEditText.getText().toString());
        shadowOf(entry).clickMenuItem(101);
        // A successful save clears the editor and hides its progress bar.
        TestSupport.idleUntil(() -> entry.noteEditText.length() == 0 && entry.noteProgressBar.getVisibility() == View.GONE);
        assertEquals("Note Saved Successfully.", snackbarText(entry));

        // Pausing and resuming the list reloads it, and the saved note appears at the top without
        // the trailing spaces.
        c.pause().resume();
        ProgressNotesListActivity list = c.get();
        TestSupport.idleUntil(() -> !list.swipeRefresh.isRefreshing());
        assertEquals(3, list.notesAdapter.getItemCount());
        assertEquals("BP 130/80\nPlan for discharge.", rowText(list.notesRecycler, 0, R.id.textViewNote));
        assertEquals("Dr. John Smith", rowText(list.notesRecycler, 0, R.id.textViewUser));
    }

    @Test
    public void updateFromTheFirstRowsOptionsChangesTheNoteInTheList() {
        TestSupport.signIn("drsmith", true, "");
        ProgressNotesListActivity list = openList(1001, 5001).get();
        // Only the first row shows the options control; the second row's control is gone.
        assertEquals(View.GONE, row(list.notesRecycler, 1).findViewById(R.id.textViewOptions).getVisibility());
        row(list.notesRecycler, 0).findViewById(R.id.textViewOptions).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Clicks the first entry of the options popup, which opens the note card with the row's
        // text.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        assertEquals(View.VISIBLE, list.noteCard.getVisibility());
        assertEquals("Pain settled. Continue \"Atorvastatin\".", list.noteInput.getText().toString());

        shadowOf(list).clickMenuItem(101);
        // Saving text that has not changed is refused with a toast and sends nothing to the
        // server.
        assertEquals("No changes in note.", ShadowToast.getTextOfLatestToast());
        list.noteInput.append("\nWalking in the ward.");
        shadowOf(list).clickMenuItem(101);
        TestSupport.idleUntil(() -> list.noteCard.getVisibility() == View.GONE && !list.swipeRefresh.isRefreshing());
        assertEquals("Note Updated Successfully.", snackbarText(list));
        // The count stays at 2, because an update changes the first row and does not add a new
        // one.
        assertEquals(2, list.notesAdapter.getItemCount());
        assertEquals("Pain settled. Continue \"Atorvastatin\".\nWalking in the ward.",
                rowText(list.notesRecycler, 0, R.id.textViewNote));
    }

    @Test
    public void opListsThePatientsOutpatientNotes() throws Exception {
        TestSupport.signIn("drsmith", true, "");
        ProgressNotesListActivity list = openList(1001, 5001).get();
        // In these tests this menu item opens the outpatient list for the same patient.
        shadowOf(list).clickMenuItem(103);
        ProgressNotesListOPActivity op = Robolectric.buildActivity(ProgressNotesListOPActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.idleUntil(() -> !op.swipeRefresh.isRefreshing());
        assertEquals(2, op.adapter.getItemCount());
        assertEquals("OP review: BP 140/90.\nAdvised low salt diet.", rowText(op.recyclerView, 0, R.id.textViewNote));
        assertEquals(day(-30, "dd-MMM-yyyy") + "  10:00 AM", rowText(op.recyclerView, 0, R.id.textViewDate));
        assertEquals("Dr. Lisa Wong", rowText(op.recyclerView, 1, R.id.textViewUser));

        // The rows are checked again after the second swipe; the count must still be 2.
        TestSupport.swipeAgainWhileLoading(server, op.swipeRefresh);   // replaces the load still running
        TestSupport.idleUntil(() -> op.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(2, op.adapter.getItemCount());
    }

    @Test
    public void onlyAdminOrADoctorMayWriteANote() {
        TestSupport.signIn("nurse1", false, "WARD-A");
        ProgressNotesListActivity list = openList(1001, 5001).get();
        shadowOf(list).clickMenuItem(101);
        // A nurse is refused with a toast, and no screen is started.
        assertEquals("You don't have permission to add new Progress Note", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        // Signing in as admin while the same list stays open makes the next click succeed, so the
        // role is read at click time.
        TestSupport.signIn("admin", false, "WARD-A");
        shadowOf(list).clickMenuItem(101);
        assertEquals(ProgressNotesEntryActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    private static String snackbarText(android.app.Activity a) {
        TextView t = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar is showing.
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void noNotesShowTheNoDataLabelAndARefusedKeyTheResponseUnavailableMessage() throws Exception {
        TestSupport.signIn("drsmith", true, "");
        // Patient 1003 has no inpatient notes and no outpatient notes on the stub server.
        ProgressNotesListActivity list = openList(1003, 5003).get();
        assertEquals(0, list.notesAdapter.getItemCount());
        assertEquals(View.VISIBLE, list.noDataView.getVisibility());
        shadowOf(list).clickMenuItem(103);
        ProgressNotesListOPActivity op = Robolectric.buildActivity(ProgressNotesListOPActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.idleUntil(() -> !op.swipeRefresh.isRefreshing());
        assertEquals(View.VISIBLE, op.noDataView.getVisibility());

        // A key that the server does not accept makes both screens show "Response unavailable" on
        // their next reload.
        TestSupport.prefs().edit().putString("api_key", "unknown").commit();
        swipe(list.swipeRefresh);
        TestSupport.idleUntil(() -> "Response unavailable".equals(snackbarText(list)));
        swipe(op.swipeRefresh);
        TestSupport.idleUntil(() -> "Response unavailable".equals(snackbarText(op)));
    }

    @Test
    public void withTheServerDownEachCallToastsUnknownResponse() {
        TestSupport.signIn("drsmith", true, "");
        ProgressNotesListActivity list = openList(1001, 5001).get();
        shadowOf(list).clickMenuItem(103);
        ProgressNotesListOPActivity op = Robolectric.buildActivity(ProgressNotesListOPActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(list).clickMenuItem(101);
        ProgressNotesEntryActivity entry = Robolectric.buildActivity(ProgressNotesEntryActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Waits for every screen's first load before the server stops, so the failures below come
        // only from the stopped server.
        TestSupport.idleUntil(() -> !op.swipeRefresh.isRefreshing() && entry.predictionProgressBar.getVisibility() == View.GONE);
        // Opens the update card for the first note while the server still answers.
        row(list.notesRecycler, 0).findViewById(R.id.textViewOptions).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);

        server.stop();
        // The four calls are a list reload, an outpatient reload, an update save and a new-note
        // save, and each one must toast "Unknown response".
        Runnable[] calls = {list::onResume, op::onResume, () -> {
            list.noteInput.append(" More.");
            shadowOf(list).clickMenuItem(101);
        }, () -> {
            entry.noteEditText.setText("Seen.");
            shadowOf(entry).clickMenuItem(101);
        }};
        for (Runnable call : calls) {
            // Clears earlier toasts so each call is checked only against its own toast.
            ShadowToast.reset();
            call.run();
            TestSupport.idleUntil(() -> ShadowToast.showedToast("Unknown response"));
        }
        // The failed update leaves the note card open, and the last call, the new-note save, ends
        // with a "Failed to save note" toast.
        assertEquals(View.VISIBLE, list.noteCard.getVisibility());
        assertEquals("Failed to save note", ShadowToast.getTextOfLatestToast());
    }
}
