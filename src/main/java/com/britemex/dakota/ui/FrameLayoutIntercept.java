/*
 * A frame layout that is always clickable but never consumes touches in its own onTouchEvent, so
 * touches reaching it go back to its parent. Interception follows FrameLayout's default, and the
 * listeners passed in are only kept in fields.
 */
package com.britemex.dakota.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixdedor.util.Logger;

public class FrameLayoutIntercept extends FrameLayout {
    private static Logger logger = Logger.getLogger(FrameLayoutIntercept.class);
    View.OnTouchListener interceptListener;
    MotionEvent down;
    View.OnClickListener clickListener;

    public FrameLayoutIntercept(Context context) {
        super(context);
        init(context);
    }

    public FrameLayoutIntercept(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    /**
     * Called from both constructors, so each creation path ends up clickable.
     */
    protected void init(Context ctx) {
        setClickable(true);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returning false tells the framework this view did not handle the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    public void setInterceptListener(OnTouchListener interceptListener) {
        this.interceptListener = interceptListener;
    }

    /**
     * Keeps the listener in clickListener without passing it to FrameLayout.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

}
