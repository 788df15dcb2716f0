package com.ixdedor.util.android;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixdedor.util.Logger;

/**
 * DrawerLayout whose touch interception never propagates an exception.
 */
public class I2hDrawerLayout extends DrawerLayout
{
	private static Logger logger = Logger.getLogger("I2hDrawerLayout");

	public I2hDrawerLayout(Context context)
	{
		super(context);
	}

	public I2hDrawerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/*
	 * DrawerLayout can throw while intercepting touch events; such errors are ignored
	 * and the event is not intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		try
		{
			return super.onInterceptTouchEvent(ev);
		}
		catch (Exception e)
		{
			if (logger.isDebug())
				logger.warn("Ignored dumb DrawerLayout error: " + e.getMessage());
		}
		// Returning false leaves the event to the child views.
		return false;
	}
}
