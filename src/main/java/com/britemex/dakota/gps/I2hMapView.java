/*
 * MapView that stops a scrolling parent from taking over gestures that begin on the map.
 */
package com.britemex.dakota.gps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

public class I2hMapView extends MapView {

    private static Logger logger = Logger.getLogger(I2hMapView.class);

    public I2hMapView(final Context context) {
        super(context);
    }

    public I2hMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public I2hMapView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public I2hMapView(final Context context, final GoogleMapOptions options) {
        super(context, options);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {

        if (logger.isDebug())
            logger.debug("onTouchEvent: "+ Printer.print(ev));
        // Disallow ScrollView to intercept touch events.
        int action = ev.getAction();
        // ACTION_DOWN tells the parent not to intercept until ACTION_UP releases it, so a drag
        // that starts on the map pans the map instead of scrolling the parent. Other actions leave
        // the flag as it is.
        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Handle MapView's touch events.
        super.onTouchEvent(ev);
        // Returns true for every event, so this view consumes all touches whatever
        // super.onTouchEvent reports.
        return true;
    }
}
