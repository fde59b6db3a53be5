/*
 * Tests the vital-history and vital-entry screens against the in-process HospitalServer held in
 * the inherited server field. history() opens the history from the patient menu, waits for its
 * chart load and keeps the controller, so every test calls it first and later reloads the screen
 * with historyController.pause().resume(). entry() opens the entry screen from the history's menu
 * item 101. The chart helpers turn each data set back into "d<offset> <value>" strings or a tapped
 * marker text. Holding the server's monitor makes the server thread block on a request, which lets
 * a test overlap two loads.
 */
package com.lanvomex.bedsideassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VitalsTest extends NurseSignedInTest {
    /**
     * Set by history() and replaced on each call, so it always refers to the history screen opened
     * last. Tests pause and resume it to make that screen load its charts again.
     */
    private ActivityController<VitalHistoryActivity> historyController;

    /**
     * Keeps the current time of day, so callers use only the date fields or format a date-only
     * pattern.
     */
    private static Calendar day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return c;
    }

    /** The patient's screen with the extras MainActivity sends, its vital-history button, the history built and loaded. */
    private VitalHistoryActivity history(int patientId, int admissionId) {
        // The admission date is sent five days back in MM/dd/yyyy. The first test expects the
        // history to show it as its from-date in dd-MMM-yyyy.
        historyController = TestSupport.openFromPatientMenu(VitalHistoryActivity.class, R.id.buttonVitalHistory, patientId,
                admissionId, "John Carter", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(day(-5).getTime()));
        return loaded(historyController.get());
    }

    private static VitalHistoryActivity loaded(VitalHistoryActivity h) {
        // AsyncTask sets FINISHED only after onPostExecute has run on the main thread. idleUntil
        // keeps draining the main looper, so the charts are filled by the time this returns.
        TestSupport.idleUntil(() -> h.chartLoadTask.getStatus() == AsyncTask.Status.FINISHED);
        return h;
    }

    /** The history's menu item 101, the entry screen built from the started intent, its header loaded. */
    private static VitalEntryActivity entry(VitalHistoryActivity h) {
        // Clears earlier toasts so that an old one is not taken as this header's failure; the wait
        // below stops on either outcome.
        ShadowToast.reset();
        shadowOf(h).clickMenuItem(101);
        VitalEntryActivity e = Robolectric.buildActivity(VitalEntryActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
        // A failed header lookup shows a toast and leaves bedView empty, as the last test checks,
        // so waiting on bedView alone would time out.
        TestSupport.idleUntil(() -> e.bedView.length() > 0 || ShadowToast.getTextOfLatestToast() != null);
        return e;
    }

    /** A data set's points as "d-4 98.6": the point's x label as days from today, and its value. */
    private static String points(LineChart chart, int set) {
        LineData data = chart.getData();
        List<String> out = new ArrayList<>();
        for (Entry e : ((LineDataSet) data.getDataSets().get(set)).getYVals()) {
            // X labels are parsed as dd-MMM-yyyy in the default locale. DAYS.between(now, label)
            // is negative for past days, so a label four days ago gives "d-4".
            LocalDate d = LocalDate.parse(data.getXVals().get(e.getXIndex()), DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.getDefault()));
            out.add("d" + ChronoUnit.DAYS.between(LocalDate.now(), d) + " " + e.getVal());
        }
        return out.toString();
    }

    /** Taps a 1000x500 chart at (x, y) and returns the marker's text. */
    private static String tap(LineChart chart, float x, float y) {
        // The exact 1000x500 size fixes the chart's coordinates, so the pixel positions the tests
        // tap can be worked out from the viewport offsets.
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1000, 500);
        // Both events are needed because the chart picks a point only on ACTION_UP; the DOWN still
        // reaches onTouchEvent, which consumes it.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // The marker's text view is refreshed with the point nearest the tap.
        return ((TextView) chart.getMarkerView().findViewById(R.id.textView)).getText().toString();
    }

    private static String snackbarText(Activity activity) {
        // Runs the posted work that shows the Snackbar. Returns null when no Snackbar view is in
        // the activity.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void pickDate(View dateText, int fromToday) {
        dateText.performClick();
        // Clicking the date text is expected to open a DatePickerDialog, so the latest dialog is
        // cast to one.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = day(fromToday);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's callback and any load it starts be posted before the caller waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDateTime(VitalEntryActivity e, int fromToday, int hour, int minute) {
        pickDate(e.dateView, fromToday);
        e.timeView.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyChartsThePatientsVitalsAndTheMarkerShowsATappedValue() {
        VitalHistoryActivity h = history(1001, 5001);
        assertEquals("MRN: 1001", h.mrnText.getText().toString());
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(day(-5).getTime()), h.dateFromText.getText().toString());
        assertEquals("[d-4 98.6, d-3 99.1, d-2 100.2, d-1 98.9]", points(h.temperatureChart, 0));
        assertEquals("[d-4 130.0, d-3 128.0, d-2 135.0, d-1 124.0]", points(h.bloodPressureChart, 0));
        assertEquals("[d-4 85.0, d-3 82.0, d-2 88.0, d-1 80.0]", points(h.bloodPressureChart, 1));
        assertEquals("[d-4 78.0, d-3 82.0, d-2 90.0, d-1 76.0]", points(h.pulseChart, 0));
        assertEquals("[d-4 18.0, d-3 19.0, d-2 20.0, d-1 17.0]", points(h.respiratoryChart, 0));
        // The two O2 sets split each day's reading between them: a value sits in one set, and the
        // other set shows 0.0 for that day.
        assertEquals("[d-4 0.0, d-3 94.0, d-2 95.0, d-1 0.0]", points(h.o2SaturationChart, 0));
        assertEquals("[d-4 96.0, d-3 0.0, d-2 0.0, d-1 97.0]", points(h.o2SaturationChart, 1));
        assertEquals(View.VISIBLE, h.o2SaturationChart.getVisibility());
        assertEquals(View.GONE, h.noDataO2Saturation.getVisibility());

        // viewport offsets 65, 20, 40, 60 (100 at the bottom for BP): the third temperature point is the highest,
        // the last diastolic the lowest
        assertEquals("100.2", tap(h.temperatureChart, 65 + 895 * 2 / 3f, 20));
        // x=960 is 65+895, the right edge, where the last x-index lands when the chart has four
        // labels. y=400 is 500-100, the bottom of the plot, where the lowest value falls, so the
        // last diastolic 80 is nearest.
        assertEquals("80.0", tap(h.bloodPressureChart, 960, 400));
    }

    @Test
    public void pickingDatesReloadsTheChartsAndAnEmptyRangeShowsNoData() {
        VitalHistoryActivity h = history(1001, 5001);
        // While the monitor is held the server thread blocks inside its request, so the resume's
        // load is still running when the date is picked. The charts must end up showing the picked
        // range.
        synchronized (server) {   // the date is picked while the load that a resume starts still runs
            historyController.pause().resume();
            TestSupport.untilTheServerHoldsARequest();
            pickDate(h.dateFromText, -2);
        }
        loaded(h);
        // The picked date is shown with an unpadded day (d-MMM-yyyy), unlike the admission date's
        // dd-MMM-yyyy.
        assertEquals(new SimpleDateFormat("d-MMM-yyyy").format(day(-2).getTime()), h.dateFromText.getText().toString());
        assertEquals("[d-2 100.2, d-1 98.9]", points(h.temperatureChart, 0));
        assertEquals("[d-2 95.0, d-1 0.0]", points(h.o2SaturationChart, 0));

        // A to-date three days back falls before the from-date two days back, so the range is
        // empty.
        pickDate(h.dateToText, -3);
        loaded(h);
        assertEquals("No data available", snackbarText(h));
        for (View v : new View[]{h.temperatureChart, h.bloodPressureChart, h.pulseChart, h.respiratoryChart, h.o2SaturationChart})
            assertEquals(View.GONE, v.getVisibility());
        assertEquals(View.VISIBLE, h.noDataTemperature.getVisibility());
        assertEquals(View.VISIBLE, h.noDataO2Saturation.getVisibility());
    }

    @Test
    public void historyLoadFailuresOfferRetry() {
        // The working key is saved so it can be put back before the retry.
        String key = TestSupport.prefs().getString("api_key", "");
        TestSupport.prefs().edit().putString("api_key", "unknown").commit();
        VitalHistoryActivity h = history(1001, 5001);
        // The unknown key makes the load fail with this message, and the charts fall back to their
        // no-data views.
        assertEquals("Response unavailable", snackbarText(h));
        assertEquals(View.VISIBLE, h.noDataTemperature.getVisibility());

        TestSupport.prefs().edit().putString("api_key", key).commit();
        // The Snackbar's action reloads the charts with the restored key.
        h.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        loaded(h);
        assertEquals("[d-4 98.6, d-3 99.1, d-2 100.2, d-1 98.9]", points(h.temperatureChart, 0));

        server.stop();
        historyController.pause().resume();
        loaded(h);
        // With the server stopped the load cannot connect. The expected text keeps its leading
        // space.
        assertEquals(" Error occurred", snackbarText(h));
    }

    @Test
    public void aNewEntryFromTheHistoryMenuIsSavedClearsTheFormAndShowsInTheCharts() {
        VitalHistoryActivity h = history(1001, 5001);
        VitalEntryActivity e = entry(h);
        assertEquals("John Carter", e.nameView.getText().toString());
        assertEquals("Bed: A-01", e.bedView.getText().toString());

        // 23:15 yesterday is later than yesterday's existing reading, so the new point is appended
        // after it as a second d-1 point.
        pickDateTime(e, -1, 23, 15);
        e.temperatureInput.setText("99.5");
        e.bpSystolicInput.setText("140");
        e.bpDiastolicInput.setText("90");
        e.pulseInput.setText("88");
        e.respInput.setText("21");
        e.o2Input.setText("93");
        e.o2Checkbox.setChecked(true);
        e.weightInput.setText("79");
        // Menu item 101 saves the entry. The form clears only after a successful save, so an empty
        // temperature field marks that the save has finished.
        shadowOf(e).clickMenuItem(101);
        TestSupport.idleUntil(() -> e.temperatureInput.length() == 0);
        assertEquals("Vital Data Saved Successfully", snackbarText(e));
        assertEquals("", e.weightInput.getText().toString());
        assertFalse(e.o2Checkbox.isChecked());

        historyController.pause().resume();
        loaded(h);
        assertEquals("[d-4 98.6, d-3 99.1, d-2 100.2, d-1 98.9, d-1 99.5]", points(h.temperatureChart, 0));
        assertEquals("[d-4 85.0, d-3 82.0, d-2 88.0, d-1 80.0, d-1 90.0]", points(h.bloodPressureChart, 1));
        assertEquals("[d-4 78.0, d-3 82.0, d-2 90.0, d-1 76.0, d-1 88.0]", points(h.pulseChart, 0));
        assertEquals("[d-4 0.0, d-3 94.0, d-2 95.0, d-1 0.0, d-1 93.0]", points(h.o2SaturationChart, 0));
        // The checked o2Checkbox put 93 into the first O2 set and 0.0 into the second.
        assertEquals("[d-4 96.0, d-3 0.0, d-2 0.0, d-1 97.0, d-1 0.0]", points(h.o2SaturationChart, 1));
    }

    @Test
    public void entryRefusalsAndAnEntryWithoutChartedValues() {
        VitalHistoryActivity h = history(1001, 5001);
        VitalEntryActivity e = entry(h);
        shadowOf(e).clickMenuItem(101);
        assertEquals("Nothing to save. Enter a vital sign.", ShadowToast.getTextOfLatestToast());
        // PENDING shows that the empty form never started the insert task.
        assertEquals(AsyncTask.Status.PENDING, e.insertTask.getStatus());

        e.temperatureInput.setText("9x");
        shadowOf(e).clickMenuItem(101);
        // "9x" is sent but the save fails, and the form keeps the input so it can be corrected.
        TestSupport.idleUntil(() -> "Failed to save vital data".equals(snackbarText(e)));
        assertEquals("9x", e.temperatureInput.getText().toString());

        // weight and RBG alone, before yesterday's 08:00 entry: no chart gets a point, and the later points keep
        // their dates
        e.temperatureInput.setText("");
        e.weightInput.setText("80");
        e.rbgInput.setText("140");
        // 07:00 yesterday falls before the 08:00 reading named above.
        pickDateTime(e, -1, 7, 0);
        shadowOf(e).clickMenuItem(101);
        TestSupport.idleUntil(() -> e.weightInput.length() == 0);
        historyController.pause().resume();
        loaded(h);
        // Weight and RBG do not appear in any chart, so all points and their dates are unchanged.
        assertEquals("[d-4 98.6, d-3 99.1, d-2 100.2, d-1 98.9]", points(h.temperatureChart, 0));
        assertEquals("[d-4 130.0, d-3 128.0, d-2 135.0, d-1 124.0]", points(h.bloodPressureChart, 0));
        assertEquals("[d-4 96.0, d-3 0.0, d-2 0.0, d-1 97.0]", points(h.o2SaturationChart, 1));

        // an admission that is not the patient's: no header from the server
        VitalEntryActivity other = entry(history(1001, 5002));
        assertEquals("Patient details unavailable", ShadowToast.getTextOfLatestToast());
        // The header stays empty when the lookup fails.
        assertEquals("", other.bedView.getText().toString());
    }
}
