/*
 * Covers the nurses' notes list and entry screens reached from a patient's menu, signed in as
 * nurse1 unless a test signs in again. openList builds the list through
 * TestSupport.openFromPatientMenu and waits for its first load. The tests then drive swipe
 * reloads, the row options popup's Update mode, the entry screen's typed suggestions and speech
 * input, and saves. Results are read from adapters, row views, toasts and Snackbar text. Both
 * screens read and write the same server's notes, so a save from one appears on the list's next
 * load, which lifecycle calls on the kept ActivityController can bring about.
 */
package com.lanvomex.bedsideassistant;

import static com.lanvomex.bedsideassistant.TestSupport.row;
import static com.lanvomex.bedsideassistant.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.util.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class NursesNotesTest extends NurseSignedInTest {
    /** The patient's screen as MainActivity opens it, then its nurses' notes button. */
    private static ActivityController<NursesNotesListActivity> openList(int patient, int admission) {
        // Patient 1001 with admission 5001 has three notes on the server; 1003 with 5003 has none.
        ActivityController<NursesNotesListActivity> c = TestSupport.openFromPatientMenu(NursesNotesListActivity.class,
                R.id.buttonNursesNotes, patient, admission, "John Carter", "01/01/2024");
        // Waits for the first load to finish, so callers see a filled adapter.
        TestSupport.idleUntil(() -> !c.get().swipeRefreshLayout.isRefreshing());
        return c;
    }

    private static boolean snackbarShows(Activity a, String message) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the message, ignoring case. The id
        // check then keeps only the Snackbar's text view, so another view with the same words does
        // not count.
        a.getWindow().getDecorView().findViewsWithText(found, message, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v.getId() == com.google.android.material.R.id.snackbar_text) return true;
        return false;
    }

    /** Picks "Update" in the row's options popup. */
    private static void pickUpdate() {
        // The options popup is the latest PopupWindow the application shadow knows of. Its content
        // is a ListView of MenuItems, and item 0 must be Update.
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Update", ((android.view.MenuItem) options.getAdapter().getItem(0)).getTitle().toString());
        options.performItemClick(null, 0, 0);
    }

    /** Taps the mic and answers the RECORD_AUDIO request "granted" as the system does. */
    private static void tapMicAndGrant(NursesNotesEntryActivity a) {
        a.micButton.performClick();
        // The permission request goes out as an activity started for result. It is therefore
        // answered with a result that carries the requested names and the grant results in
        // PackageManager's extras.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void listShowsTheAdmissionsNotesNewestFirstWithMarkersTurnedAndSwipeReloads() throws Exception {
        ActivityController<NursesNotesListActivity> listController = openList(1001, 5001);
        NursesNotesListActivity list = listController.get();
        assertEquals("MRN: 1001", text(list.getWindow().getDecorView(), R.id.textViewMRN));
        assertEquals(3, list.notesAdapter.getItemCount());
        View newest = row(list.notesRecycler, 0);
        assertEquals("Slept well. Taking oral fluids.", text(newest, R.id.textViewNote));
        // The date is shown as dd-MMM-yyyy in the default locale, then two spaces and the time.
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.getDefault()));
        assertEquals(yesterday + "  08:15 AM", text(newest, R.id.textViewDate));
        assertEquals("nurse1", text(newest, R.id.textViewUser));
        // Quotes and line breaks in a note are shown unchanged.
        assertEquals("Complained of \"mild chest discomfort\" at night.\nDoctor informed.",
                text(row(list.notesRecycler, 1), R.id.textViewNote));
        assertEquals("Patient admitted to WARD-A.\nVitals recorded, IV line secured.",
                text(row(list.notesRecycler, 2), R.id.textViewNote));

        // a note written elsewhere shows on the next swipe
        new ApiClient().post(list, "NursesNotes/NewNote", new JSONObject()
                .put("key", TestSupport.prefs().getString("api_key", "")).put("_PatientID", 1001)
                .put("_AdmissionID", 5001).put("_Note", "Night round done.").put("_User", "nurse2"));
        // The refresh listener is taken from the layout's private mListener field and called
        // directly, which runs a reload without a touch gesture.
        SwipeRefreshLayout.OnRefreshListener swipe = ReflectionHelpers.getField(list.swipeRefreshLayout, "mListener");
        swipe.onRefresh();
        TestSupport.idleUntil(() -> list.notesAdapter.getItemCount() == 4 && !list.swipeRefreshLayout.isRefreshing());
        assertEquals("Night round done.", text(row(list.notesRecycler, 0), R.id.textViewNote));
        assertEquals("nurse2", text(row(list.notesRecycler, 0), R.id.textViewUser));

        // a resume while the last load still runs replaces it, and the list holds one load's notes
        synchronized (server) {
            // Inside the block, the refresh starts a load. The wait returns once the server holds
            // that request, and pause/resume runs before the server's lock is released.
            swipe.onRefresh();
            TestSupport.untilTheServerHoldsARequest();
            listController.pause().resume();
        }
        // After the lock is released, the load that replaced the held one must finish. A count of
        // 4 rather than 8 shows that only one load's notes reached the adapter.
        TestSupport.idleUntil(() -> list.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(4, list.notesAdapter.getItemCount());
    }

    @Test
    public void newNoteTypedAndSpokenWithASuggestionIsSavedAndListed() {
        ActivityController<NursesNotesListActivity> listController = openList(1001, 5001);
        NursesNotesListActivity list = listController.get();
        // For a nurse, menu item 101 opens the entry screen.
        shadowOf(list).clickMenuItem(101);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(NursesNotesEntryActivity.class.getName(), started.getComponent().getClassName());
        // Pausing and stopping the list stands for it going into the background, so
        // restart().resume() later brings its reload.
        listController.pause().stop();

        NursesNotesEntryActivity entry = Robolectric.buildActivity(NursesNotesEntryActivity.class, started).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Suggestions are fetched when the entry screen starts; typing is checked only once they
        // have arrived.
        TestSupport.idleUntil(() -> entry.predictionProgress.getVisibility() == View.GONE && !entry.predictions.isEmpty());

        // Typing "vit" offers "Vitals stable."; tapping it puts that suggestion into the note
        // followed by two spaces.
        entry.noteInput.append("vit");
        assertEquals("Vitals stable.", entry.predictionView.getText().toString());
        entry.predictionView.performClick();
        assertEquals("Vitals stable.  ", entry.noteInput.getText().toString());

        // the mic stopped once destroys its recogniser (deaf on a phone); the next tap listens on a new one
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        tapMicAndGrant(entry);
        // voiceInput.idle is false while listening and turns true once the second tap stops
        // listening.
        assertFalse(entry.voiceInput.idle);
        entry.micButton.performClick();
        assertTrue(entry.voiceInput.idle);
        assertTrue(((ShadowSpeechRecognizer) Shadow.extract(first)).isDestroyed());
        tapMicAndGrant(entry);
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        ShadowSpeechRecognizer recogniser = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("patient comfortable")));
        recogniser.triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        // The recognised words are added after a single space, capitalised and ended with a full
        // stop and a newline.
        assertEquals("Vitals stable. Patient comfortable.\n", entry.noteInput.getText().toString());

        // Menu item 101 saves the note; the field empties once the save is done.
        shadowOf(entry).clickMenuItem(101);
        TestSupport.idleUntil(() -> entry.noteProgress.getVisibility() == View.GONE && entry.noteInput.length() == 0);
        assertTrue(snackbarShows(entry, "Note Saved Successfully."));

        // Restarting the stopped list reloads it with four notes, newest first, and the listed
        // text no longer has the trailing newline.
        listController.restart().resume();
        TestSupport.idleUntil(() -> list.notesAdapter.getItemCount() == 4 && !list.swipeRefreshLayout.isRefreshing());
        assertEquals("Vitals stable. Patient comfortable.", text(row(list.notesRecycler, 0), R.id.textViewNote));
        assertEquals("nurse1", text(row(list.notesRecycler, 0), R.id.textViewUser));
    }

    @Test
    public void updateFromTheNotesOptionsUsesItsSuggestionsAndTheListShowsTheChangedText() {
        NursesNotesListActivity list = openList(1001, 5001).get();
        View newest = row(list.notesRecycler, 0);
        // Row 0 shows its options view and row 1 does not.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.textViewOptions).getVisibility());
        assertEquals(View.GONE, row(list.notesRecycler, 1).findViewById(R.id.textViewOptions).getVisibility());
        newest.findViewById(R.id.textViewOptions).performClick();
        pickUpdate();
        // Update swaps the list for an edit card that holds the note's text.
        assertEquals(View.VISIBLE, list.noteCard.getVisibility());
        assertEquals(View.GONE, list.swipeRefreshLayout.getVisibility());
        assertEquals("Slept well. Taking oral fluids.", list.noteEdit.getText().toString());
        TestSupport.idleUntil(() -> list.predictions.contains("IV line patent."));

        // Picking the "IV line patent." suggestion for the typed "IV" saves the old text, a
        // newline and the suggestion.
        list.noteEdit.append("\nIV");
        assertEquals("IV line patent.", list.predictionView.getText().toString());
        list.predictionView.performClick();
        shadowOf(list).clickMenuItem(101);
        // Saving an update closes the card, shows the list again and reloads it; the count stays
        // at 3 because an existing note changed.
        TestSupport.idleUntil(() -> list.noteCard.getVisibility() == View.GONE && !list.swipeRefreshLayout.isRefreshing()
                && list.notesAdapter.getItemCount() == 3);
        assertTrue(snackbarShows(list, "Note Updated Successfully."));
        assertEquals("Slept well. Taking oral fluids.\nIV line patent.", text(row(list.notesRecycler, 0), R.id.textViewNote));
    }

    @Test
    public void aDoctorMayNotAddAndEmptyOrUnchangedNotesAreRefused() {
        // Signed in as a doctor, the add item is refused with a toast and starts nothing.
        TestSupport.signIn("drsmith", true, "");
        NursesNotesListActivity list = openList(1001, 5001).get();
        shadowOf(list).clickMenuItem(101);
        assertEquals("You don't have permission to add new Nurses Note", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        // Only the username changes to admin, while the doctor flag stays set, and the entry
        // screen then opens.
        TestSupport.prefs().edit().putString("username", "admin").commit();
        shadowOf(list).clickMenuItem(101);
        NursesNotesEntryActivity entry = Robolectric.buildActivity(NursesNotesEntryActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Text made only of spaces and newlines counts as empty.
        entry.noteInput.setText("  \n ");
        shadowOf(entry).clickMenuItem(101);
        assertEquals("Nothing to save. Note is empty.", ShadowToast.getTextOfLatestToast());

        row(list.notesRecycler, 0).findViewById(R.id.textViewOptions).performClick();
        pickUpdate();
        // Saving an update whose text is unchanged is refused with its own message, separate from
        // the empty case.
        shadowOf(list).clickMenuItem(101);
        assertEquals("No changes in note.", ShadowToast.getTextOfLatestToast());
        list.noteEdit.setText(" ");
        shadowOf(list).clickMenuItem(101);
        assertEquals("Nothing to save. Note is empty.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.noteProgress.getVisibility());
    }

    @Test
    public void noNotesShowTheNoDataLabelAndAFailedServerGivesUnknownResponse() {
        NursesNotesListActivity empty = openList(1003, 5003).get();
        assertEquals(0, empty.notesAdapter.getItemCount());
        assertEquals(View.VISIBLE, empty.noDataView.getVisibility());

        NursesNotesListActivity list = openList(1001, 5001).get();
        shadowOf(list).clickMenuItem(101);
        NursesNotesEntryActivity entry = Robolectric.buildActivity(NursesNotesEntryActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.idleUntil(() -> entry.predictionProgress.getVisibility() == View.GONE);
        row(list.notesRecycler, 0).findViewById(R.id.textViewOptions).performClick();
        pickUpdate();
        TestSupport.idleUntil(() -> !list.predictions.isEmpty());
        // The server is stopped only after both screens have their suggestions, so just the saves
        // and the reload meet it down.
        server.stop();

        entry.noteInput.setText("Pulse 80.");
        shadowOf(entry).clickMenuItem(101);
        TestSupport.idleUntil(() -> entry.noteProgress.getVisibility() == View.GONE);
        // A failed new-note save shows "Unknown response" and then "Failed to save note" as the
        // latest toast.
        assertTrue(ShadowToast.showedToast("Unknown response"));
        assertEquals("Failed to save note", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        list.noteEdit.setText("Changed.");
        shadowOf(list).clickMenuItem(101);
        TestSupport.idleUntil(() -> list.noteProgress.getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast("Unknown response"));
        // A failed update leaves the edit card open.
        assertEquals(View.VISIBLE, list.noteCard.getVisibility());

        ShadowToast.reset();
        // A RefreshListener built on the list runs the same reload; when it fails, the no-data
        // label is shown.
        new RefreshListener(list).onRefresh();
        TestSupport.idleUntil(() -> !list.swipeRefreshLayout.isRefreshing());
        assertTrue(ShadowToast.showedToast("Unknown response"));
        assertEquals(View.VISIBLE, list.noDataView.getVisibility());
    }
}
