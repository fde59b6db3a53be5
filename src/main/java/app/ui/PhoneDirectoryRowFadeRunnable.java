/*
 * Runnable that flashes a contact row's background: it fades the background to 0.8 alpha over 350
 * ms, then to fully transparent over 400 ms. After the second fade it resets the activity's match
 * count to 0 and first match index to -1.
 */
package app.ui;

import com.lanvomex.bedsideassistant.PhoneDirectoryActivity;

public class PhoneDirectoryRowFadeRunnable implements Runnable {
    public final PhoneDirectoryActivity.ContactAdapter adapter;
    public final PhoneDirectoryActivity.ContactAdapter.ContactViewHolder holder;

    public PhoneDirectoryRowFadeRunnable(PhoneDirectoryActivity.ContactAdapter contactAdapter, PhoneDirectoryActivity.ContactAdapter.ContactViewHolder holder) {
        this.adapter = contactAdapter;
        this.holder = holder;
    }

    @Override public void run() {
        holder.backgroundLayout.animate()
                .alpha(0.8f)
                .setDuration(350)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        holder.backgroundLayout
                                .animate()
                                .alpha(0f)
                                .setDuration(400)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.activity.matchCount=0;
                                        adapter.activity.firstMatchIndex=-1;
                                    }
                                })
                                .start();
                    }
                }).start();

        // This line runs as soon as the animations are started, not when they finish, so the index
        // is cleared right away and again when the fade ends.
        adapter.activity.firstMatchIndex =-1;
    }
}
