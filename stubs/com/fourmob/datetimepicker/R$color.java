// Stand-in for the colour resources of the fourmob date-picker library, which the in-tree
// MonthPickerView imports as a top-level class: each field points at the app's own resource.
package com.fourmob.datetimepicker;

public final class R$color {
    /** Text colour of a month cell that is not selected. */
    public static final int date_picker_text_normal = com.caldanix.fieldservice.R.color.date_picker_text_normal;

    private R$color() {
    }
}
