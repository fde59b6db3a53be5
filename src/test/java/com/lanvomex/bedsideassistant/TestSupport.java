package com.lanvomex.bedsideassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.util.AppUtils;
import stub.HospitalServer;

/** Shared test plumbing: the replacement server in-process, the app's prefs, and a bounded wait on the main looper. */
public final class TestSupport {
    private TestSupport() {}

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
    }

    /** Starts the server on a free port and points the app at it with a key made for this device; clears the Snackbar queue. */
    public static HospitalServer startServer() throws Exception {
        // SnackbarManager is a process-wide singleton. A Snackbar left current by an earlier test would queue
        // this test's first one behind it, held only by a weak reference that a GC may clear.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"),
                "snackbarManager", null);
        HospitalServer server = HospitalServer.start(0);
        prefs().edit().putString("host_address", server.hostAddress())
                .putString("device_id", "test-device")
                .putString("api_key", server.createKey("test-device")).commit();
        return server;
    }

    /** Writes the prefs that LoginActivity writes after a sign-in. */
    public static void signIn(String username, boolean doctor, String nursingStation) {
        prefs().edit().putBoolean("is_logged_in", true).putString("username", username)
                .putBoolean("is_doctor", doctor).putString("nursing_station", nursingStation)
                .putInt("session_id", 1).commit();
        AppUtils.saveLastInteractionTime(RuntimeEnvironment.getApplication());
    }

    /** A patient's screen as MainActivity starts it (its extras), then the screen that one of its menu buttons starts. */
    public static <T extends Activity> ActivityController<T> openFromPatientMenu(Class<T> screen, int button,
            int patientId, int admissionId, String name, String admissionDate) {
        Intent patient = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                .putExtra("patient_ID", patientId).putExtra("admission_ID", admissionId).putExtra("patient_Name", name)
                .putExtra("admission_Date", admissionDate).putExtra("admission_time", "10:30")
                .putExtra("bed_ID", "A-01").putExtra("GenderAge", "Male / 56 Y");
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, patient).setup().get();
        second.menuToggle.performClick();
        second.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(second).getNextStartedActivity()).setup();
    }

    /** The day fromToday days after today (negative: before), in the given pattern. */
    public static String day(int fromToday, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    /** Lays the list out on a tall screen and returns the view of the row at position. */
    public static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the TextView with this id inside v. */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Pulls the list down: calls the listener the screen set on its SwipeRefreshLayout. */
    public static void swipe(SwipeRefreshLayout layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /** Pulls the list down, then again while the first pull's request waits for the held server. */
    public static void swipeAgainWhileLoading(HospitalServer server, SwipeRefreshLayout layout) {
        synchronized (server) {
            swipe(layout);
            untilTheServerHoldsARequest();
            swipe(layout);
        }
    }

    /**
     * Waits, inside synchronized (server), until a request waits for the server's answer, so that a
     * second load starts while the first is still running.
     */
    public static void untilTheServerHoldsARequest() {
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("hospital-server") && t.getState() == Thread.State.BLOCKED));
    }

    /** Idles the main looper until the condition holds (background tasks talk to the server on real threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
