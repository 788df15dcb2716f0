/*
 * Recognises horizontal flings on a view that uses it as its touch listener. onTouch passes every
 * event to an inner listener that feeds a GestureDetector, whose callback judges each fling
 * against thresholds from the device's ViewConfiguration and a 50dp vertical limit. A qualifying
 * fling calls swipeRightToLeft or swipeLeftToRight, which only log here, so a subclass overrides
 * them to react.
 */
package com.ixdedor.util.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

public class SwipeDetector implements View.OnTouchListener {

	private static Logger logger = Logger.getLogger("SwipeDetector");
	
    private int swipeMinDistance;
    /**
     * Static, so each new instance overwrites it with its own 50dp pixel value and all instances
     * share the latest one; the 250 default holds only until the first construction.
     */
    private static int swipeMaxOffPath = 250;
    private int swipeThresholdVelocity;
 
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
 
    public SwipeDetector(Context ctx) {
    	ViewConfiguration vc = ViewConfiguration.get(ctx);
        // The minimum horizontal travel is the system touch slop and the minimum speed is the
        // system fling velocity, both already in pixels.
        swipeMinDistance = vc.getScaledTouchSlop();
        swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity();
        swipeMaxOffPath = (int) GenUtils.convertDpToPixel(50.0f, ctx); 
        if (logger.isDebug()) logger.debug("using values: swipeMinDistance(" + swipeMinDistance + ") swipeMaxOffPath(" + swipeMaxOffPath + ") swipeThresholdVelocity(" + swipeThresholdVelocity + ")");
        gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	return gestureDetector.onTouchEvent(event);
            }
        };
    }

    
    public void swipeLeftToRight() {
    	if (logger.isDebug()) logger.debug("swiping left to right...");
    }
    
    public void swipeRightToLeft() {
    	if (logger.isDebug()) logger.debug("swiping right to left...");
    }


	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true for the down event makes the detector report the gesture as consumed, so
         * the view keeps receiving the moves and the up event that onFling needs.
         */
        @Override
        public boolean onDown(MotionEvent e) {
        	return true;	// we are interested in other stuff (like onFling(...))
        }
         
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // e1 is the down event and e2 the last move. Example with slop 16 and minimum velocity
            // 50: from (300,400) to (100,420) at velocityX -2000, the vertical drift of 20 passes,
            // the x drop of 200 exceeds 16 and the speed exceeds 50, so it counts as right to
            // left.
            try {
                if ( Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
                	if (logger.isDebug()) logger.debug("too far off path("+Math.abs(e1.getY() - e2.getY())+") max(" + swipeMaxOffPath + ")");
                    return false;
                }
                if (logger.isDebug()) logger.debug("not too much y: y1("+e1.getY()+") y2("+e2.getY()+") diff("+Math.abs(e1.getY() - e2.getY())+") swipeMaxOffPath(" + swipeMaxOffPath + ")");                     
                // right to left swipe
                if(e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                    swipeRightToLeft();
                }  else if (e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                    swipeLeftToRight();
                } else {
                	if (logger.isDebug()) logger.debug("not a swipe: distance("+Math.abs(e1.getX() - e2.getX())+"/"+swipeMinDistance+") velocity("+velocityX+"/"+swipeThresholdVelocity+")");
                }
            } catch (Exception e) {
            	// Any exception is logged and the fling is reported as unhandled.
            	logger.warn(e);
            }
            return false;
        }
         
    }
    
    public boolean onTouch(View v, MotionEvent event) {
    	if (logger.isDebug() && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)) logger.debug("SwipeDetector.onTouch(" + v + "," + event + ")");
    	return gestureListener.onTouch(v, event);
    }

}
