// Stand-in for MPAndroidChart 2.x, written for this project: only the members the app calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    protected float granularity = 1f;
    protected boolean granularityEnabled = false;

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }
}
