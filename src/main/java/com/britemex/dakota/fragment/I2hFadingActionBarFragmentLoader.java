/*
 * Fades the action bar and shrinks a header as a scroll view moves, for loaders whose host
 * BriteMexActivity has the fading action bar turned on. Subclasses give the header and scroll view
 * ids, and initUI() listens to NotifyingScrollView scrolls and to the activity's drawer. alpha is
 * the opacity currently shown; saveAlpha is the value derived from scrolling, and it is restored
 * when the drawer closes or the fragment resumes. Pausing forces the bar opaque. setDrawables()
 * pushes alpha and a matching logo to the activity.
 */
package com.britemex.dakota.fragment;

import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.britemex.dakota.R;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.ui.NotifyingScrollView;

public abstract class I2hFadingActionBarFragmentLoader extends I2hFragmentLoader {

	private static Logger logger = Logger.getLogger(I2hFadingActionBarFragmentLoader.class);

	private View staticHeaderPart;
	private View scrollView;
	/**
	 * The header's height, captured on the first scroll; 0 means it has not been taken yet.
	 */
	private int originalHeight = 0;

	protected abstract int getHeaderLayoutID();
	protected abstract int getScrollOrListViewID();
	
	private int saveAlpha = 0;
	private int alpha = 0;

	@Override
	protected void initUI() throws Exception { 
		// get header
		staticHeaderPart = findViewById(getHeaderLayoutID());
		scrollView = findViewById(getScrollOrListViewID());
		logger.debug("init UI: "+((BriteMexActivity)getCtx()).useFadingActionBar());
		if (((BriteMexActivity)getCtx()).useFadingActionBar()){

			// Add scroll listener
			if (scrollView instanceof NotifyingScrollView){
				logger.debug("NotifyingScrollView");
				((NotifyingScrollView) scrollView).setOnScrollChangedListener(new NotifyingScrollView.OnScrollChangedListener() {

					@Override
					public void onScrollChanged(ScrollView who,
							int l, int t, int oldl, int oldt) {
						scrolledDown(t);
					}
				});
			}
			//Add draw listener
			((BriteMexActivity)getCtx()).setDrawerListener(new DrawerLayout.DrawerListener() { 

				@Override
				public void onDrawerStateChanged(int arg0) {

				}

				@Override
				public void onDrawerSlide(View arg0, float slideOffset) {
					// Blends from the scroll-derived alpha toward 255 as the drawer opens:
					// saveAlpha 100 at offset 0.5 gives 100 + 155 × 0.5 = 177.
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

			setDrawables();
		}
	}

	private static final float PARALLAX_MULTIPLIER = 0.45f;
	private static final float ACTIONBAR_FADE_MULTIPLIER = 1.4f;

	public void scrolledDown(int y){ 

		// Opacity grows with scroll distance: y = 140 gives 100, and any y of 357 or more is
		// capped at 255.
		alpha = (int) (y/ ACTIONBAR_FADE_MULTIPLIER);
		alpha = alpha<=255?alpha:255;
		saveAlpha = alpha;		

		// stretch image
		if (staticHeaderPart!=null){
			ViewGroup.LayoutParams params = staticHeaderPart.getLayoutParams();    
			if (originalHeight==0) originalHeight = staticHeaderPart.getHeight();   
			// The header loses 0.45 px per scrolled pixel: a height of 300 at y = 200 gives 210,
			// and it reaches 0 from about y = 667.
			int newHeight = (int) (originalHeight - y * PARALLAX_MULTIPLIER);
			
			newHeight = newHeight <0?0:newHeight;
			// Layout params are reassigned only when the height actually changes, which avoids a
			// relayout on every scroll event.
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
		if (((BriteMexActivity)getCtx()).useFadingActionBar()){
			// Only alpha is forced to 255; saveAlpha is kept so onResume() can restore the
			// scrolled value.
			alpha = 255;
			setDrawables();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		if (((BriteMexActivity)getCtx()).useFadingActionBar()){

			alpha = saveAlpha;
			setDrawables();
		}
	}

	public Drawable getActionBarLogo(int alpha){
		// Below 10 the full-colour logo is shown fully opaque; from 10 up the grey logo takes the
		// bar's alpha. For example, 5 shows nav_logo at 255 and 100 shows nav_logo_grey at 100.
		Drawable logo = getResources().getDrawable(alpha<10 ? R.drawable.nav_logo : R.drawable.nav_logo_grey);
		logo.setAlpha(alpha<10 ? 255 : alpha);
		return logo;
	}
	
	public void setDrawables(){		
		// Skipped when there is no context or the activity has fading turned off.
		if (getCtx()!=null&&((BriteMexActivity)getCtx()).useFadingActionBar()){

			((BriteMexActivity)getCtx()).setActionBarAlpha(alpha);
			((BriteMexActivity)getCtx()).getActBar().setIcon(getActionBarLogo(alpha));
		}
	}
}
