package com.caldanix.fieldservice.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Helpers of the colour picker.
 */
public class Utils {

    public static class ColorUtils {

        /** The colours offered by default, from the array R$array.default_color_choice_values. */
        public static int[] colorChoice(Context context) {
            TypedArray array = context.getResources().obtainTypedArray(R$array.default_color_choice_values);
            int[] colors = new int[array.length()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = array.getColor(i, 0);
            }
            array.recycle();
            return colors;
        }
    }
}
