// Stand-in for MPAndroidChart's XAxis (2.x API): the label axis under a line chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public XAxis() {
    }
}
