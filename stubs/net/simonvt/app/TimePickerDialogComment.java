// Stand-in for the app's TimePickerDialogComment in the simonvt package: an alert dialog holding a
// TimePicker and a comment field, with a title and button labels given as string resources; its
// positive button hands the picked hour, minute and comment to the caller's OnTimeSetListenerComment.
package net.simonvt.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.simonvt.widget.TimePicker;

public class TimePickerDialogComment extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListenerComment {
        void onTimeSetComment(TimePicker view, int hourOfDay, int minute, String comment);
    }

    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String COMMENT = "comment";

    private final TimePicker mTimePicker;
    private final EditText mComment;
    private final OnTimeSetListenerComment mCallback;

    public TimePickerDialogComment(Context context, OnTimeSetListenerComment callBack, int hourOfDay, int minute,
                                   String comment, int titleRes, int positiveRes, int negativeRes,
                                   boolean is24HourView) {
        super(context);
        mCallback = callBack;
        setTitle(titleRes);
        setButton(BUTTON_POSITIVE, context.getText(positiveRes), this);
        setButton(BUTTON_NEGATIVE, context.getText(negativeRes), (DialogInterface.OnClickListener) null);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        content.setPadding(padding, 0, padding, 0);

        mTimePicker = TimePickerDialog.newTimePicker(context, hourOfDay, minute, is24HourView);
        content.addView(mTimePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mComment = new EditText(context);
        mComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mComment.setText(comment == null ? "" : comment);
        content.addView(mComment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setView(content);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallback != null) {
            mTimePicker.clearFocus();
            mCallback.onTimeSetComment(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(),
                    mComment.getText().toString());
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
        state.putString(COMMENT, mComment.getText().toString());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTimePicker.setCurrentHour(savedInstanceState.getInt(HOUR));
        mTimePicker.setCurrentMinute(savedInstanceState.getInt(MINUTE));
        mComment.setText(savedInstanceState.getString(COMMENT, ""));
    }
}
