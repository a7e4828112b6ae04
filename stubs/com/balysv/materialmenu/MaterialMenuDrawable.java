// Stand-in for the materialmenu library's MaterialMenuDrawable: a 24dp navigation icon drawn with
// lines in one colour, in the shape of its IconState (burger or X), with the line width of its
// Stroke.
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {

    /**
     * Only BURGER and X here, while the library's IconState also has ARROW and CHECK.
     */
    public enum IconState {
        BURGER, X
    }

    /**
     * Only REGULAR here, while the library's Stroke also has THIN and EXTRA_THIN.
     */
    public enum Stroke {
        REGULAR(3);

        final int widthDp;

        Stroke(int widthDp) {
            this.widthDp = widthDp;
        }
    }

    /** Lines of each state as x1, y1, x2, y2 on a 24 x 24 grid. */
    private static final float[] BURGER_LINES = {3, 6, 21, 6, 3, 12, 21, 12, 3, 18, 21, 18};
    private static final float[] X_LINES = {5, 5, 19, 19, 19, 5, 5, 19};

    private static final int SIZE_DP = 24;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private IconState iconState = IconState.BURGER;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        size = Math.round(SIZE_DP * density);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.widthDp * density);
    }

    public void setIconState(IconState iconState) {
        if (iconState != null && iconState != this.iconState) {
            this.iconState = iconState;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        float[] lines = iconState == IconState.X ? X_LINES : BURGER_LINES;
        Rect bounds = getBounds();
        float side = Math.min(bounds.width(), bounds.height());
        if (side <= 0) {
            return;
        }
        float scale = side / 24f;
        float left = bounds.left + (bounds.width() - side) / 2f;
        float top = bounds.top + (bounds.height() - side) / 2f;
        float[] points = new float[lines.length];
        for (int i = 0; i < lines.length; i += 2) {
            points[i] = left + lines[i] * scale;
            points[i + 1] = top + lines[i + 1] * scale;
        }
        canvas.drawLines(points, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
