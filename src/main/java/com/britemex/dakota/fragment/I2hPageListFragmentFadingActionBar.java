/*
 * Applies the fading action bar to paged lists. initUI() adds a subclass header to the list and
 * installs the same drawer blending as the loader version. Each list scroll with the first item at
 * the top derives alpha from the first child's offset and resizes the header's static part; once
 * that item has scrolled away, the bar is opaque. On pause, alpha is saved rather than forced
 * opaque. setDrawables() sets only the bar's alpha, not its logo.
 */
package com.britemex.dakota.fragment;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.activity.BriteMexActivity;

public abstract class I2hPageListFragmentFadingActionBar<E> extends I2hPagedListFragmentAsync<E> {

	private static Logger logger = Logger.getLogger(I2hPagedListFragmentAsync.class);

	private View staticHeaderPart;
	private View headerView;
	int originalHeight = 0;

	protected abstract View getHeaderView();

	int saveAlpha = 0;
	int alpha = 0;



	protected boolean useFadingActionBar(){
		return ((BriteMexActivity)getCtx()).useFadingActionBar();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		try {
			// Checking for children guards getChildAt(0), and any exception is logged so scroll
			// handling never propagates one.
			if (useFadingActionBar() && listView!=null && listView.getChildCount()>0){ 
				scrolledDown(firstVisibleItem,listView.getChildAt(0).getTop());
			}	
		} catch (Exception e) {
			logger.error(e);
		}		
	}

	@Override
	public void initUI() { 
		super.initUI();
		//Add list header view

		headerView = getHeaderView();

		if (headerView!=null){
			headerView.setTag("TAG_DISALLOW_SWIPE");
			// The resizable part is looked up inside the header by a fixed id; if it is absent,
			// scrolling only changes alpha.
			staticHeaderPart = headerView.findViewById(R.id.staticHeaderPart);
			listView.addHeaderView(headerView);
		}

		if (useFadingActionBar()){

			//Add draw listener
			((BriteMexActivity)getCtx()).setDrawerListener(new DrawerLayout.DrawerListener() { 

				@Override
				public void onDrawerStateChanged(int arg0) {
				}

				@Override
				public void onDrawerSlide(View arg0, float slideOffset) {
					// Same blend as the loader: saveAlpha 100 at slide offset 0.5 gives 177.
					int range = 255-saveAlpha;
					alpha = (int) ((float)range * slideOffset + saveAlpha);
					setDrawables();
				}

				@Override
				public void onDrawerOpened(View arg0) {
					alpha = 255;
					logger.debug("Listener draw open"+alpha+" "+saveAlpha);
					setDrawables();
				}

				@Override
				public void onDrawerClosed(View arg0) {
					alpha = saveAlpha;
					logger.debug("Listener draw closed, restore "+alpha);
					setDrawables();
				}

			});


		}
	}

	public static final float PARALLAX_MULTIPLIER = 0.45f;
	public static final float ACTIONBAR_FADE_MULTIPLIER = 1.4f;


	public void scrolledDown(int firstVisibleItem, int y){ 

		// Any first visible item past 0 leaves the bar fully opaque.
		alpha = 255; 

		if (firstVisibleItem==0){ 
			// The child's top is 0 or negative when scrolled, so it is negated: a top of -140
			// gives 100.
			alpha = (int) (-y/ ACTIONBAR_FADE_MULTIPLIER);
		}	

		alpha = alpha<=255?alpha:255;
		logger.debug("Fading action "+alpha);

		saveAlpha = alpha;		

		// stretch image
		if (firstVisibleItem==0 && staticHeaderPart!=null){
			ViewGroup.LayoutParams params = staticHeaderPart.getLayoutParams();    
			if (originalHeight==0) originalHeight = staticHeaderPart.getHeight();   
			// y is negative here, so the header shrinks: a height of 300 with a top of -200 gives
			// 300 - 90 = 210.
			int newHeight = (int) (originalHeight + y * PARALLAX_MULTIPLIER);
			newHeight = newHeight <0?0:newHeight;
			if (params.height!=newHeight){
				newHeight = newHeight<0?0:newHeight;
				params.height = newHeight;
				staticHeaderPart.setLayoutParams(params);
			}
		}


		setDrawables();
	}
	@Override
	public void onPause() {
		super.onPause();
		if (useFadingActionBar()){
			// Whatever alpha showed at pause, including 255 from an open drawer, becomes saveAlpha
			// and is restored by onResume().
			saveAlpha = alpha;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		if (useFadingActionBar()){
			alpha = saveAlpha;
			setDrawables();
		}
	}

	/**
	 * Leaves saveAlpha unchanged, so the next scroll, drawer close or pause replaces this value.
	 */
	public void setAlpha(int alpha){
		this.alpha = alpha;
		
		setDrawables();
	}
	
	public void setDrawables(){		
		// Assumes the host is a BriteMexActivity.
		if (getCtx()!=null){ 
			((BriteMexActivity)getCtx()).setActionBarAlpha(alpha);
		}
	}
}
