/*
 * Restricts typing in time fields. getInstance hands out one shared filter and reconfigures it on
 * each call. filter rebuilds the text an edit would produce and returns an empty replacement when
 * that text fails the pattern chosen by mbHhmm.
 */
package com.caldanix.fieldservice.ui;

import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Key listener for time fields: it accepts digits, '.' and ':' and rejects any edit whose resulting
 * text would not match the selected time pattern.
 */
public class TimeInputFilter extends NumberKeyListener {

    /**
     * Only one instance exists, so the mode and listener from the latest getInstance call apply to
     * every field that uses it.
     */
    private static TimeInputFilter sInstance;

    /**
     * The characters that are used.
     *
     * @see #getAcceptedChars
     */
    public static final char[] CHARACTERS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ':'
    };



    /**
     * An existing instance is reused, and its mode and listener are overwritten on each call.
     */
    public static TimeInputFilter getInstance(boolean bhhmm, OnErrorListener l) {
        if (sInstance != null) {
            sInstance.mbHhmm = bhhmm;
            sInstance.listener = l;
            return sInstance;
        }
        sInstance = new TimeInputFilter();
        sInstance.mbHhmm = bhhmm;
        sInstance.listener = l;

        return sInstance;
    }

    @Override
    protected char[] getAcceptedChars() {
        return CHARACTERS;
    }

    boolean mbHhmm;
    private OnErrorListener listener = null;

    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // Deletions have an empty source (end == start), so they are always accepted.
        if (end > start) {
            String sDest = dest.toString();
            // Example: dest "12:4" with the cursor at the end and source "5" gives "12:45".
            sDest = sDest.substring(0, dstart) + source.subSequence(start,end) + sDest .substring(dend);

            if (listener != null && sDest.compareTo("-") == 0) {
                listener.onNegativeButton();
            }
            if (mbHhmm) {
                // Example: "12:45" matches, but "12:75" fails because the digit after ':' must be
                // 0 to 5. The decimal pattern accepts "1.25" and rejects "1.255", which has three
                // digits after the point.
                if (!sDest.matches("[0123456789]*[:]?[0-5]?[0-9]?")) {
                    if (source instanceof Spanned)
                        return new SpannableString("");
                    else
                        return "";
                }
            } else if (!sDest.matches("[0123456789]*[\\.]?[0-9]?[0-9]?")) {
                if (source instanceof Spanned)
                    return new SpannableString("");
                else
                    return "";
            }
        }
        // Returning null keeps the source text exactly as typed.
        return null;
    }

    public interface OnErrorListener {
        public void onNegativeButton();
    }

    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
