package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout around a Google map that makes the elements of a marker's info window touchable. Maps
 * draws an info window as a picture, so its buttons never get touches; this layout passes the
 * touches that fall on the window of the marker set with setMarkerWithInfoWindow on to the view
 * that window was drawn from, where listeners such as OnInfoWindowElementTouchListener act on them.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap map;
    /** Distance in pixels from the bottom of the info window to the marker's anchor point. */
    private int bottomOffsetPixels;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before touches can reach an info window.
     *
     * @param bottomOffsetPixels height of the marker icon plus any gap between it and the window
     */
    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    /** The marker whose info window is shown now, and the view its window was drawn from. */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (marker != null && map != null && infoWindow != null && isInfoWindowShown()) {
            // Where the window sits: centred above the marker's point, bottomOffsetPixels higher.
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            MotionEvent copy = MotionEvent.obtain(ev);
            copy.offsetLocation(-point.x + (infoWindow.getWidth() / 2f),
                    -point.y + infoWindow.getHeight() + bottomOffsetPixels);
            handled = infoWindow.dispatchTouchEvent(copy);
            copy.recycle();
        }
        // Touches the window does not take go to the map as usual.
        return handled || super.dispatchTouchEvent(ev);
    }

    private boolean isInfoWindowShown() {
        try {
            return marker.isInfoWindowShown();
        } catch (RuntimeException e) {
            // The marker was removed from the map.
            marker = null;
            return false;
        }
    }
}
