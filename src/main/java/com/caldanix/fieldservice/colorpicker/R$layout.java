/*
 * Integer resource identifiers of the color picker dialog layout and of one swatch's layout.
 */
package com.caldanix.fieldservice.colorpicker;

public final class R$layout {
    public static final int calendar_color_picker_dialog = 2131492929;
    public static final int calendar_color_picker_swatch = 2131492930;
}
