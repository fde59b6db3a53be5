/*
 * Checks the splash screen's start-up paths: permissions, connecting to a typed host, and what a
 * stored sign-in leads to. launch grants the permissions, starts the screen and runs its main
 * looper for 450 ms. signedIn also starts the stub server if needed, signs a user in and backdates
 * the last interaction time to the chosen idle minutes. The splash screen works through delays on
 * the main looper and network calls in the background, so waitFor advances the looper clock while
 * it polls and next waits for a started activity. Tests that start a server leave it in the server
 * field, and the @After method stops it.
 */
package com.lanvomex.bedsideassistant;

import static com.lanvomex.bedsideassistant.TestSupport.idleUntil;
import static com.lanvomex.bedsideassistant.TestSupport.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.util.ApiClient;
import stub.HospitalServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * The three permissions the splash screen requests on its first start, in the order the
     * assertion expects.
     */
    static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO};
    final Application app = RuntimeEnvironment.getApplication();
    HospitalServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    SplashScreenActivity launch(Intent extras) {
        shadowOf(app).grantPermissions(PERMS);
        Intent i = new Intent(app, SplashScreenActivity.class);
        if (extras != null) i.putExtras(extras);
        SplashScreenActivity a = Robolectric.buildActivity(SplashScreenActivity.class, i).setup().get();
        // Lets the splash screen's 400 ms delay pass before the test goes on.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(450));
        return a;
    }

    /** Signs user in (session 1), idle for the given minutes, and starts the splash screen. */
    SplashScreenActivity signedIn(String user, int idleMinutes, Intent extras) throws Exception {
        if (server == null) server = TestSupport.startServer();
        TestSupport.signIn(user, false, "WARD-A");
        // Subtracting 5 extra seconds keeps the idle time just past the whole minutes, for example
        // 3 minutes gives 185 seconds ago and 20 minutes gives 1205 seconds ago.
        prefs().edit().putString("last_interaction_time", new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - idleMinutes * 60000L - 5000))).commit();
        return launch(extras);
    }

    /** Like TestSupport.idleUntil, but lets the main looper's clock run too (the splash screen waits 400 ms). */
    static void waitFor(BooleanSupplier condition) {
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    static Intent next(Activity a) {
        // Polls with the looper clock running, because the next screen is started only after the
        // splash delay.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static String snackbar(Activity a) {
        TextView t = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    static String status(SplashScreenActivity a) {
        return a.statusText.getText().toString();
    }

    /**
     * Positive maps to button1 and any other value to button2; idling the main looper afterwards
     * runs the work the click posts.
     */
    static void click(DialogInterface d, int button) {
        ((android.app.Dialog) d).findViewById(button == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1
                : android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartAsksPermissionsStoresDeviceIdAndShowsVersion() {
        SplashScreenActivity a = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // With no permissions granted, the first start asks for all three permissions.
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals("Version 1.0 (1)", a.versionText.getText().toString());
        shadowOf(app).grantPermissions(PERMS);
        // Request code 1 with three results of 0, which is PERMISSION_GRANTED, produces a device
        // id and shows the host address panel.
        a.onRequestPermissionsResult(1, PERMS, new int[]{0, 0, 0});
        assertFalse(prefs().getString("device_id", "").isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.constraintLayoutHostAddress).getVisibility());
    }

    @Test
    public void refusedPermissionsOfferTheAppSettings() {
        SplashScreenActivity a = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Takes out anything started during setup, so the next read returns only the settings
        // intent.
        shadowOf(a).getNextStartedActivity();
        // Results of -1 are PERMISSION_DENIED for all three permissions.
        a.onRequestPermissionsResult(1, PERMS, new int[]{-1, -1, -1});
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("You need to give permissions to continue. Do you want to go to app settings?",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        click(d, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.lanvomex.bedsideassistant", settings.getDataString());
        // Declining the dialog finishes the screen without storing a device id.
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertTrue(prefs().getString("device_id", "").isEmpty());
    }

    @Test
    public void typedHostConnectsStoresTheKeyAndGoesOnToLogin() throws Exception {
        server = HospitalServer.start(0);
        SplashScreenActivity a = launch(null);
        a.hostEditText.setText(server.hostAddress());
        a.hostEditText.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent login = next(a);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(server.hostAddress(), prefs().getString("host_address", ""));
        assertEquals(server.createKey(prefs().getString("device_id", "")), prefs().getString("api_key", ""));
    }

    @Test
    public void emptyOrDeadHostIsRefusedAndTheUserCanTryAgain() throws Exception {
        // A server that is started and then stopped gives an address where nothing answers.
        HospitalServer dead = HospitalServer.start(0);
        String deadHost = dead.hostAddress();
        dead.stop();
        server = HospitalServer.start(0);
        SplashScreenActivity a = launch(null);
        // Connect with an empty host only shows a prompt and starts no request.
        a.connectButton.performClick();
        assertEquals("Input Host Address", a.connectStatusText.getText().toString());
        a.hostEditText.setText(deadHost);
        a.connectButton.performClick();
        // While a request is running, the connect button reads Cancel.
        assertEquals("Cancel", a.connectButton.getText().toString());
        idleUntil(() -> "NoConnectionError".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Connect", a.connectButton.getText().toString());
        assertTrue(a.hostEditText.isEnabled());
        // A failed connection stores no host address and gives the button and the field back to
        // the user.
        assertEquals("", prefs().getString("host_address", ""));
        a.hostEditText.setText(server.hostAddress());
        a.connectButton.performClick();
        // Cancel at once: the answer is dropped, no key is stored and the host panel stays
        AtomicBoolean finished = new AtomicBoolean();
        // Records when Volley reports the request as finished, so the test waits for the cancelled
        // request to end before checking that nothing followed it.
        a.requestQueue.addRequestEventListener((r, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.set(true);
        });
        a.connectButton.performClick();
        waitFor(finished::get);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", prefs().getString("api_key", ""));
        assertEquals("Connect", a.connectButton.getText().toString());
        // After the cancel, a fresh Connect to the same host reaches login.
        a.connectButton.performClick();
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void notSignedInGoesStraightToLogin() throws Exception {
        server = TestSupport.startServer();
        SplashScreenActivity a = launch(null);
        Intent login = next(a);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void allowedUserUnder15MinutesIsWelcomedBackToMain() throws Exception {
        // A stored token not yet marked as updated is sent during start-up, and the flag is then
        // set with a "Token Updated" toast.
        prefs().edit().putString("token", "tok-1").putBoolean("token_updated", false).commit();
        SplashScreenActivity a = signedIn("nurse1", 3, null);
        idleUntil(() -> status(a).equals("Welcome back nurse1"));
        // The welcome text comes first, and MainActivity is started only after a further delay.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Token Updated", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("token_updated", false));
        Intent main = next(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNull(main.getExtras());
        assertTrue(a.isFinishing());

        // With a to_activity extra the screen skips the welcome text and passes the extra on to
        // MainActivity.
        Intent extras = new Intent().putExtra("to_activity", "NotificationsActivity");
        SplashScreenActivity b = signedIn("nurse1", 3, extras);
        idleUntil(b::isFinishing);
        assertNotEquals("Welcome back nurse1", status(b));
        main = shadowOf(b).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("NotificationsActivity", main.getStringExtra("to_activity"));
    }

    @Test
    public void idleTimeAsksWhoItIsOrForThePassword() throws Exception {
        // Twenty idle minutes bring up the time-out question, and confirming it leads to
        // MainActivity.
        SplashScreenActivity a = signedIn("nurse1", 20, null);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Time out", shadowOf(d).getTitle().toString());
        assertEquals("Are You nurse1?", shadowOf(d).getMessage().toString());
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Welcome back nurse1", status(a));
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());

        // Forty-five idle minutes skip the question and send the user to login to confirm the
        // password.
        SplashScreenActivity b = signedIn("nurse1", 45, null);
        idleUntil(() -> status(b).equals("Confirm password for nurse1"));
        Intent login = next(b);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("confirm_password", false));
    }

    @Test
    public void timeOutNoClosesTheSessionOnTheServerAndLogsOut() throws Exception {
        server = TestSupport.startServer();
        JSONObject q = new JSONObject().put("key", prefs().getString("api_key", "")).put("_UserID", "nurse1")
                .put("_NursingStation", "WARD-A").put("_DeviceID", "test-device");
        String res = new ApiClient().post(app, "login/WriteUserLoginHistoryBSA", q);
        // Reads the new session's id from the first element of the SessionID array in the answer.
        int session = new JSONObject(res).getJSONArray("SessionID").getJSONObject(0).getInt("SessionID");
        SplashScreenActivity a = signedIn("nurse1", 20, null);
        // Replaces the session id that signIn stored with the session just opened, so the log-out
        // below closes a session the server knows.
        prefs().edit().putInt("session_id", session).commit();
        String lastTime = prefs().getString("last_interaction_time", "");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent login = next(a);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("is_logged_in", true));
        assertEquals("", prefs().getString("username", "x"));
        assertEquals(0, prefs().getInt("session_id", -1));
        assertEquals("", prefs().getString("last_interaction_time", "x"));
        // The server records the session end as the last interaction time; dividing by 1000
        // compares whole seconds, the precision of the stored pattern.
        assertEquals(new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss").parse(lastTime).getTime() / 1000,
                server.sessionEnd(session).atZone(java.time.ZoneId.systemDefault()).toEpochSecond());
    }

    @Test
    public void refusedUsersSeeWhyAndCanPickADifferentUser() throws Exception {
        // Zero idle minutes go straight to the privilege check; the three users reach the two
        // refusal texts the assertions expect.
        SplashScreenActivity a = signedIn("noaccess", 0, null);
        idleUntil(() -> a.differentUserButton.getVisibility() == View.VISIBLE);
        assertEquals("Login failed.\nCurrent user doesn't have privilege.", status(a));
        SplashScreenActivity b = signedIn("expired1", 0, null);
        idleUntil(() -> b.differentUserButton.getVisibility() == View.VISIBLE);
        assertEquals("Login failed.\nUser Account Expired / Locked / Disabled", status(b));
        SplashScreenActivity c = signedIn("nobody", 0, null);
        idleUntil(() -> c.differentUserButton.getVisibility() == View.VISIBLE);
        assertEquals("Login failed.\nCurrent user doesn't have privilege.", status(c));
        assertEquals("Login failed. User doesn't have privilege.", snackbar(c));

        // session 1 is not open on the server: the log-out is refused and the user stays signed in
        c.differentUserButton.performClick();
        // waitFor is used rather than idleUntil, because the refused log-out shows its snackbar
        // only once the looper clock runs.
        waitFor(() -> "Empty Data".equals(snackbar(c)));
        assertTrue(prefs().getBoolean("is_logged_in", false));
        assertFalse(c.isFinishing());
    }

    @Test
    public void privilegeCheckServerErrorOffersRetry() throws Exception {
        server = TestSupport.startServer();
        // The port is kept so the server can come back where the stored host address points.
        int port = server.port();
        server.stop();
        SplashScreenActivity a = signedIn("nurse1", 0, null);
        idleUntil(() -> "Privilege check failed".equals(ShadowToast.getTextOfLatestToast()));
        // The snackbar text is compared after trimming the whitespace around it.
        assertEquals("Error occurred", snackbar(a).trim());
        assertEquals("", status(a));
        server = HospitalServer.start(port);
        // Stores a key from the restarted server for the device id that the tests sign in with.
        prefs().edit().putString("api_key", server.createKey("test-device")).commit();
        // Clicks the snackbar's action, which repeats the privilege check and this time reaches
        // MainActivity.
        a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
