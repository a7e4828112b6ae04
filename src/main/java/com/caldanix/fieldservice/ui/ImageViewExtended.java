/*
 * An ImageView that reports a hit rectangle grown by a fixed 15 dp margin on every side, for
 * parents that read it.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewExtended extends ImageView {
    // increase clickable area
    private final int extra = (int) (15 * getContext().getResources().getDisplayMetrics().density + 0.5f);

    public ImageViewExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void getHitRect(Rect outRect) {
        super.getHitRect(outRect);
        // Null output is left untouched.
        if (outRect == null) {
            return;
        }

        outRect.bottom += extra;
        outRect.left -= extra;
        outRect.right += extra;
        outRect.top -= extra;
    }
}
