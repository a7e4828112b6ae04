// Stand-in for the fourmob date-picker library's DatePickerController: what a picker view asks of
// the dialog that holds it (the selected day, picking a day, being told when the date changes).
package com.fourmob.datetimepicker.date;

public interface DatePickerController {

    /** The date the dialog has selected now. */
    SimpleMonthAdapter.CalendarDay getSelectedDay();

    /** Called by a picker view when the user picks a day (month is zero-based). */
    void onDayOfMonthSelected(int year, int month, int day);

    /** The listener's onDateChanged() is called each time the selected date changes. */
    void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);
}
