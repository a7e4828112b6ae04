/*
 * Draws one colour choice as a round tinted image with a check mark on top, inside a FrameLayout
 * whose size the caller sets. The constructor inflates the swatch layout into this view, tints a
 * mutated copy of the swatch drawable, and builds the check mark in black or white depending on
 * the colour's brightness. setChecked only shows or hides the mark, and a tap passes the colour to
 * the listener given at construction.
 */
package com.caldanix.fieldservice.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One round colour of the colour picker (layout R$layout.calendar_color_picker_swatch). The chosen
 * colour carries a check mark; a tap reports the colour to the OnColorSelectedListener.
 */
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int mColor;
    private final ImageView mSwatchImage;
    private final ImageView mCheckmarkImage;
    private final OnColorSelectedListener mOnColorSelectedListener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mOnColorSelectedListener = listener;

        LayoutInflater.from(context).inflate(R$layout.calendar_color_picker_swatch, this);
        // The swatch layout fills this view, whose size the picker sets.
        if (getChildCount() == 1) {
            getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        mSwatchImage = (ImageView) findViewById(R$id.color_picker_swatch);
        mCheckmarkImage = (ImageView) findViewById(R$id.color_picker_checkmark);

        // mutate() gives this swatch its own drawable state, so tinting it does not recolour other
        // swatches loaded from the same resource.
        Drawable swatch = context.getResources().getDrawable(R$drawable.calendar_color_picker_swatch).mutate();
        // SRC_ATOP keeps the drawable's own alpha, so only its round shape takes the colour and
        // the corners stay transparent.
        swatch.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // The round swatch has no size of its own and fills the swatch view.
        mSwatchImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mSwatchImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mSwatchImage.setImageDrawable(swatch);
        mCheckmarkImage.setImageDrawable(createCheckmark(context, color));
        // An unchecked swatch sets the mark to GONE, not just invisible.
        setChecked(checked);
        setOnClickListener(this);
    }

    public void setChecked(boolean checked) {
        mCheckmarkImage.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Without a listener, a tap does nothing.
        if (mOnColorSelectedListener != null) {
            mOnColorSelectedListener.onColorSelected(mColor);
        }
    }

    /** A check mark drawn in white, or in black on light colours, so it shows on the swatch. */
    private static Drawable createCheckmark(Context context, int color) {
        float size = 24f;
        Path path = new Path();
        path.moveTo(5f, 12.5f);
        path.lineTo(10f, 17.5f);
        path.lineTo(19.5f, 7f);
        // PathShape scales the 24 by 24 path space to whatever bounds the drawable is given.
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, size, size));
        Paint paint = drawable.getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        // This is weighted brightness from 0 to 1. Yellow (255,255,0) gives 0.886, above 0.7, so
        // its mark is black; pure red gives 0.299, so its mark is white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        paint.setColor(luminance > 0.7 ? Color.BLACK : Color.WHITE);
        // The mark is 24dp, for example 48 px at density 2.
        int px = (int) (size * context.getResources().getDisplayMetrics().density);
        drawable.setIntrinsicWidth(px);
        drawable.setIntrinsicHeight(px);
        return drawable;
    }
}
