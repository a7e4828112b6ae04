package com.caldanix.fieldservice.utils;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Text helpers.
 */
public class StringUtils {

    /**
     * True when the current default locale is written right to left (for example Arabic or
     * Hebrew), so layouts built in code should mirror.
     */
    public static boolean isRtlLayout() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
