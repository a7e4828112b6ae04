// Stand-in for the simplenumberpicker library's DecimalPickerHandler: what the activity (or
// parent fragment) showing a DecimalPickerDialog implements to receive the picked number.
package com.sbgapps.simplenumberpicker.decimal;

public interface DecimalPickerHandler {
    /** reference is the id given to the Builder, decimal the number the user entered. */
    void onDecimalNumberPicked(int reference, float decimal);
}
