/*
 * A ViewPager whose paging gestures can be switched off: once disableViewPager is called, it
 * neither intercepts nor handles touch events, so touches are left to its children.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class IgnorableViewPager extends ViewPager {
    /**
     * Starts false and only ever becomes true in this class, so disabling is one-way here.
     */
    boolean mbIgnoreTouchEvents;

    public IgnorableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mbIgnoreTouchEvents = false;
    }

    public void disableViewPager() {
        mbIgnoreTouchEvents = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mbIgnoreTouchEvents) {
            // Returning false from both overrides keeps the pager from claiming swipes.
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mbIgnoreTouchEvents) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
