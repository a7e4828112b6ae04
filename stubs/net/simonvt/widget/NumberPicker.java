// Stand-in for the simonvt NumberPicker backport (the app's fork with an edit switch and a
// long-press handler): the platform NumberPicker wheel, whose typed input can be switched off and
// whose long press on the shown value is handed to an IOnLongpress instead of opening the keyboard.
package net.simonvt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class NumberPicker extends android.widget.NumberPicker {

    public interface IOnLongpress {
        void onLongPress();
    }

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** With false the value can only be scrolled, not typed in. */
    public void setEditEnabled(boolean enabled) {
        setInputEnabled(this, enabled);
    }

    private static void setInputEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                EditText input = (EditText) child;
                input.setFocusable(enabled);
                input.setFocusableInTouchMode(enabled);
                input.setCursorVisible(enabled);
                input.setLongClickable(enabled);
            } else if (child instanceof ViewGroup) {
                setInputEnabled((ViewGroup) child, enabled);
            }
        }
    }

    /** A long press on the picker calls the handler (null removes it). */
    public void setOnLongPressHandler(final IOnLongpress handler) {
        if (handler == null) {
            setOnLongClickListener(null);
            return;
        }
        setLongClickable(true);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handler.onLongPress();
                return true;
            }
        });
    }
}
