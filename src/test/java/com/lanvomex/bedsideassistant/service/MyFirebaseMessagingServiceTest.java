/*
 * Tests the push-message service as the messaging library calls it: onMessageReceived and
 * onNewToken are called directly on a service built by Robolectric. setUp first creates the
 * manifest's content providers so FirebaseApp exists, then starts the HospitalServer through
 * TestSupport, which points the prefs at it, and only then builds the service. Results are checked
 * in the notification manager, the notification_count, token and token_updated prefs, and in the
 * intents the splash screen starts. PhoneLog makes Log.d reject a null message as a device does,
 * so a null log message fails the test.
 */
package com.lanvomex.bedsideassistant.service;

import static com.lanvomex.bedsideassistant.TestSupport.idleUntil;
import static com.lanvomex.bedsideassistant.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvomex.bedsideassistant.MainActivity;
import com.lanvomex.bedsideassistant.SplashScreenActivity;
import com.lanvomex.bedsideassistant.TestSupport;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.HospitalServer;

/** Push messages: the service driven as firebase-messaging drives it, on a Firebase set up from the app's manifest and res. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyFirebaseMessagingServiceTest.PhoneLog.class)
public class MyFirebaseMessagingServiceTest {

    /** Log as on a phone, where a null message throws ("println needs a message"); Robolectric's ShadowLog takes it. */
    @Implements(Log.class)
    public static class PhoneLog extends ShadowLog {
        /**
         * Only d(String, String) is replaced; the other Log methods keep ShadowLog's behaviour.
         */
        @Implementation
        protected static int d(String tag, String msg) {
            if (msg == null) throw new NullPointerException("println needs a message");
            return ShadowLog.d(tag, msg);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HospitalServer server;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        // A phone installs the manifest's content providers (FirebaseInitProvider) before the app runs; Robolectric 4.18 doesn't.
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        // Grants these three permissions to the application before any app code runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        server = TestSupport.startServer();
        // setupService creates the service and runs its onCreate, so it is ready for the direct
        // calls the tests make.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp. The next test's startServer opens a new one on a free
        // port.
        server.stop();
    }

    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("740358162904@gcm.googleapis.com");
        // Arguments pair up as key, value. An odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        return builder.build();
    }

    private SplashScreenActivity startSplash(Intent intent) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // Advances the main looper's clock by 400 ms, so work the splash posts with a delay up to
        // that runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return splash;
    }

    @Test
    public void messageWhileSignedInPostsANotificationWhoseTapOpensNotifications() throws Exception {
        TestSupport.signIn("nurse1", false, "WARD-A");
        service.onMessageReceived(message("title", "Bed 4", "message", "Vitals due at 10:00"));

        // get(0) is the first notification posted; the message fills its title and text.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Bed 4", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vitals due at 10:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The count is read only after 500 ms of main-looper time, so that posted work updating it
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, prefs().getInt("notification_count", 0));

        // Sending the PendingIntent starts the activity it wraps, and Robolectric records that
        // start on the application.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("NotificationsActivity", tap.getStringExtra("to_activity"));
        // The splash checks the user with the server and hands to_activity on to the home screen.
        SplashScreenActivity splash = startSplash(tap);
        // The splash finishes only after its background check with the server, so the wait has to
        // idle the looper.
        idleUntil(splash::isFinishing);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("NotificationsActivity", home.getStringExtra("to_activity"));
    }

    @Test
    public void messageSignedOutOrWithoutTitleOrTextShowsNothing() {
        // signIn has not been called yet in this test, so is_logged_in is unset.
        service.onMessageReceived(message("title", "Bed 4", "message", "Vitals due"));
        assertNothingPosted();

        TestSupport.signIn("nurse1", false, "WARD-A");
        // A message with a title but no text, and then one with text but no title.
        service.onMessageReceived(message("title", "Bed 4"));
        service.onMessageReceived(message("message", "Vitals due"));
        assertNothingPosted();
    }

    private void assertNothingPosted() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // size() counts the posted notifications; zero, with the count pref untouched, means
        // nothing was shown.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(0, prefs().getInt("notification_count", 0));
    }

    @Test
    public void newTokenWhileSignedInIsStoredSubscribedAndMarkedUpdatedByTheSplash() throws Exception {
        TestSupport.signIn("nurse1", false, "WARD-A");
        // The library calls onNewToken on a worker thread of its own.
        CompletableFuture.runAsync(() -> service.onNewToken("fcm-token-1")).get();
        assertEquals("fcm-token-1", prefs().getString("token", ""));
        // A new token is stored with token_updated false; the splash run below sets it to true.
        assertFalse(prefs().getBoolean("token_updated", true));
        idleUntil(() -> ShadowToast.showedToast("You need to restart the application to apply new changes."));
        // firebase-messaging queues the "allUsers" subscription (it waits there: no Play services, no Google host).
        idleUntil(() -> FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", 0)
                .getString("topic_operation_queue", "").contains("S!allUsers"));

        // A plain start with no to_activity extra.
        startSplash(new Intent(app, SplashScreenActivity.class));
        idleUntil(() -> prefs().getBoolean("token_updated", false));
        idleUntil(() -> ShadowToast.showedToast("Token Updated"));
    }
}
