/*
 * Drives the screens opened from MainActivity's options menu against the HospitalServer, signed in
 * as NurseSignedInTest leaves the prefs. Each test goes through open. It builds MainActivity,
 * clicks an item id (101 notifications, 102 phone directory, 103 about), checks the started
 * intent's class and builds that screen from the intent. Results are read from views, prefs,
 * toasts and the Snackbar text. useServerWithNoRows replaces the shared server field with one
 * backed by an empty file and writes its host and a new key into prefs, so screens opened
 * afterwards reach it.
 */
package com.lanvomex.bedsideassistant;

import static com.lanvomex.bedsideassistant.TestSupport.day;
import static com.lanvomex.bedsideassistant.TestSupport.idleUntil;
import static com.lanvomex.bedsideassistant.TestSupport.prefs;
import static com.lanvomex.bedsideassistant.TestSupport.row;
import static com.lanvomex.bedsideassistant.TestSupport.swipe;
import static com.lanvomex.bedsideassistant.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;

import app.util.DirectoryDatabase;
import stub.HospitalServer;

/** Notifications, About and the phone directory, each opened from the home screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends NurseSignedInTest {
    /** Builds the home screen, clicks its menu item and builds the screen it starts. */
    private static <T extends Activity> T open(int item, Class<T> screen) {
        // A new MainActivity is built on each call, so opens in one test do not share a home
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * Returns null while no Snackbar text view is in the window, so conditions call equals on the
     * expected message rather than on this result.
     */
    private static String snackbar(Activity a) {
        TextView t = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void notificationsListTheUsersToDosClearTheBadgeAndSwipeReloads() throws Exception {
        // The nonzero badge count is seeded to show that loading the list resets it to 0.
        prefs().edit().putInt("notification_count", 3).commit();
        NotificationsActivity n = open(101, NotificationsActivity.class);
        idleUntil(() -> n.adapter != null && !n.swipeRefreshLayout.isRefreshing());
        assertEquals(3, n.adapter.getItemCount());
        View first = row(n.recyclerView, 0);
        assertEquals("Collect urine sample bed A-02", text(first, R.id.textViewSubject));
        // Dates come from day(offset, pattern), so the expectations follow the current date: the
        // first to-do starts yesterday and ends today.
        assertEquals("Start: " + day(-1, "dd-MMM-yyyy"), text(first, R.id.textViewStartDate));
        assertEquals("End: " + day(0, "dd-MMM-yyyy"), text(first, R.id.textViewEndDate));
        assertEquals(View.GONE, first.findViewById(R.id.textViewAlertTime).getVisibility());
        assertEquals("Check BP of bed A-01", text(row(n.recyclerView, 1), R.id.textViewSubject));
        // A to-do that has an alert time shows its date, two tabs and the time; the first row has
        // none and hides that view.
        assertEquals(day(0, "dd-MMM-yyyy") + "\t\t10:00:00 AM", text(row(n.recyclerView, 1), R.id.textViewAlertTime));
        assertEquals("Fire drill at 3 PM", text(row(n.recyclerView, 2), R.id.textViewSubject));
        assertEquals(0, prefs().getInt("notification_count", -1));

        // Counts the live Volley NetworkDispatcher threads; an unchanged count after the swipe
        // shows that no second request queue was started.
        long dispatchers = volleyThreads();
        prefs().edit().putInt("notification_count", 1).commit();   // a push came in
        swipe(n.swipeRefreshLayout);
        idleUntil(() -> prefs().getInt("notification_count", -1) == 0 && !n.swipeRefreshLayout.isRefreshing());
        assertEquals(3, n.adapter.getItemCount());
        assertEquals(dispatchers, volleyThreads());   // the reload reuses the screen's request queue

        useServerWithNoRows();   // the to-dos were all removed
        swipe(n.swipeRefreshLayout);
        idleUntil(() -> "No data available".equals(snackbar(n)));
        // Measuring and laying out at 1080 by 4000 makes the RecyclerView attach its rows, so a
        // child count of 0 shows the list was emptied rather than never laid out.
        n.recyclerView.measure(0, 0);
        n.recyclerView.layout(0, 0, 1080, 4000);
        assertEquals(0, n.recyclerView.getChildCount());
    }

    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private void useServerWithNoRows() throws Exception {
        server.stop();
        // A new empty temporary file gives the new server no to-dos and no contacts.
        server = HospitalServer.start(0, Files.createTempFile("no-rows", ".txt"));   // no to-dos, no contacts
        prefs().edit().putString("host_address", server.hostAddress())
                .putString("api_key", server.createKey("test-device")).commit();
    }

    @Test
    public void aboutShowsTheServersAndTheAppsVersionAndOpensTheVendorSite() {
        AboutActivity a = open(103, AboutActivity.class);
        idleUntil(() -> a.progressBar.getVisibility() == View.GONE);
        assertEquals("API Version: 1.0.0 (stand-in)", a.apiVersionText.getText().toString());
        assertEquals(View.VISIBLE, a.apiVersionText.getVisibility());
        assertEquals("App Version: 1.0 (1)", a.appVersionText.getText().toString());
        // Clicking the site text starts an ACTION_VIEW intent for the vendor's web address.
        a.siteText.performClick();
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.vendor.example/", site.getDataString());
    }

    @Test
    public void directoryFetchesTheContactsFiltersThemAndDialsOrMails() {
        PhoneDirectoryActivity d = open(102, PhoneDirectoryActivity.class);
        idleUntil(() -> d.countText.getText().toString().equals("(5)"));   // Records Office has no number
        assertEquals("Blood Bank", text(row(d.recyclerView, 0), R.id.textViewName));
        assertEquals("Pharmacy", text(row(d.recyclerView, 4), R.id.textViewName));
        // 0.9 of the index height falls in its last fifth, so the touch picks the letter P, toasts
        // it and marks the first matching row, at index 4.
        float y = d.sideIndexLayout.getHeight() * 0.9f;   // the side index's last letter of five
        d.sideIndexLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("P", ShadowToast.getTextOfLatestToast());
        assertEquals(4, d.firstMatchIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, d.matchCount);   // the row's highlight has faded

        // Filtering follows the text as it changes, with no wait: "pharm" leaves one row, at
        // position 0.
        d.searchEditText.setText("pharm");
        assertEquals("(1)", d.countText.getText().toString());
        row(d.recyclerView, 0).findViewById(R.id.constraintLayout).performClick();
        assertEquals(View.VISIBLE, d.popupLayout.getVisibility());
        assertEquals("Main block", d.popupTitle.getText().toString());
        // Mobile and landline both dial through tel: URIs. The mail intent arrives wrapped, so the
        // SENDTO intent is read from EXTRA_INTENT.
        d.dialMobileLayout.performClick();
        assertEquals("tel:9100000003", shadowOf(d).getNextStartedActivity().getDataString());
        d.dialLandlineLayout.performClick();
        assertEquals("tel:0401234003", shadowOf(d).getNextStartedActivity().getDataString());
        d.sendMailLayout.performClick();
        Intent mail = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:pharmacy@hospital.example", mail.getDataString());

        // Back first closes the popup instead of leaving the screen, and the clear button brings
        // back all five contacts.
        d.onBackPressed();
        assertEquals(View.GONE, d.popupLayout.getVisibility());
        d.clearButton.performClick();
        assertEquals("(5)", d.countText.getText().toString());
    }

    @Test
    public void directoryRefetchesOnlyWhenTheServersHashDiffersFromTheStoredList() {
        DirectoryDatabase db = new DirectoryDatabase(RuntimeEnvironment.getApplication()).open();
        db.updatePhoneDirectory("{\"Result\":[{\"Name\":\"Old\"");   // a stored list it can't read
        // The helper is closed after writing, so the screen reads the stored text through its own
        // connection.
        db.helper.close();
        // The unreadable stored list makes the first display fail with a toast, and the list is
        // then fetched from the server.
        PhoneDirectoryActivity d = open(102, PhoneDirectoryActivity.class);
        idleUntil(() -> d.countText.getText().toString().equals("(5)"));
        assertEquals("Failed to display list", ShadowToast.getTextOfLatestToast());
        assertEquals("Contacts updated.", d.updateCheckText.getText().toString());
        // The "Contacts updated." banner is hidden within three seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, d.updateCheckLayout.getVisibility());

        // A second open finds the stored list current, so no update runs and the banner keeps its
        // "Checking for updates.." text.
        PhoneDirectoryActivity again = open(102, PhoneDirectoryActivity.class);
        idleUntil(() -> again.countText.getText().toString().equals("(5)")
                && again.updateCheckLayout.getVisibility() == View.GONE);
        assertFalse(again.isUpdating);
        assertEquals("Checking for updates..", again.updateCheckText.getText().toString());
    }

    @Test
    public void emptyListsShowTheirMessages() throws Exception {
        useServerWithNoRows();
        NotificationsActivity n = open(101, NotificationsActivity.class);
        idleUntil(() -> "No data available".equals(snackbar(n)));
        assertFalse(n.swipeRefreshLayout.isRefreshing());
        PhoneDirectoryActivity d = open(102, PhoneDirectoryActivity.class);
        idleUntil(() -> "No Contact List available".equals(snackbar(d)));
        assertEquals(View.GONE, d.progressBar.getVisibility());
    }

    @Test
    public void aRefusedKeyAndAnUnreachableServerShowTheScreensMessages() throws Exception {
        // A key the server refuses gives each screen its own error message: "Exception occurred"
        // for notifications, "unknown response" for About, "Unknown result" for the directory.
        prefs().edit().putString("api_key", "not-a-key").commit();
        NotificationsActivity n = open(101, NotificationsActivity.class);
        idleUntil(() -> ShadowToast.showedToast("Exception occurred") && !n.swipeRefreshLayout.isRefreshing());
        AboutActivity a = open(103, AboutActivity.class);
        idleUntil(() -> ShadowToast.showedToast("unknown response"));
        PhoneDirectoryActivity d = open(102, PhoneDirectoryActivity.class);
        idleUntil(() -> ShadowToast.showedToast("Unknown result"));

        // The port is kept so the server comes back where the stored host address already points;
        // only the key has to be renewed in prefs.
        int port = server.port();
        server.stop();
        swipe(n.swipeRefreshLayout);
        idleUntil(() -> ShadowToast.showedToast("NoConnectionError") && !n.swipeRefreshLayout.isRefreshing());
        // loadAbout is called directly to repeat the request. Its failure shows in a Snackbar, and
        // that Snackbar's action later reloads from the restarted server.
        a.loadAbout();
        idleUntil(() -> "NoConnectionError".equals(snackbar(a)));
        server = HospitalServer.start(port);
        prefs().edit().putString("api_key", server.createKey("test-device")).commit();
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idleUntil(() -> a.apiVersionText.getVisibility() == View.VISIBLE);
    }
}
