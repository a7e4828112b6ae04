/*
 * Integer resource identifier of the drawable used for a color picker swatch.
 */
package com.caldanix.fieldservice.colorpicker;

public final class R$drawable {
    public static final int calendar_color_picker_swatch = 2131230955;
}
