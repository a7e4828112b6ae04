/*
 * A relative layout that, after each layout pass, widens the touch area of one chosen child by
 * installing a TouchDelegate on itself. A view passed to setEnlargedView only takes effect at the
 * next layout, since onLayout alone builds the delegate.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Expands the touch area of a view set with {@link #setEnlargedView(android.view.View)}.
 */
public class DelegatingRelativeLayout extends RelativeLayout {

    private Rect mExtendedBounds; 
    private View mEnlargedView; 

    public DelegatingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }    

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Converts 4 dp to pixels, rounded to nearest, so density 2.0 gives 8 px.
        int triggerExtension = (int) (getContext().getResources().getDisplayMetrics().density * 4 + 0.5f);
        if (mEnlargedView != null) { 
            // Spans from the layout's top-left over twice the child's width and the full layout
            // height, so a 40 px child at density 2 gets a right edge of 80 + 8 = 88.
            Rect rect = new Rect(0, 0, mEnlargedView.getWidth() * 2, getHeight()); 
            rect.right += triggerExtension; 
            setTouchDelegate(new TouchDelegate(rect, mEnlargedView)); 
            mExtendedBounds = rect; 
        } 
    }

    /** 
     * Sets the view that should have its touchable area enlarged. 
     */
    public void setEnlargedView(View enlargedView) { 
        mEnlargedView = enlargedView; 
    }
    

    @Override 
    protected void dispatchDraw(Canvas canvas) { 
        super.dispatchDraw(canvas);
    }
}
