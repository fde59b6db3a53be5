/*
 * Redraws one row of the patient list by calling notifyItemChanged on the adapter of the owning
 * task's activity, so position must still be a valid adapter position when run() executes.
 */
package app.ui;

import com.lanvomex.bedsideassistant.MainActivity;

public class ItemRefreshTask implements Runnable {

    public final MainActivity.ShortcutStatusTask owner;
    public final int position;

    public ItemRefreshTask(MainActivity.ShortcutStatusTask owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void run() {

        owner.activity.patientAdapter.notifyItemChanged(position);
    }
}
