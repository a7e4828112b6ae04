// Stand-in for the textdrawable library's TextDrawable: a shape filled with a colour with a
// text drawn centred on it (white, sized to the bounds). builder().buildRoundRect(text, color,
// radius) gives a rounded rectangle with corners of the given radius in pixels.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import java.util.Arrays;

public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint;

    private TextDrawable(Shape shape, String text, int color) {
        super(shape);
        this.text = text != null ? text : "";
        getPaint().setColor(color);
        getPaint().setAntiAlias(true);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int width = r.width();
        int height = r.height();
        if (width <= 0 || height <= 0 || text.isEmpty()) {
            return;
        }
        // Half the shorter side, shrunk until the text fits the width with a small margin.
        float size = Math.min(width, height) / 2f;
        textPaint.setTextSize(size);
        float maxWidth = width * 0.9f;
        float measured = textPaint.measureText(text);
        if (measured > maxWidth) {
            textPaint.setTextSize(size * maxWidth / measured);
        }
        int count = canvas.save();
        canvas.translate(r.left, r.top);
        float baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, width / 2f, baseline, textPaint);
        canvas.restoreToCount(count);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    public static class Builder {

        Builder() {
        }

        /** A rounded rectangle in the given colour, corners of radius pixels, with the text on it. */
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            float[] radii = new float[8];
            Arrays.fill(radii, radius);
            return new TextDrawable(new RoundRectShape(radii, null, null), text, color);
        }
    }
}
