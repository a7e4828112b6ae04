// Stand-in for MPAndroidChart's Utils (2.x API): number formatting for chart labels.
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public abstract class Utils {

    /**
     * The number rounded to digitCount decimals, with the locale's thousands separator when
     * separateThousands is set (1234.5f, 0, true gives "1,235" in English).
     */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        NumberFormat format = NumberFormat.getNumberInstance();
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setRoundingMode(java.math.RoundingMode.HALF_UP);
        }
        format.setGroupingUsed(separateThousands);
        format.setMinimumFractionDigits(Math.max(0, digitCount));
        format.setMaximumFractionDigits(Math.max(0, digitCount));
        return format.format(number);
    }
}
