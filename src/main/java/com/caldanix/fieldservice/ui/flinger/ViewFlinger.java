package com.caldanix.fieldservice.ui.flinger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Horizontal pager of screens: every child is one screen as wide as the flinger, and the user
 * swipes (flings) from one screen to the next, or the app moves with scrollLeft/scrollRight. The
 * OnScreenChangeListener hears when a move to another screen starts (onScreenChanging) and when it
 * has ended (onScreenChanged). Children can be taken from and put at either end, which lets a few
 * views stand for an endless row of screens.
 *
 * The screen shown first is set in the layout with the integer attribute defaultScreen (in the
 * app's namespace); without it the first screen is shown.
 */
public class ViewFlinger extends ViewGroup {

    public interface OnScreenChangeListener {
        /** A move to newScreen has started; view is that screen's child. */
        void onScreenChanging(View view, int newScreen);

        /** newScreen is now shown; view is that screen's child. */
        void onScreenChanged(View view, int newScreen);
    }

    private static final int SNAP_VELOCITY_DIP = 500;
    private static final int SNAP_DURATION_MS = 300;

    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMaximumVelocity;
    private final int mSnapVelocity;

    private int mCurrentScreen;
    /** The screen being moved to, or -1 while no move runs. */
    private int mNextScreen = -1;
    private boolean mFirstLayout = true;
    private boolean mIgnoreChildFocusRequests;
    private OnScreenChangeListener mListener;

    private float mLastMotionX;
    private float mDownMotionX;
    private float mDownMotionY;
    private boolean mIsBeingDragged;

    public ViewFlinger(Context context) {
        this(context, null);
    }

    public ViewFlinger(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFlinger(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mSnapVelocity = (int) (SNAP_VELOCITY_DIP * getResources().getDisplayMetrics().density);
        mCurrentScreen = Math.max(0, readDefaultScreen(attrs));
        setHapticFeedbackEnabled(false);
    }

    /** The defaultScreen attribute of the layout, looked up by name whatever its namespace. */
    private static int readDefaultScreen(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("defaultScreen".equals(attrs.getAttributeName(i))) {
                    return attrs.getAttributeIntValue(i, 0);
                }
            }
        }
        return 0;
    }

    /**
     * @param notifyNow also calls onScreenChanged at once for the screen shown now
     */
    public void setOnScreenChangeListener(OnScreenChangeListener listener, boolean notifyNow) {
        mListener = listener;
        if (notifyNow && mListener != null && getChildCount() > 0) {
            mListener.onScreenChanged(getScreenAt(mCurrentScreen), mCurrentScreen);
        }
    }

    /** When set, a child taking the focus does not bring its screen into view. */
    public void setIgnoreChildFocusRequests(boolean ignore) {
        mIgnoreChildFocusRequests = ignore;
    }

    /** Moves to the screen left of the current one, animated. */
    public void scrollLeft() {
        int from = mNextScreen != -1 ? mNextScreen : mCurrentScreen;
        if (from > 0) {
            snapToScreen(from - 1);
        }
    }

    /** Moves to the screen right of the current one, animated. */
    public void scrollRight() {
        int from = mNextScreen != -1 ? mNextScreen : mCurrentScreen;
        if (from < getChildCount() - 1) {
            snapToScreen(from + 1);
        }
    }

    /**
     * Shows the screen at once, without animation.
     *
     * @param notify whether the listener hears of the change
     */
    public void setCurrentScreenNow(int screen, boolean notify) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mNextScreen = -1;
        int target = clampScreen(screen);
        boolean changed = target != mCurrentScreen;
        if (notify && mListener != null && changed) {
            mListener.onScreenChanging(getScreenAt(target), target);
        }
        mCurrentScreen = target;
        scrollTo(target * getWidth(), 0);
        invalidate();
        if (notify && mListener != null && changed) {
            mListener.onScreenChanged(getScreenAt(target), target);
        }
    }

    /** Removes the first screen; the screen shown stays in view. */
    public void removeViewFromFront() {
        if (getChildCount() == 0) {
            return;
        }
        removeViewAt(0);
        if (mCurrentScreen > 0) {
            mCurrentScreen--;
        }
        scrollTo(mCurrentScreen * getWidth(), 0);
    }

    /** Removes the last screen; the screen shown stays in view when it is not that one. */
    public void removeViewFromBack() {
        if (getChildCount() == 0) {
            return;
        }
        removeViewAt(getChildCount() - 1);
        mCurrentScreen = clampScreen(mCurrentScreen);
        scrollTo(mCurrentScreen * getWidth(), 0);
    }

    /** Puts the view in front of the first screen; the screen shown stays in view. */
    public void addViewToFront(View view) {
        detach(view);
        addView(view, 0);
        if (getChildCount() > 1) {
            mCurrentScreen++;
        }
        scrollTo(mCurrentScreen * getWidth(), 0);
    }

    /** Puts the view after the last screen. */
    public void addViewToBack(View view) {
        detach(view);
        addView(view);
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private int clampScreen(int screen) {
        return Math.max(0, Math.min(screen, getChildCount() - 1));
    }

    private View getScreenAt(int screen) {
        return screen >= 0 && screen < getChildCount() ? getChildAt(screen) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        // Every screen takes the full width; the height is that of the tallest screen.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
                    lp == null ? LayoutParams.WRAP_CONTENT : lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int height = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int childLeft = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.layout(childLeft + getPaddingLeft(), getPaddingTop(),
                        childLeft + getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
            childLeft += width;
        }
        if (mFirstLayout || (mScroller.isFinished() && !mIsBeingDragged)) {
            mCurrentScreen = clampScreen(mCurrentScreen);
            scrollTo(mCurrentScreen * width, 0);
            mFirstLayout = false;
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != -1) {
            mCurrentScreen = clampScreen(mNextScreen);
            mNextScreen = -1;
            if (mListener != null) {
                mListener.onScreenChanged(getScreenAt(mCurrentScreen), mCurrentScreen);
            }
        }
    }

    private void snapToScreen(int whichScreen) {
        whichScreen = clampScreen(whichScreen);
        boolean changing = whichScreen != mCurrentScreen;
        mNextScreen = whichScreen;
        if (changing && mListener != null) {
            mListener.onScreenChanging(getScreenAt(whichScreen), whichScreen);
        }
        View focused = getFocusedChild();
        if (focused != null && changing && focused == getScreenAt(mCurrentScreen) && !mIgnoreChildFocusRequests) {
            focused.clearFocus();
        }
        int newX = whichScreen * getWidth();
        int delta = newX - getScrollX();
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        if (!changing && delta == 0) {
            // Already there: nothing moves and nothing changes.
            mNextScreen = -1;
            return;
        }
        mScroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION_MS);
        if (!changing) {
            // Springs back to the current screen; no change is reported.
            mNextScreen = -1;
        }
        invalidate();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (!mIgnoreChildFocusRequests) {
            int screen = indexOfChild(child);
            if (screen >= 0 && screen != mCurrentScreen && mScroller.isFinished()) {
                snapToScreen(screen);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownMotionX = ev.getX();
                mDownMotionY = ev.getY();
                mLastMotionX = ev.getX();
                // A touch while a move runs catches the screens.
                mIsBeingDragged = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownMotionX);
                float dy = Math.abs(ev.getY() - mDownMotionY);
                if (dx > mTouchSlop && dx > dy) {
                    mIsBeingDragged = true;
                    mLastMotionX = ev.getX();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = ev.getX();
                mDownMotionX = ev.getX();
                mIsBeingDragged = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    float x = ev.getX();
                    int deltaX = (int) (mLastMotionX - x);
                    mLastMotionX = x;
                    int maxX = (getChildCount() - 1) * getWidth();
                    int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
                    scrollTo(newX, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocityX = (int) mVelocityTracker.getXVelocity();
                    int width = Math.max(1, getWidth());
                    int nearest = (getScrollX() + width / 2) / width;
                    if (velocityX > mSnapVelocity && mCurrentScreen > 0) {
                        snapToScreen(mCurrentScreen - 1);
                    } else if (velocityX < -mSnapVelocity && mCurrentScreen < getChildCount() - 1) {
                        snapToScreen(mCurrentScreen + 1);
                    } else {
                        snapToScreen(nearest);
                    }
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    snapToScreen(mCurrentScreen);
                }
                endDrag();
                return true;
        }
        return true;
    }

    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
