// Stand-in for the simplenumberpicker library's DecimalPickerDialog: an androidx DialogFragment
// with a number keypad (digits, a decimal point unless natural, a sign key when relative, delete).
// OK hands the entered number with the builder's reference to the DecimalPickerHandler that is
// the parent fragment or the activity.
package com.sbgapps.simplenumberpicker.decimal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;

public class DecimalPickerDialog extends DialogFragment {
    static final String TAG = "DecimalPickerDialog";

    private static final String ARG_REFERENCE = "ARG_REFERENCE";
    private static final String ARG_NATURAL = "ARG_NATURAL";
    private static final String ARG_RELATIVE = "ARG_RELATIVE";
    private static final String ARG_INITIAL_VALUE = "ARG_INITIAL_VALUE";
    private static final String ARG_THEME = "ARG_THEME";
    private static final String STATE_TEXT = "STATE_TEXT";
    private static final int MAX_DIGITS = 9;

    private int reference;
    private boolean natural;
    private boolean relative;
    /** The number as typed: an optional leading '-', digits, at most one '.'. */
    private final StringBuilder entry = new StringBuilder();
    private TextView display;

    public DecimalPickerDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        reference = args.getInt(ARG_REFERENCE);
        natural = args.getBoolean(ARG_NATURAL);
        relative = args.getBoolean(ARG_RELATIVE);
        entry.setLength(0);
        if (savedInstanceState != null) {
            entry.append(savedInstanceState.getString(STATE_TEXT, ""));
        } else {
            entry.append(initialText(args.getFloat(ARG_INITIAL_VALUE)));
        }
    }

    private String initialText(float value) {
        if (value == 0f || (!relative && value < 0f)) {
            return "";
        }
        if (natural || value == (long) value) {
            return Long.toString((long) value);
        }
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TEXT, entry.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int theme = requireArguments().getInt(ARG_THEME);
        Context context = theme != 0 ? new ContextThemeWrapper(requireActivity(), theme) : requireActivity();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 16);
        root.setPadding(pad, pad, pad, 0);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        display = new TextView(context);
        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        display.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        display.setSingleLine(true);
        header.addView(display, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button delete = new Button(context);
        delete.setText("\u232B");
        delete.setContentDescription("delete");
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entry.length() > 0) {
                    entry.setLength(entry.length() - 1);
                    updateDisplay();
                }
            }
        });
        delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                entry.setLength(0);
                updateDisplay();
                return true;
            }
        });
        header.addView(delete, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(header);

        GridLayout keypad = new GridLayout(context);
        keypad.setColumnCount(3);
        String[] keys = {"7", "8", "9", "4", "5", "6", "1", "2", "3",
                relative ? "\u00B1" : "", "0", natural ? "" : "."};
        for (final String key : keys) {
            Button button = new Button(context);
            button.setText(key);
            button.setEnabled(!key.isEmpty());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(key);
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            keypad.addView(button, params);
        }
        root.addView(keypad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        updateDisplay();

        return new AlertDialog.Builder(context)
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliver();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void onKey(String key) {
        boolean negative = entry.length() > 0 && entry.charAt(0) == '-';
        int digits = 0;
        for (int i = 0; i < entry.length(); i++) {
            if (Character.isDigit(entry.charAt(i))) {
                digits++;
            }
        }
        switch (key) {
            case "\u00B1":
                if (negative) {
                    entry.deleteCharAt(0);
                } else {
                    entry.insert(0, '-');
                }
                break;
            case ".":
                if (entry.indexOf(".") < 0) {
                    if (digits == 0) {
                        entry.append('0');
                    }
                    entry.append('.');
                }
                break;
            default:
                if (digits < MAX_DIGITS) {
                    entry.append(key);
                }
                break;
        }
        updateDisplay();
    }

    private void updateDisplay() {
        if (display != null) {
            display.setText(entry.length() == 0 ? "0" : entry.toString());
        }
    }

    /** The entered number; an empty entry, a lone sign or a trailing point count as written. */
    float getValue() {
        String text = entry.toString();
        if (text.isEmpty() || text.equals("-")) {
            return 0f;
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return Float.parseFloat(text);
    }

    private void deliver() {
        float value = getValue();
        DecimalPickerHandler handler = null;
        if (getParentFragment() instanceof DecimalPickerHandler) {
            handler = (DecimalPickerHandler) getParentFragment();
        } else if (getActivity() instanceof DecimalPickerHandler) {
            handler = (DecimalPickerHandler) getActivity();
        }
        if (handler == null) {
            Log.w(TAG, "No DecimalPickerHandler for picked value " + value);
            return;
        }
        handler.onDecimalNumberPicked(reference, value);
    }

    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static class Builder {
        private int reference;
        private boolean natural;
        private boolean relative;
        private float initialValue;
        private int theme;

        public Builder() {
        }

        /** The id handed back with the picked value. */
        public Builder setReference(int reference) {
            this.reference = reference;
            return this;
        }

        /** True allows whole numbers only (no decimal point). */
        public Builder setNatural(boolean natural) {
            this.natural = natural;
            return this;
        }

        /** True allows negative numbers (a sign key). */
        public Builder setRelative(boolean relative) {
            this.relative = relative;
            return this;
        }

        public Builder setInitialValue(float initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        /** Style the keypad is drawn with; 0 keeps the activity's theme. */
        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public DecimalPickerDialog create() {
            Bundle args = new Bundle();
            args.putInt(ARG_REFERENCE, reference);
            args.putBoolean(ARG_NATURAL, natural);
            args.putBoolean(ARG_RELATIVE, relative);
            args.putFloat(ARG_INITIAL_VALUE, initialValue);
            args.putInt(ARG_THEME, theme);
            DecimalPickerDialog dialog = new DecimalPickerDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }
}
