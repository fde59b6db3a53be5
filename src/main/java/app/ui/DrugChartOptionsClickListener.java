/*
 * Handles a tap on a row's options view in the to-be-done list by opening a popup menu anchored
 * there. When the done entry is chosen, it stores that dose's chart id on the fragment, cancels
 * any running status update, and starts a fresh UpdateDrugChartStatusTask, which reads the stored
 * id.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.lanvomex.bedsideassistant.DrugChartTabbedActivity;
import com.lanvomex.bedsideassistant.R;

public class DrugChartOptionsClickListener implements View.OnClickListener {
    public final DrugChartToBeDoneFragment.DrugChartToBeDoneAdapter adapter;
    public final DrugChartToBeDoneFragment.DrugChartToBeDoneAdapter.DrugChartToBeDoneViewHolder holder;
    /**
     * Row index captured when the row was bound; it is used to look up the dose only when the menu
     * item is picked.
     */
    public final int position;

    public DrugChartOptionsClickListener(DrugChartToBeDoneFragment.DrugChartToBeDoneAdapter adapter, DrugChartToBeDoneFragment.DrugChartToBeDoneAdapter.DrugChartToBeDoneViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popup = new PopupMenu(adapter.fragment.context, holder.optionsView);
        popup.inflate(R.menu.drug_chart_options_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Other menu entries are not handled; returning false leaves them to default
                // handling.
                if (menuItem.getItemId() != R.id.menuDone) {
                    return false;
                }
                DrugChartTabbedActivity.DoseItem doseItem = adapter.doses.get(position);
                // Must be set before the task starts, because doInBackground reads drugChartId
                // from the fragment rather than taking a parameter.
                adapter.fragment.drugChartId = doseItem.dcId;
                if (adapter.fragment.statusUpdateTask.getStatus() == AsyncTask.Status.RUNNING)
                    adapter.fragment.statusUpdateTask.cancel(true);
                adapter.fragment.statusUpdateTask = adapter.fragment.new UpdateDrugChartStatusTask();
                // SERIAL_EXECUTOR runs queued tasks one at a time.
                adapter.fragment.statusUpdateTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                return true;
            }
        });

        popup.show();
    }
}
