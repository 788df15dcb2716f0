/*
 * LinearLayout that makes itself clickable on construction and otherwise keeps standard touch
 * handling. onInterceptTouchEvent defers wholly to LinearLayout, and setInterceptListener stores
 * the given listener in a package-visible field.
 */
package com.britemex.dakota.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdedor.util.Logger;

public class LinearLayoutIntercept extends LinearLayout {

	private static Logger logger = Logger.getLogger(LinearLayoutIntercept.class);
	
	View.OnTouchListener interceptListener;
	
	public LinearLayoutIntercept(Context context) {
		super(context);
		init(context);
	}
	
	public LinearLayoutIntercept(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(Context ctx){
		// A clickable view consumes touch events that no child handles, rather than passing them
		// up to its parent.
		this.setClickable(true);
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	return super.onInterceptTouchEvent(ev);
    }
    
    public void setInterceptListener(View.OnTouchListener interceptListener){
    	this.interceptListener = interceptListener;
    }

}
