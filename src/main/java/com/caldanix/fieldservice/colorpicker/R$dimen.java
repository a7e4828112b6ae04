/*
 * Integer resource identifiers for the color swatch sizes and swatch margins, each in a large and
 * a small variant.
 */
package com.caldanix.fieldservice.colorpicker;

public final class R$dimen {
    public static final int color_swatch_large = 2131165362;
    public static final int color_swatch_margins_large = 2131165363;
    public static final int color_swatch_margins_small = 2131165364;
    public static final int color_swatch_small = 2131165365;
}
