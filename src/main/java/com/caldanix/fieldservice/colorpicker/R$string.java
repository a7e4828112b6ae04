/*
 * Integer string resource identifiers for the picker's default title and for the plain and
 * selected swatch descriptions.
 */
package com.caldanix.fieldservice.colorpicker;

public final class R$string {
    public static final int color_picker_default_title = 2131886205;
    public static final int color_swatch_description = 2131886206;
    public static final int color_swatch_description_selected = 2131886207;
}
