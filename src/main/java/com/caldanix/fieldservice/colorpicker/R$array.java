/*
 * Holds the integer resource identifier of the color picker's default color choice values array.
 */
package com.caldanix.fieldservice.colorpicker;

public final class R$array {
    public static final int default_color_choice_values = 2130903041;
}
