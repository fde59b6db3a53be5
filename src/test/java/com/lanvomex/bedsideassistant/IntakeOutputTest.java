/*
 * Robolectric tests of the intake/output screen, its two fragment tabs and the report screen it
 * opens, for John Carter, admitted five days ago. openIntakeOutput reaches the screen through the
 * patient menu as the app does. add fills one tab and waits until its Add button is enabled again,
 * so each assertion sees the outcome of that save. report opens the report through options item
 * 100 and waits on its progress bar. The server already holds entries for today and yesterday, so
 * report totals exceed what a test adds. Some tests stop the inherited server to reach the failure
 * paths.
 */
package com.lanvomex.bedsideassistant;

import static com.lanvomex.bedsideassistant.TestSupport.day;
import static com.lanvomex.bedsideassistant.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class IntakeOutputTest extends NurseSignedInTest {
    /** John Carter's screen as MainActivity starts it; its menu opens Intake/Output. */
    private static IntakeOutputActivity openIntakeOutput() {
        // The admission date is passed five days back in MM/dd/yyyy form, the same form
        // MainActivity puts in its extras.
        return TestSupport.openFromPatientMenu(IntakeOutputActivity.class, R.id.buttonIntakeOutput,
                1001, 5001, "John Carter", day(-5, "MM/dd/yyyy")).get();
    }

    /** Fills a tab (spinner item, type or remarks, volume) and taps Add, waiting for the save to finish. */
    private static void add(Fragment tab, int item, int textId, String text, String volume) {
        View v = tab.getView();
        ((Spinner) v.findViewById(R.id.spinner)).setSelection(item);
        ((EditText) v.findViewById(textId)).setText(text);
        ((EditText) v.findViewById(R.id.editTextVol)).setText(volume);
        v.findViewById(R.id.buttonAdd).performClick();
        // The wait is on the button's enabled state, so add also returns for saves refused before
        // reaching the server.
        TestSupport.idleUntil(() -> v.findViewById(R.id.buttonAdd).isEnabled());
    }

    /**
     * Looks the list up inside root. A fragment's view or the report's decor view each hold one
     * recyclerView.
     */
    private static View row(View root, int position) {
        return TestSupport.row(root.findViewById(R.id.recyclerView), position);
    }

    @Test
    public void intakeTabSavesAnIntakeAndListsItWithTheTotal() {
        IntakeOutputActivity io = openIntakeOutput();
        assertEquals("John Carter", text(io.getWindow().getDecorView(), R.id.textViewName));
        // The date field opens on today, written dd-MMM-yyyy.
        assertEquals(day(0, "dd-MMM-yyyy"), io.dateView.getText().toString());
        View tab = io.intakeFragment.getView();
        add(io.intakeFragment, 1, R.id.editTextType, "Water", "150");
        assertEquals("Intake Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("150 ML", text(tab, R.id.textViewTotalIntake));
        // A successful save clears the volume box, and the tab total counts the new 150 ml.
        assertEquals("", text(tab, R.id.editTextVol));
        // The newest entry is at position 0. Spinner item 1 on the intake tab is recorded as
        // "Oral".
        View r = row(tab, 0);
        assertEquals("Oral", text(r, R.id.textViewRecord));
        assertEquals("Water", text(r, R.id.textViewTypeOrRemarks));
        assertEquals("150 ml", text(r, R.id.textViewVol));
        // The date/time column joins today's date with the activity's timeText.
        assertEquals(day(0, "dd-MMM-yyyy") + " " + io.timeText, text(r, R.id.textViewDateTime));

        // a device in English (Ireland) writes a.m./p.m.; the entry still goes in at the time shown
        Locale.setDefault(Locale.forLanguageTag("en-IE"));
        io.timeView.setText("01:15 AM");
        add(io.intakeFragment, 1, R.id.editTextType, "Tea", "100");
        // The default is set back to US before the report opens, so only the save ran under en-IE.
        Locale.setDefault(Locale.US);
        IntakeOutputReportActivity report = report(io);
        // The report lists the Tea entry at 01:15 AM, the time typed into the field.
        assertEquals("01:15 AM", report.rows.stream().filter(x -> "Tea".equals(x.remarks)).findFirst().get().time);
    }

    @Test
    public void outputTabSavesAnOutputAndListsItWithTheTotal() {
        IntakeOutputActivity io = openIntakeOutput();
        View tab = io.outputFragment.getView();
        add(io.outputFragment, 1, R.id.editTextRemarks, "", "200");
        // Empty remarks hide the remarks view in that row.
        assertEquals(View.GONE, row(tab, 0).findViewById(R.id.textViewTypeOrRemarks).getVisibility());
        add(io.outputFragment, 2, R.id.editTextRemarks, "", "50");
        assertEquals("Output Saved Successfully", ShadowToast.getTextOfLatestToast());
        // Both saves count toward the total: 200 + 50 = 250. The later Vomitus entry sits at row
        // 0.
        assertEquals("250 ML", text(tab, R.id.textViewTotalOutput));
        View r = row(tab, 0);
        assertEquals("Vomitus", text(r, R.id.textViewRecord));
        assertEquals("50 ml", text(r, R.id.textViewVol));
        // a reused holder that hid its remarks shows them again for the next entry
        add(io.outputFragment, 3, R.id.editTextRemarks, "Drain fluid, serous", "30");
        r = row(tab, 0);
        assertEquals(View.VISIBLE, r.findViewById(R.id.textViewTypeOrRemarks).getVisibility());
        assertEquals("Drain fluid, serous", text(r, R.id.textViewTypeOrRemarks));
    }

    @Test
    public void tabsRefuseMissingInputsAndAVolumeTheServerRejects() {
        IntakeOutputActivity io = openIntakeOutput();
        View in = io.intakeFragment.getView(), out = io.outputFragment.getView();
        // Item 0 is no intake at all, so the save is refused with a toast before any field is
        // checked.
        add(io.intakeFragment, 0, R.id.editTextType, "Water", "100");
        assertEquals("Select an intake", ShadowToast.getTextOfLatestToast());
        add(io.intakeFragment, 2, R.id.editTextType, "", "100");
        assertEquals("This field is empty", ((EditText) in.findViewById(R.id.editTextType)).getError().toString());
        add(io.intakeFragment, 2, R.id.editTextType, "Saline", "");
        assertEquals("This field is empty", ((EditText) in.findViewById(R.id.editTextVol)).getError().toString());
        // A volume of "0" passes the empty-field checks but is refused by the server, so the tab
        // toasts a failure.
        add(io.intakeFragment, 2, R.id.editTextType, "Saline", "0");
        assertEquals("Failed to save intake", ShadowToast.getTextOfLatestToast());

        // The output tab checks no remarks field, since empty remarks saved fine in the output
        // test.
        add(io.outputFragment, 0, R.id.editTextRemarks, "", "100");
        assertEquals("Select an output", ShadowToast.getTextOfLatestToast());
        add(io.outputFragment, 1, R.id.editTextRemarks, "", "");
        assertEquals("This field is empty", ((EditText) out.findViewById(R.id.editTextVol)).getError().toString());
        add(io.outputFragment, 1, R.id.editTextRemarks, "", "0");
        assertEquals("Failed to save output", ShadowToast.getTextOfLatestToast());

        // No attempt saved anything, so both totals read 0 and both lists are empty.
        assertEquals("0 ML", text(in, R.id.textViewTotalIntake));
        assertEquals("0 ML", text(out, R.id.textViewTotalOutput));
        assertEquals(0, ((RecyclerView) in.findViewById(R.id.recyclerView)).getAdapter().getItemCount()
                + ((RecyclerView) out.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void tabsReportAnUnreachableServer() {
        IntakeOutputActivity io = openIntakeOutput();
        // With the server down, the two tabs report the failure differently: the intake tab toasts
        // the exception text, and the output tab toasts a failure and shows a snackbar.
        server.stop();
        add(io.intakeFragment, 1, R.id.editTextType, "Water", "100");
        assertEquals("Exception: Error occurred", ShadowToast.getTextOfLatestToast());
        add(io.outputFragment, 1, R.id.editTextRemarks, "", "100");
        assertEquals("Failed to save output", ShadowToast.getTextOfLatestToast());
        // The snackbar is looked for from the root view, since it is not inside the fragment's own
        // view.
        TestSupport.idleUntil(() -> io.outputFragment.getView().getRootView()
                .findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(" Error occurred", text(io.outputFragment.getView().getRootView(), com.google.android.material.R.id.snackbar_text));
    }

    private static IntakeOutputReportActivity report(IntakeOutputActivity io) {
        // Item 100 starts the report. The recorded Intent is then built into the report activity
        // by hand.
        io.onOptionsItemSelected(new RoboMenuItem(100));
        IntakeOutputReportActivity report = Robolectric.buildActivity(IntakeOutputReportActivity.class,
                shadowOf(io).getNextStartedActivity()).setup().get();
        waitFor(report);
        return report;
    }

    private static void waitFor(IntakeOutputReportActivity report) {
        // A gone progress bar is the sign that the report's load has ended, whether it succeeded
        // or failed.
        TestSupport.idleUntil(() -> report.progressBar.getVisibility() == View.GONE);
    }

    /**
     * Returns the first row whose type matches, or −1 when there is none.
     */
    private static int find(IntakeOutputReportActivity report, String type) {
        for (int i = 0; i < report.rows.size(); i++)
            if (type.equals(report.rows.get(i).type)) return i;
        return -1;
    }

    @Test
    public void reportListsTheSavedEntriesForTodayYesterdayAdmissionAndAPickedDay() {
        IntakeOutputActivity io = openIntakeOutput();
        // Spinner item 3 on each tab adds an NG Tube feed of 150 ml and a 200 ml output with
        // remarks Drain.
        add(io.intakeFragment, 3, R.id.editTextType, "Feed", "150");
        add(io.outputFragment, 3, R.id.editTextRemarks, "Drain", "200");
        IntakeOutputReportActivity report = report(io);
        View root = report.getWindow().getDecorView();
        assertEquals("Report: " + day(0, "dd-MMM-yyyy"), text(root, R.id.textViewReportDate));
        // Rows include the day headers, which is why "Today" is row 0 of five.
        assertEquals(5, report.rows.size());
        assertEquals("Today", text(row(root, 0), R.id.textViewHeader));
        View feed = row(root, find(report, "NG Tube"));
        assertEquals("150 ML", text(feed, R.id.textViewVolume));
        assertEquals("Feed", text(feed, R.id.textViewTypeRemark));
        // An entry saved with no remark shows "---".
        assertEquals("---", text(row(root, find(report, "Urine")), R.id.textViewTypeRemark));
        // The totals include entries the server already held: 650 − 150 = 500 ml of earlier
        // intake, and 500 − 200 = 300 ml of earlier output.
        assertEquals("650 ML", text(root, R.id.textViewTotalIntake));
        assertEquals("500 ML", text(root, R.id.textViewTotalOutput));

        // Yesterday's list has three rows, a header first, and its own totals.
        report.yesterdayCard.performClick();
        waitFor(report);
        assertEquals(3, report.rows.size());
        assertEquals("Yesterday", text(row(root, 0), R.id.textViewHeader));
        assertEquals("250 ML", text(root, R.id.textViewTotalIntake));
        assertEquals("400 ML", text(root, R.id.textViewTotalOutput));

        // The admission range runs from five days ago to today. Its 8 rows are yesterday's 3
        // followed by today's 5, so "Today" heads row 3. The output total is 400 + 500 = 900.
        report.admissionCard.performClick();
        waitFor(report);
        assertEquals("Report: " + day(-5, "dd-MMM-yyyy") + " To " + day(0, "dd-MMM-yyyy"), text(root, R.id.textViewReportDate));
        assertEquals(8, report.rows.size());
        assertEquals("Today", text(row(root, 3), R.id.textViewHeader));
        assertEquals("900 ML", text(root, R.id.textViewTotalOutput));

        // back to today: the holder at row 3, a header before, shows its entry
        report.todayCard.performClick();
        waitFor(report);
        // Row 3 was a header in the admission list. Its reused holder must now hide the header
        // part and show the entry card.
        View entry = row(root, 3);
        assertEquals(View.GONE, entry.findViewById(R.id.constraintLayoutHeader).getVisibility());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.cardViewListItem).getVisibility());
        assertEquals(report.rows.get(3).type, text(entry, R.id.textViewRecord));

        // The picker opens on today, so confirming it gives the same five rows as the Today card.
        report.selectCard.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(report);
        assertEquals("Report: " + day(0, "dd-MMM-yyyy"), text(root, R.id.textViewReportDate));
        assertEquals(5, report.rows.size());
        assertEquals("Today", text(row(root, 0), R.id.textViewHeader));

        // a card tapped while another report still loads shows its own rows alone
        synchronized (server) {
            report.admissionCard.performClick();
            TestSupport.untilTheServerHoldsARequest();
            report.todayCard.performClick();
        }
        waitFor(report);
        assertEquals(5, report.rows.size());
    }

    @Test
    public void reportShowsNoDataForAnEmptyDayAndToastsAServerFailure() {
        IntakeOutputReportActivity report = report(openIntakeOutput());
        report.selectCard.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -2);
        // Two days ago has no entries, so the list shows the no-data text and hides the totals.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(report);
        assertEquals("Report: " + day(-2, "dd-MMM-yyyy"), text(report.getWindow().getDecorView(), R.id.textViewReportDate));
        assertEquals(View.VISIBLE, report.noDataText.getVisibility());
        assertEquals(View.GONE, report.totalLayout.getVisibility());

        // A failed load toasts the exception and leaves the no-data text visible.
        server.stop();
        report.todayCard.performClick();
        waitFor(report);
        assertEquals("Exception: Error occurred", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, report.noDataText.getVisibility());
    }
}
