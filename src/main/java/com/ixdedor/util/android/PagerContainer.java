package com.ixdedor.util.android;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager (its child in the layout) that is narrower than the container, so that the
 * pages beside the current one show on either side of it: the container does not clip its
 * children, redraws while the pager scrolls, and hands touches anywhere on it to the pager, so the
 * side pages can be swiped too. The pager itself must not clip its children either.
 */
public class PagerContainer extends FrameLayout {

	private ViewPager pager;

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount() && pager == null; i++) {
			if (getChildAt(i) instanceof ViewPager) {
				pager = (ViewPager) getChildAt(i);
			}
		}
		if (pager != null) {
			// The side pages are drawn outside the pager's bounds, which the pager does not
			// redraw when it scrolls.
			pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					invalidate();
				}
			});
		}
	}

	/**
	 * Touches beside the pager (those on the pager go to it directly) are passed to the pager, in
	 * its coordinates.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pager == null) {
			return super.onTouchEvent(ev);
		}
		float dx = getScrollX() - pager.getLeft();
		float dy = getScrollY() - pager.getTop();
		ev.offsetLocation(dx, dy);
		boolean handled = pager.dispatchTouchEvent(ev);
		ev.offsetLocation(-dx, -dy);
		return handled;
	}
}
