/*
 * Forwards any click to the activity's menu toggle through callOnClick, which runs the toggle's
 * own click listener; the adapter only supplies the activity.
 */
package app.ui;

import android.view.View;

import com.lanvomex.bedsideassistant.SecondActivity;

public class SecondActivityClickForwarder
        implements View.OnClickListener {
    public final SecondActivity.DrugChartAdapter owner;

    public SecondActivityClickForwarder(SecondActivity.DrugChartAdapter drugChartAdapter) {
        this.owner = drugChartAdapter;
    }

    @Override
    public void onClick(View v) {
        this.owner.activity.menuToggle.callOnClick();
    }
}
