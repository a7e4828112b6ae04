// Stand-in for MPAndroidChart's ComponentBase (2.x API): what axes and the legend share - whether
// they are drawn, and their text color and size.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = 0xFF000000;
    private float textSizeDp = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /** Text size in dp. */
    public float getTextSize() {
        return textSizeDp;
    }
}
