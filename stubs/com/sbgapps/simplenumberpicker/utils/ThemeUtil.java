// Stand-in for the simplenumberpicker library's ThemeUtil: reads colours from the context's theme.
package com.sbgapps.simplenumberpicker.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtil {

    private ThemeUtil() {
    }

    /**
     * The theme's primary colour: the app's colorPrimary attribute when the theme sets it, else
     * android:colorPrimary; dark grey when the theme sets neither.
     */
    public static int getThemePrimaryColor(Context context) {
        int appAttr = context.getResources().getIdentifier("colorPrimary", "attr", context.getPackageName());
        Integer color = null;
        if (appAttr != 0) {
            color = resolveColor(context, appAttr);
        }
        if (color == null) {
            color = resolveColor(context, android.R.attr.colorPrimary);
        }
        return color != null ? color : Color.DKGRAY;
    }

    private static Integer resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return null;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            try {
                return context.getResources().getColor(value.resourceId, context.getTheme());
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        return null;
    }
}
