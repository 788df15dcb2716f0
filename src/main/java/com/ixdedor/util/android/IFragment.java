package com.ixdedor.util.android;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

/**
 * Shared fragment contract. I2hViewPager.canScroll passes its dx to canScrollHorizontally.
 * Returning true keeps the gesture inside the fragment; false lets the pager change page.
 */
public interface IFragment {

	void toast(String errorMessage);
	void toast(Throwable t);

	void unbindDrawables();
	
	void showError(ErrorMsg e);
	
	void showError(Throwable t);
	
	void showError(String errorMessage);

	IActivity getiCtx();

	Fragment toFragment();

	Activity getCtx();
	
	int getWidth();
	
	/**
	 * Relates to the calculation for the view scrollability horizontally for the parent.
	 * When a view pager for example has a zoomable view inside of it, it should swipe left/right once it
	 * reaches the left and right edges of the zoomed in image.<br/>
	 * @param direction the horizontal scroll delta passed on by the view pager
	 * @return true if the view can still scroll in the given direction
	 */
	boolean canScrollHorizontally(int direction);
	boolean isSwipePossible();
	LayoutInflater getLayoutInflater();

}
