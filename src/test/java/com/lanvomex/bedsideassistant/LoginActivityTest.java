/*
 * Drives LoginActivity against the HospitalServer held in the server field inherited from
 * ServerTest. Small helpers build the screen (start), fill the fields and click the login card
 * (login), wait for the station choice or the next started screen, and pick a station and press
 * Start (nurseAt). The outcome is read from three places: the SQLite tables (rows), the sign-in
 * prefs (signedIn) and the server's login-history record for the stored session (history).
 * ShadowSettingsCheck keeps the location-settings callback in a static field so a test can answer
 * it. failThenRetry replaces the server field, so later history() calls query the new server.
 */
package com.lanvomex.bedsideassistant;

import static com.lanvomex.bedsideassistant.TestSupport.idleUntil;
import static com.lanvomex.bedsideassistant.TestSupport.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stub.HospitalServer;

/** LoginActivity as the splash screen starts it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginActivityTest.ShadowSettingsCheck.class)
public class LoginActivityTest extends ServerTest {
    /** Play services can't answer here: keep the location-settings check's callback, to answer as the library would. */
    @Implements(className = "com.google.android.gms.common.api.internal.BasePendingResult", isInAndroidSdk = false)
    public static class ShadowSettingsCheck {
        /**
         * Static and overwritten by every setResultCallback call, so it holds the callback of the
         * most recently issued check; a test reads it right after building the activity it cares
         * about.
         */
        static ResultCallback<LocationSettingsResult> callback;
        /**
         * Replaces the library method, so no result ever comes from Play services; the stored
         * callback is invoked by the test with a LocationSettingsResult of its choosing.
         */
        @SuppressWarnings("unchecked")
        @Implementation public void setResultCallback(ResultCallback<?> cb) { callback = (ResultCallback<LocationSettingsResult>) cb; }
    }

    /**
     * With confirm true, the confirm_password extra opens the re-enter-password mode: the stored
     * phone number is shown disabled and the different-user button is offered.
     */
    static LoginActivity start(boolean confirm) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        if (confirm) i.putExtra("confirm_password", true);
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    /**
     * Returns as soon as the click is made; the sign-in answer arrives later, so callers must wait
     * with waitForStations, assertMainStarted or errorOf.
     */
    static LoginActivity login(String phone, String password) {
        LoginActivity a = start(false);
        a.phoneField.setText(phone);
        a.passwordField.setText(password);
        a.loginCard.performClick();
        return a;
    }

    /**
     * Runs the main looper in 100 ms steps until the activity has started something, peeking so
     * the intent stays queued, then pops it; each call therefore consumes exactly one started
     * intent.
     */
    static Intent nextStarted(Activity a) {
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        return shadowOf(a).getNextStartedActivity();
    }

    static void assertMainStarted(Activity a) {
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    /**
     * The station layout turning visible is how a non-doctor sign-in is seen to have succeeded and
     * to be ready for a station choice.
     */
    static void waitForStations(LoginActivity a) {
        idleUntil(() -> a.nursingStationLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Selects the menu entry whose title equals station by passing its position to
     * performIdentifierAction, presses Start, and returns only once MainActivity was started.
     */
    static LoginActivity nurseAt(String phone, String password, String station) {
        LoginActivity a = login(phone, password);
        waitForStations(a);
        a.nursingStationField.performClick();
        Menu m = a.nursingStationMenu.getMenu();
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).getTitle().equals(station)) m.performIdentifierAction(i, 0);
        a.findViewById(R.id.cardViewStart).performClick();
        assertMainStarted(a);
        return a;
    }

    /**
     * Collects the first column of each row in queryAllOrdered's order into a list string such as
     * "[ICU, WARD-A, WARD-B]", which is the form the assertions compare.
     */
    static String rows(LoginActivity a, String table) {
        List<String> l = new ArrayList<>();
        Cursor c = a.dbHelper.open().queryAllOrdered(table);
        while (c.moveToNext()) l.add(c.getString(0));
        c.close();
        return l.toString();
    }

    /**
     * Asks the server for the history record of the session id LoginActivity stored in prefs,
     * using 0 when none is stored.
     */
    Map<String, String> history() { return server.loginHistory(prefs().getInt("session_id", 0)); }

    /**
     * Flattens the sign-in prefs into one string so a single assertion covers them all. For
     * example, a doctor with the list-all flag and no station gives "true drsmith doctor true all
     * true []". An empty username leaves two spaces, and a missing station prints as [null].
     */
    static String signedIn() {
        return prefs().getBoolean("is_logged_in", false) + " " + prefs().getString("username", "") + " doctor "
                + prefs().getBoolean("is_doctor", false) + " all " + prefs().getBoolean("list_all_ip", false)
                + " [" + prefs().getString("nursing_station", null) + "]";
    }

    @Test
    public void nurseSignsInAtTheChosenStation() throws Exception {
        // The token seeded here must come back as the history's _FirebaseToken.
        prefs().edit().putString("token", "tok-1").commit();
        LoginActivity a = nurseAt("9000000002", "nurse123", "WARD-B");

        // No location permission is granted in this test, so the permission toast is expected and
        // _GeoLocation is sent as an empty string.
        assertTrue(ShadowToast.showedToast("Unable to get location permission for app"));
        assertEquals("[ICU, WARD-A, WARD-B]", rows(a, "nursing_stations"));
        assertEquals("true nurse1 doctor false all false [WARD-B]", signedIn());
        Map<String, String> h = history();
        assertEquals("[nurse1, WARD-B, tok-1, test-device, 1.0, ]", List.of(h.get("_UserID"), h.get("_NursingStation"),
                h.get("_FirebaseToken"), h.get("_DeviceID"), h.get("_AppVersion"), h.get("_GeoLocation")).toString());
        // The expected _IPAddress is worked out on the test host the same way: the first
        // non-loopback IPv4 address of any interface, or an empty string if there is none.
        String ip = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(n -> Collections.list(n.getInetAddresses()).stream())
                .filter(x -> x instanceof Inet4Address && !x.isLoopbackAddress())
                .map(InetAddress::getHostAddress).findFirst().orElse("");
        assertEquals(ip, h.get("_IPAddress"));
        // The password as the server encodes it for nurse1 must not appear in any log message.
        String stored = HospitalServer.encodePassword("nurse1", "nurse123");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(stored)));

        // the next sign-in takes the stations from SQLite and offers the last one; Start needs a station
        LoginActivity b = login("9000000003", "nurse456");
        waitForStations(b);
        assertEquals("WARD-B", b.nursingStationField.getText().toString());
        // Emptying the offered station before Start exercises the empty-station refusal, which is
        // set as the field's error.
        b.nursingStationField.setText("");
        b.findViewById(R.id.cardViewStart).performClick();
        assertEquals("Choose one", b.nursingStationField.getError());
    }

    @Test
    public void doctorSignsInWithTheirDoctorList() {
        // A doctor sign-in goes straight to MainActivity with no station step.
        LoginActivity a = login("9000000004", "doctor123");
        assertMainStarted(a);
        assertEquals("[-- All PATIENTS --, Dr. Amy Jones, Dr. John Smith, Dr. Lisa Wong, Dr. Peter Brown]", rows(a, "doctorNames"));
        assertEquals("true drsmith doctor true all true []", signedIn());
        // A doctor's history records the station DOC; with no token in prefs, _FirebaseToken is
        // empty and the "Token not found" toast is shown.
        assertEquals("DOC []", history().get("_NursingStation") + " [" + history().get("_FirebaseToken") + "]");
        assertTrue(ShadowToast.showedToast("Token not found"));

        // without the 702 privilege: the doctors of the own department
        LoginActivity b = login("9000000005", "doctor456");
        assertMainStarted(b);
        assertEquals("[Dr. Amy Jones, Dr. John Smith]", rows(b, "doctorNames"));
        assertEquals("true drjones doctor true all false []", signedIn());
    }

    @Test
    public void adminSignsInAsDoctorWithAStarOrElseAtAStation() {
        // A trailing star on the admin's number makes the sign-in a doctor one, recorded with the
        // station ADMINDOC.
        LoginActivity a = login("9000000001*", "admin123");
        assertMainStarted(a);
        // substring(1, 19) skips the opening bracket and takes the 18 characters of "-- All
        // PATIENTS --", so only the first entry of the list is checked.
        assertEquals("-- All PATIENTS --", rows(a, "doctorNames").substring(1, 19));
        assertEquals("true admin doctor true all true []", signedIn());
        assertEquals("ADMINDOC", history().get("_NursingStation"));
        // The confirm-password screen prefills the number exactly as it was last entered, star
        // included.
        assertEquals("9000000001*", start(true).phoneField.getText().toString());

        // Without the star, the same account is offered the station choice instead.
        waitForStations(login("9000000001", "admin123"));
    }

    @Test
    public void refusalsShowTheCodesMessages() {
        // The local checks come in order: an empty phone, then an empty password, then an invalid
        // number such as 90000. Each is shown as the field's error.
        LoginActivity a = login("", "");
        assertEquals("Enter Phone Number", a.phoneField.getError());
        a.phoneField.setText("90000");
        a.loginCard.performClick();
        assertEquals("Enter Password", a.passwordField.getError());
        a.passwordField.setText("x");
        a.loginCard.performClick();
        assertEquals("Input valid number", a.phoneField.getError());

        // Refusals from the server arrive asynchronously, so errorOf waits for the error to be set
        // before reading it.
        assertEquals("Phone number not found", errorOf(login("9000000099", "x").phoneField));
        assertEquals("Password Mismatch", errorOf(login("9000000002", "nurse999").passwordField));
        assertEquals("Phone is associated with multiple user accounts", errorOf(login("9000000010", "pass123").phoneField));
        // The multiple-account refusal also toasts the matching user names, one per line.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\nclerk1\nclerk2"));

        String[][] refusals = {{"9000000006", "User doesn't have privilege for Contoso BSA app"},
                {"9000000007", "User Account Expired / Locked / Disabled"}};
        // The toasts are reset for each case so that the latest toast belongs to this sign-in. The
        // loading layout going away marks the response as handled.
        for (String[] r : refusals) {
            ShadowToast.reset();
            LoginActivity b = login(r[0], "pass123");
            idleUntil(() -> b.loadingLayout.getVisibility() == View.GONE);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
    }

    static CharSequence errorOf(android.widget.EditText field) {
        idleUntil(() -> field.getError() != null);
        return field.getError();
    }

    /** The server is down while the trigger's task runs, and back up (new port and key) for the Snackbar's Retry. */
    void failThenRetry(LoginActivity a, View trigger, String message) throws Exception {
        // The server is stopped before the click, so the trigger's task fails. When the Retry
        // action appears, the message text still shows the step that was running.
        server.stop();
        trigger.performClick();
        int retry = com.google.android.material.R.id.snackbar_action;
        idleUntil(() -> a.findViewById(retry) != null);
        assertEquals(message, a.messageText.getText().toString());
        // startServer replaces the field, so the retried task and any later history() call go to
        // the new server.
        server = TestSupport.startServer();
        a.findViewById(retry).performClick();
    }

    @Test
    public void retryOfTheSnackbarRestartsTheFailedTask() throws Exception {
        server.stop();
        // With no server, a sign-in has to end with the loading layout hidden and the
        // login-failure toast.
        LoginActivity down = login("9000000002", "nurse123");
        idleUntil(() -> down.loadingLayout.getVisibility() == View.GONE);
        assertEquals("Login Failed. Unable to get user login credentials", ShadowToast.getTextOfLatestToast());
        server = TestSupport.startServer();

        LoginActivity a = start(false);
        a.phoneField.setText("9000000002");
        a.passwordField.setText("nurse123");
        failThenRetry(a, a.loginCard, "Logging In..");
        waitForStations(a);

        LoginActivity b = login("9000000003", "nurse456");
        waitForStations(b);
        // The station is typed straight into the field rather than picked from the menu. Start
        // then fails while saving the login history, and its Retry completes the step.
        b.nursingStationField.setText("ICU");
        failThenRetry(b, b.findViewById(R.id.cardViewStart), "Saving login history failed");
        assertMainStarted(b);
        assertEquals("ICU", history().get("_NursingStation"));
    }

    @Test
    public void confirmPasswordGoesBackToMainOrLogsOut() {
        // A full nurse sign-in comes first, so prefs hold a session id and a last-interaction time
        // to compare against.
        nurseAt("9000000002", "nurse123", "ICU");
        int session = prefs().getInt("session_id", 0);
        String lastInteraction = prefs().getString("last_interaction_time", "");

        LoginActivity a = start(true);
        assertEquals("9000000002", a.phoneField.getText().toString());
        assertFalse(a.phoneField.isEnabled());
        a.passwordField.setText("nurse123");
        a.loginCard.performClick();
        assertMainStarted(a);
        assertEquals("Password confirmed", a.messageText.getText().toString());
        // Confirming the password opens no new session. The session id and last-interaction time
        // are unchanged, and the server has no history for the next session id.
        assertEquals(session, prefs().getInt("session_id", 0));
        assertEquals(lastInteraction, prefs().getString("last_interaction_time", ""));
        assertNull(server.loginHistory(session + 1));

        // The different-user button logs out. It starts a plain LoginActivity without the confirm
        // extra, finishes this one and clears the login prefs. The station is kept, giving "false
        // doctor false all false [ICU]".
        LoginActivity b = start(true);
        b.differentUserButton.performClick();
        Intent next = nextStarted(b);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("confirm_password"));
        assertTrue(b.isFinishing());
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("false  doctor false all false [ICU]", signedIn());
    }

    @Test
    public void loadingAnimationShowsWhileSigningIn() {
        LoginActivity a = login("9000000004", "doctor123");
        // The GIF is loaded into the image asynchronously, so the test waits for a GifDrawable
        // before counting its 8 frames.
        idleUntil(() -> a.loadingImage.getDrawable() instanceof GifDrawable);
        assertEquals(View.VISIBLE, a.loadingLayout.getVisibility());
        assertEquals(8, ((GifDrawable) a.loadingImage.getDrawable()).getFrameCount());
        idleUntil(() -> a.checkImage.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.loadingImage.getVisibility());
        assertEquals("Login Successful", a.messageText.getText().toString());
    }

    @Test
    public void locationIsSentWithTheHistoryAndGpsIsAskedFor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity a = start(false);
        // This is the callback the shadow captured when the activity started its location-settings
        // check.
        ResultCallback<LocationSettingsResult> check = ShadowSettingsCheck.callback;
        // A success status must start nothing.
        check.onResult(new LocationSettingsResult(new Status(0)));
        assertNull(shadowOf(a).peekNextStartedActivity());
        Intent settings = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        // A status carrying a resolution PendingIntent makes the activity start it for result with
        // request code 102. The settings intent can then also be read back as the next started
        // activity.
        check.onResult(new LocationSettingsResult(new Status(6, null, PendingIntent.getActivity(a, 0, settings, PendingIntent.FLAG_IMMUTABLE))));
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(102, asked.requestCode);
        assertEquals(settings.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        // Cancelling the settings screen brings up the GPS dialog. Its positive button runs the
        // check again, which leaves a different callback in the shadow.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS needs to be turned on to continue.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(check, ShadowSettingsCheck.callback);

        // A location simulated through the shadow LocationManager becomes _GeoLocation as
        // "latitude,longitude"; here 12.5 and 77.25 give "12.5,77.25".
        Location here = new Location("network");
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        shadowOf(a.locationManager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        a.phoneField.setText("9000000001*");
        a.passwordField.setText("admin123");
        a.loginCard.performClick();
        assertMainStarted(a);
        assertEquals("12.5,77.25", history().get("_GeoLocation"));

        LoginActivity b = start(false);
        // Delivering the cancel result directly and then pressing the dialog's negative button
        // finishes the activity.
        b.onActivityResult(102, Activity.RESULT_CANCELED, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
    }
}
