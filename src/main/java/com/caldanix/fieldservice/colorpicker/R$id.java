/*
 * Integer view identifiers for the color picker container, one swatch and the swatch's checkmark.
 */
package com.caldanix.fieldservice.colorpicker;

public final class R$id {
    public static final int color_picker = 2131296638;
    public static final int color_picker_checkmark = 2131296639;
    public static final int color_picker_swatch = 2131296640;
}
