package com.caldanix.fieldservice.ui.expandablelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose group header stays at the top while the children of that group are
 * scrolled under it, until the next group's header pushes it away. A tap on the floating header
 * collapses (or expands) its group like a tap on the header row does.
 *
 * Its adapter must be a WrapperExpandableListAdapter; getExpandableListAdapter returns that
 * wrapper.
 */
public class FloatingGroupExpandableListView extends ExpandableListView {

    private WrapperExpandableListAdapter mAdapter;
    private OnGroupClickListener mOnGroupClickListener;

    private View mFloatingGroupView;
    private int mFloatingGroupPosition = -1;
    /** Top of the floating header; below the list's top padding when the next header pushes it. */
    private int mFloatingTop;
    private int mBackgroundColor;

    private final int mTouchSlop;
    private boolean mFloatingTouch;
    private float mDownX;
    private float mDownY;
    private MotionEvent mDownEvent;

    public FloatingGroupExpandableListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    private void init(Context context) {
        // A header without its own background is drawn over the theme background, so the
        // children scrolling under it do not show through.
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        mBackgroundColor = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        if (adapter != null && !(adapter instanceof WrapperExpandableListAdapter)) {
            throw new IllegalArgumentException("The adapter must be a WrapperExpandableListAdapter");
        }
        mAdapter = (WrapperExpandableListAdapter) adapter;
        mFloatingGroupView = null;
        mFloatingGroupPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
        mOnGroupClickListener = onGroupClickListener;
        super.setOnGroupClickListener(onGroupClickListener);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        updateFloatingGroup();
        if (mFloatingGroupPosition < 0 || mFloatingGroupView == null) {
            return;
        }
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), mFloatingTop);
        if (mFloatingGroupView.getBackground() == null) {
            canvas.clipRect(0, 0, mFloatingGroupView.getWidth(), mFloatingGroupView.getHeight());
            canvas.drawColor(mBackgroundColor);
        }
        mFloatingGroupView.draw(canvas);
        canvas.restore();
    }

    /** Works out which group header floats, builds its view and where it is drawn. */
    private void updateFloatingGroup() {
        mFloatingGroupPosition = -1;
        if (mAdapter == null || getChildCount() == 0) {
            setHiddenGroup(-1);
            return;
        }

        int firstPosition = getFirstVisiblePosition();
        long packed = getExpandableListPosition(firstPosition);
        int group = getPackedPositionGroup(packed);
        if (group < 0 || group >= mAdapter.getGroupCount() || !isGroupExpanded(group)) {
            setHiddenGroup(-1);
            return;
        }
        View firstRow = getChildAt(0);
        if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP && firstRow.getTop() >= getPaddingTop()) {
            // The header row is fully in its place; nothing needs to float.
            setHiddenGroup(-1);
            return;
        }

        // The view of the previous floating header is handed back for reuse.
        mFloatingGroupView = mAdapter.getFloatingGroupView(group, mFloatingGroupView, this);
        if (mFloatingGroupView == null) {
            setHiddenGroup(-1);
            return;
        }
        if (mFloatingGroupView.getLayoutParams() == null) {
            mFloatingGroupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams lp = mFloatingGroupView.getLayoutParams();
        int heightSpec = lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mFloatingGroupView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        int height = mFloatingGroupView.getMeasuredHeight();
        mFloatingGroupView.layout(0, 0, width, height);

        // The next group's header row pushes the floating one up as it arrives.
        mFloatingTop = getPaddingTop();
        for (int i = 1; i < getChildCount(); i++) {
            long rowPacked = getExpandableListPosition(firstPosition + i);
            if (getPackedPositionType(rowPacked) == PACKED_POSITION_TYPE_GROUP
                    && getPackedPositionGroup(rowPacked) > group) {
                int nextTop = getChildAt(i).getTop();
                if (nextTop < mFloatingTop + height) {
                    mFloatingTop = nextTop - height;
                }
                break;
            }
        }
        mFloatingGroupPosition = group;
        setHiddenGroup(group);
    }

    /** Hides the in-place header row of the floating group and shows all other header rows. */
    private void setHiddenGroup(int group) {
        if (mAdapter != null) {
            mAdapter.setHiddenGroup(group);
        }
        int firstPosition = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(firstPosition + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP) {
                View row = getChildAt(i);
                int visibility = getPackedPositionGroup(packed) == group ? View.INVISIBLE : View.VISIBLE;
                if (row.getVisibility() != visibility) {
                    row.setVisibility(visibility);
                }
            }
        }
    }

    private boolean isInFloatingGroup(float x, float y) {
        return mFloatingGroupPosition >= 0 && mFloatingGroupView != null
                && x >= getPaddingLeft() && x < getWidth() - getPaddingRight()
                && y >= Math.max(mFloatingTop, getPaddingTop()) && y < mFloatingTop + mFloatingGroupView.getHeight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFloatingTouch = isInFloatingGroup(ev.getX(), ev.getY());
                if (mFloatingTouch) {
                    // Kept back until it is clear whether this is a tap or a scroll.
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    recycleDownEvent();
                    mDownEvent = MotionEvent.obtain(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mFloatingTouch && (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop)) {
                    // A scroll after all: the list gets the gesture from its start.
                    mFloatingTouch = false;
                    if (mDownEvent != null) {
                        super.dispatchTouchEvent(mDownEvent);
                        recycleDownEvent();
                    }
                    return super.dispatchTouchEvent(ev);
                }
                if (mFloatingTouch) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mFloatingTouch) {
                    mFloatingTouch = false;
                    recycleDownEvent();
                    onFloatingGroupClicked();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mFloatingTouch) {
                    mFloatingTouch = false;
                    recycleDownEvent();
                    return true;
                }
                break;
            default:
                if (mFloatingTouch) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void recycleDownEvent() {
        if (mDownEvent != null) {
            mDownEvent.recycle();
            mDownEvent = null;
        }
    }

    private void onFloatingGroupClicked() {
        int group = mFloatingGroupPosition;
        if (group < 0 || mAdapter == null) {
            return;
        }
        playSoundEffect(android.view.SoundEffectConstants.CLICK);
        long id = mAdapter.getGroupId(group);
        if (mOnGroupClickListener != null && mOnGroupClickListener.onGroupClick(this, mFloatingGroupView, group, id)) {
            return;
        }
        if (isGroupExpanded(group)) {
            collapseGroup(group);
            // The collapsed header is brought to the top, where the floating one was.
            setSelectedGroup(group);
        } else {
            expandGroup(group);
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        recycleDownEvent();
        super.onDetachedFromWindow();
    }
}
