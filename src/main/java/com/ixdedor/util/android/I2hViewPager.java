package com.ixdedor.util.android;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;

import java.util.List;

/**
 * Fixes the swipe left/right issues when a view pager has a zoomable image and or implements the canScrollHorizontal method<br/>
 * <br/>
 * This is done with the following:<br/>
 *    <li>it will catch Illegal argument exceptions in onTouchEvent and onInterceptTouchEvent<br/>
 *    <li>it will respond to canScrollHorizontal with the visible fragments response <br/>
 *    (this means when a picture is zoomed in, swipe left maybe disabled, and swipe right might still work)<br/>
 *    
 */
public class I2hViewPager extends ViewPager {

	private static Logger logger = Logger.getLogger("I2hViewPager", 3 );

	public I2hViewPager(Context context) {
		this(context,null);
		
		
	}
	public I2hViewPager(Context context, AttributeSet a) {
		super(context, a);
		// Registers the only real listener through super, fanning each callback out to every
		// listener in the list. Because of this, setOnPageChangeListener adds instead of
		// replacing.
		super.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				for (OnPageChangeListener listener : onPageChangeListeners) {
					listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
				
			}
			
			@Override
			public void onPageSelected(int position) {
				for (OnPageChangeListener listener : onPageChangeListeners) {
					if (logger.isDebug()) {
						logger.trace("GalleryPageChange-I2hViewPager.onPageSelected("
									+ position + "): " + listener);
					}
					listener.onPageSelected(position);
				}
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				for (OnPageChangeListener listener : onPageChangeListeners) {
					listener.onPageScrollStateChanged(state);
				}
				
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// On IllegalArgumentException the event is logged and reported as not handled.
		boolean result = false;
		try {
			result = super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// gracefully handling the exception instead of crashing
			logger.error("Problem with onTouchEvent: " + Printer.print(ev)
					+ ": " + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			result = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// gracefully handling the exception instead of crashing
			logger.error("Problem with onInterceptTouchEvent: "
					+ Printer.print(ev) + ": " + e.getMessage(), e);
		}
		return result;
	}
	
	List<OnPageChangeListener> onPageChangeListeners = new MyList<OnPageChangeListener>();
	public void addOnPageChangeListener(OnPageChangeListener listener) {
		if (logger.isDebug()) {
			logger.trace("GalleryPageChange-I2hViewPager adding listener: " + listener);
		}
		onPageChangeListeners.add(listener);
	}
	/**
	 * Calling this twice keeps both listeners; each added listener stays registered.
	 */
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		//overriding this means addOnPageChangeListener now works.
		addOnPageChangeListener(listener);
	}
	/**
	 * Leaves only onPageSelected to implement.
	 */
	public abstract static class SimplePageListener implements OnPageChangeListener {
		public SimplePageListener() {}
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {}
		public void onPageScrollStateChanged(int state) {}
	}
	
	
	/**
	 * When set, canScroll asks the visible fragment whether it can still
	 * scroll horizontally, so that it can still be swiped where necessary.
	 */
	private boolean overidecanScroll = true;
	
	public boolean isOverideCanScroll() {
		return overidecanScroll;
	}
	public void setOverideCanScroll(boolean overidecanScroll) {
		this.overidecanScroll = overidecanScroll;
	}

	/**
	 * ViewPager treats true as "the child can scroll by dx" and then leaves the gesture to it.
	 * With a fragment adapter, the current fragment's canScrollHorizontally(dx) decides, so a
	 * zoomed image keeps the swipe until it reaches an edge.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		boolean result = true;
		if (overidecanScroll) {
			if (logger.isDebug()) {
				logger.trace("canScroll(" + v + "," + checkV + "," + dx + "," + x + "," + y + ")");
			}
			if (getAdapter() instanceof FragmentStatePagerAdapter) {
				FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter)getAdapter();
				// The current item must be an I2hFragment, otherwise this cast throws.
				I2hFragment f = (I2hFragment)adapter.instantiateItem(this, getCurrentItem());
				result = f.canScrollHorizontally(dx);
			} else if (getAdapter() instanceof FragmentPagerAdapter) {
				FragmentPagerAdapter adapter = (FragmentPagerAdapter)getAdapter();
				I2hFragment f = (I2hFragment)adapter.getItem(getCurrentItem());
				result = f.canScrollHorizontally(dx);
			} else {
				if (logger.isDebug()) {
					logger.trace("Get adapter returned (" + getAdapter() + ") neither FragmentStatePagerAdapter or FragmentPagerAdapter returning false");
				}
				// Other adapters use ViewPager's own check.
				result = super.canScroll(v, checkV, dx, x, y);
			}
		} else {
			result = super.canScroll(v, checkV, dx, x, y);
		}
		return result;
	}
}
