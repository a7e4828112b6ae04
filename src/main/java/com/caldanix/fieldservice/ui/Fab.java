package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;

/**
 * Round floating action button: a filled circle in the colour given to setColor with the bitmap
 * given to setDrawable in its centre. When it listens to a list (listenTo), it slides out of sight
 * while the list is scrolled down and comes back as soon as it is scrolled up.
 */
public class Fab extends View {

    private static final int SIZE_DP = 56;
    private static final int SHADOW_DP = 3;

    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect mBitmapSrc = new Rect();
    private final RectF mBitmapDst = new RectF();
    private Bitmap mBitmap;
    private int mColor = 0xFF2196F3;
    private boolean mHidden = false;

    public Fab(Context context) {
        super(context);
        init();
    }

    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Fab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(true);
        // Needed for the shadow layer of the circle.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        applyColor();
    }

    public void setColor(int color) {
        mColor = color;
        applyColor();
        invalidate();
    }

    public void setDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    /**
     * Hides the button while the list scrolls towards its end and shows it again when it scrolls
     * back. Replaces any scroll listener the list had.
     */
    public void listenTo(AbsListView listView) {
        if (listView == null) {
            return;
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirst = -1;
            private int mLastTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View first = view.getChildCount() > 0 ? view.getChildAt(0) : null;
                int top = first == null ? 0 : first.getTop();
                if (mLastFirst != -1) {
                    if (firstVisibleItem > mLastFirst || (firstVisibleItem == mLastFirst && top < mLastTop - 2)) {
                        hide();
                    } else if (firstVisibleItem < mLastFirst || (firstVisibleItem == mLastFirst && top > mLastTop + 2)) {
                        show();
                    }
                }
                mLastFirst = firstVisibleItem;
                mLastTop = top;
            }
        });
    }

    /** Slides the button back into sight. */
    public void show() {
        if (mHidden) {
            mHidden = false;
            animate().translationY(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(200).start();
        }
    }

    /** Slides the button down out of sight; it stays touchable only where it is visible. */
    public void hide() {
        if (!mHidden) {
            mHidden = true;
            int distance = getHeight() + getBottomMargin();
            animate().translationY(distance).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(200).start();
        }
    }

    private int getBottomMargin() {
        if (getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams) {
            return ((android.view.ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
        }
        return 0;
    }

    private void applyColor() {
        mButtonPaint.setStyle(Paint.Style.FILL);
        mButtonPaint.setColor(mColor);
        float shadow = SHADOW_DP * getResources().getDisplayMetrics().density;
        mButtonPaint.setShadowLayer(shadow, 0f, shadow / 2f, Color.argb(100, 0, 0, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) ((SIZE_DP + 2 * SHADOW_DP) * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float shadow = SHADOW_DP * getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - shadow;
        canvas.drawCircle(cx, cy, radius, mButtonPaint);

        if (mBitmap != null) {
            // The bitmap keeps its aspect ratio and fits into half of the circle.
            float max = radius;
            float scale = Math.min(1f, Math.min(max / mBitmap.getWidth(), max / mBitmap.getHeight()));
            float w = mBitmap.getWidth() * scale;
            float h = mBitmap.getHeight() * scale;
            mBitmapSrc.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mBitmapDst.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
            canvas.drawBitmap(mBitmap, mBitmapSrc, mBitmapDst, mBitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pressed state darkens the button a little while the finger is down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mButtonPaint.setColor(darker(mColor));
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mButtonPaint.setColor(mColor);
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    private static int darker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.85f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
