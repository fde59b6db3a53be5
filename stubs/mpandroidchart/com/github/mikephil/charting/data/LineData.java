// Stand-in for MPAndroidChart 2.x, written for this project: only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<String> xVals;
    private final List<ILineDataSet> dataSets;

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
