// Stand-in for MPAndroidChart's YAxis (2.x API): a value axis at the left or right of a chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private boolean startAtZero = true;

    public YAxis() {
    }

    /** When set the axis range always includes 0; otherwise it fits the data. */
    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public boolean isStartAtZeroEnabled() {
        return startAtZero;
    }
}
