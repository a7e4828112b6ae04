package com.caldanix.fieldservice.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.ui.ThemeManager;

/**
 * Colours of the current theme and helpers that tint views and bitmaps with them. Theme colours
 * are read from the context's theme attributes; a context without a themed attribute (for
 * example the application context used for notifications) falls back to the colour that
 * ThemeManager stores for the chosen theme colour.
 */
public class ColorUtils {

    /**
     * The accent colour of the theme colour chosen in the settings, whatever theme the context
     * carries.
     */
    public static int getThemeColor(Context context) {
        return ThemeManager.getThemeColor(context);
    }

    public static int getPrimaryColor(Context context) {
        return getAttributeColor(context, R.attr.colorPrimary, getThemeColor(context));
    }

    public static int getAccentColor(Context context) {
        return getAttributeColor(context, R.attr.colorAccent, getThemeColor(context));
    }

    /**
     * Status bar colour. Without a colorPrimaryDark attribute the primary colour darkened to 80%
     * is used.
     */
    public static int getSystemBarColor(Context context) {
        return getAttributeColor(context, R.attr.colorPrimaryDark, manipulateColor(getPrimaryColor(context), 0.8f));
    }

    /**
     * Floating action buttons use the accent colour.
     */
    public static int getFabColor(Context context) {
        return getAccentColor(context);
    }

    /**
     * Multiplies the red, green and blue parts by factor and keeps alpha. Below 1 darkens, above 1
     * lightens; each part is capped at 255. For example 0xFF808080 with 0.5 gives 0xFF404040.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    /**
     * Returns a new bitmap of the same size in which every visible pixel has the given colour and
     * the pixel's own alpha. The source bitmap is left unchanged.
     */
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        if (bitmap == null)
            return null;

        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Tints the image shown by the view; a later setImage... keeps the filter.
     */
    public static void tintImage(ImageView imageView, int color) {
        if (imageView == null)
            return;

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checked radio buttons and check boxes take the accent colour, unchecked ones a neutral grey.
     * A null button is ignored, so callers may pass findViewById results directly.
     */
    public static void tintCompoundButton(Context context, CompoundButton button) {
        if (button == null)
            return;

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { }
        };
        int[] colors = new int[] {
                getAccentColor(context),
                Color.GRAY
        };
        CompoundButtonCompat.setButtonTintList(button, new ColorStateList(states, colors));
    }

    /**
     * Resolves a colour attribute of the context's theme, either a direct colour value or a
     * reference to a colour resource. Returns fallback when the theme does not define it.
     */
    private static int getAttributeColor(Context context, int attr, int fallback) {
        try {
            TypedValue typedValue = new TypedValue();
            if (!context.getTheme().resolveAttribute(attr, typedValue, true))
                return fallback;

            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
                return typedValue.data;
            if (typedValue.resourceId != 0)
                return ContextCompat.getColor(context, typedValue.resourceId);
        } catch (Exception e) {
            LogToSD.write("ColorUtils.getAttributeColor", e.getMessage());
        }
        return fallback;
    }
}
