package com.caldanix.fieldservice.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Helpers of the colour picker.
 */
public class Utils {

    public static class ColorUtils {

        /**
         * The colours offered by default, from the array R$array.default_color_choice_values.
         * Entries that are no colour are left out.
         */
        public static int[] colorChoice(Context context) {
            TypedArray array = context.getResources().obtainTypedArray(R$array.default_color_choice_values);
            try {
                int[] colors = new int[array.length()];
                int count = 0;
                for (int i = 0; i < array.length(); i++) {
                    try {
                        colors[count] = array.getColor(i, 0);
                        count++;
                    } catch (RuntimeException ignored) {
                        // Not a colour value.
                    }
                }
                if (count == colors.length) {
                    return colors;
                }
                int[] result = new int[count];
                System.arraycopy(colors, 0, result, 0, count);
                return result;
            } finally {
                array.recycle();
            }
        }
    }
}
