package com.caldanix.fieldservice.ui;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside a marker's info window (see MapWrapperLayout). It shows the
 * pressed background while the finger is on the view, and a tap calls onClickConfirmed with the
 * marker given to setMarker. Because the window is only a picture, the marker's window is shown
 * again after each change so the new background becomes visible.
 */
public abstract class OnInfoWindowElementTouchListener implements View.OnTouchListener {

    private static final long CONFIRM_DELAY_MS = 150;

    private final View view;
    private final Drawable bgDrawableNormal;
    private final Drawable bgDrawablePressed;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Marker marker;
    private boolean pressed = false;

    public OnInfoWindowElementTouchListener(View view, Drawable bgDrawableNormal, Drawable bgDrawablePressed) {
        this.view = view;
        this.bgDrawableNormal = bgDrawableNormal;
        this.bgDrawablePressed = bgDrawablePressed;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View vv, MotionEvent event) {
        boolean inside = 0 <= event.getX() && event.getX() <= view.getWidth()
                && 0 <= event.getY() && event.getY() <= view.getHeight();
        if (inside) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startPress();
                    break;
                case MotionEvent.ACTION_UP:
                    // The pressed look stays a moment, so the tap can be seen before the action.
                    handler.postDelayed(confirmClickRunnable, CONFIRM_DELAY_MS);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    endPress();
                    break;
                default:
                    break;
            }
        } else {
            // Moving off the view cancels the press.
            endPress();
        }
        return false;
    }

    private void startPress() {
        if (!pressed) {
            pressed = true;
            handler.removeCallbacks(confirmClickRunnable);
            view.setBackground(bgDrawablePressed);
            refreshInfoWindow();
        }
    }

    private boolean endPress() {
        if (pressed) {
            pressed = false;
            handler.removeCallbacks(confirmClickRunnable);
            view.setBackground(bgDrawableNormal);
            refreshInfoWindow();
            return true;
        }
        return false;
    }

    private void refreshInfoWindow() {
        if (marker != null) {
            try {
                if (marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                }
            } catch (RuntimeException ignored) {
                // The marker was removed from the map meanwhile.
            }
        }
    }

    private final Runnable confirmClickRunnable = new Runnable() {
        public void run() {
            if (endPress()) {
                onClickConfirmed(view, marker);
            }
        }
    };

    /** Called after a tap on the view, with the marker whose info window holds it. */
    protected abstract void onClickConfirmed(View v, Marker marker);
}
