// Stand-in for the string resources of the fourmob date-picker library, which the in-tree
// MagazinePickerView imports as a top-level class: each field points at the app's own resource.
package com.fourmob.datetimepicker;

public final class R$string {
    /** Format of a magazine issue label; it takes the issue number as its one argument. */
    public static final int issueNumber = com.caldanix.fieldservice.R.string.issueNumber;

    private R$string() {
    }
}
