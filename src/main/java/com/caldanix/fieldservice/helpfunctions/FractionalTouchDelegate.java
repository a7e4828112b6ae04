package com.caldanix.fieldservice.helpfunctions;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Widens the touch area of a small child (for example a "more" button in a list row) to a part
 * of its parent given as fractions of the parent's size. RectF(0.8, 0, 1, 0.8) covers the right
 * fifth of the parent across its top 80%. Touches there go to the child as if they had hit it.
 * Several children may share one parent, even with the same area; a touch goes to the first of
 * them that is visible and enabled.
 */
public class FractionalTouchDelegate extends TouchDelegate {

    private static class Target {
        final View view;
        final RectF fraction;
        final Rect bounds = new Rect();

        Target(View view, RectF fraction) {
            this.view = view;
            this.fraction = fraction;
        }
    }

    private final View mParent;
    private final List<Target> mTargets = new ArrayList<>();
    /**
     * The target that took the current gesture, so move and up events follow the down event.
     */
    private Target mActive;

    private FractionalTouchDelegate(View parent) {
        super(new Rect(), parent);
        mParent = parent;
    }

    /**
     * Installs the widened area on parent. The pixel area follows the parent's size, so it is
     * recomputed on every touch. Calling again with another child adds to the same parent.
     */
    public static void setupDelegate(View parent, View delegateView, RectF fraction) {
        if (parent == null || delegateView == null || fraction == null)
            return;

        FractionalTouchDelegate delegate;
        if (parent.getTouchDelegate() instanceof FractionalTouchDelegate) {
            delegate = (FractionalTouchDelegate) parent.getTouchDelegate();
        } else {
            delegate = new FractionalTouchDelegate(parent);
            parent.setTouchDelegate(delegate);
        }

        // A recycled row may set up the same child again; keep one entry per child.
        for (int i = delegate.mTargets.size() - 1; i >= 0; i--) {
            if (delegate.mTargets.get(i).view == delegateView)
                delegate.mTargets.remove(i);
        }
        delegate.mTargets.add(new Target(delegateView, new RectF(fraction)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActive = null;
                for (Target target : mTargets) {
                    if (target.view.getVisibility() != View.VISIBLE || !target.view.isEnabled())
                        continue;
                    updateBounds(target);
                    if (target.bounds.contains(x, y)) {
                        mActive = target;
                        break;
                    }
                }
                if (mActive == null)
                    return false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mActive == null)
                    return false;
                // Leaving the area cancels the press the way a plain touch delegate does: the
                // event goes out of the child's bounds.
                if (!mActive.bounds.contains(x, y)) {
                    event.setLocation(-1, -1);
                    boolean handled = mActive.view.dispatchTouchEvent(event);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP)
                        mActive = null;
                    return handled;
                }
                break;
            default:
                if (mActive == null)
                    return false;
                break;
        }

        Target target = mActive;
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            mActive = null;

        // Hand the event to the child at its centre, so it counts as a hit on the child.
        event.setLocation(target.view.getWidth() / 2f, target.view.getHeight() / 2f);
        return target.view.dispatchTouchEvent(event);
    }

    private void updateBounds(Target target) {
        int width = mParent.getWidth();
        int height = mParent.getHeight();
        target.bounds.set((int) (target.fraction.left * width),
                (int) (target.fraction.top * height),
                (int) (target.fraction.right * width),
                (int) (target.fraction.bottom * height));
    }
}
