/*
 * Shows first-run overlays from the ShowcaseView library and records in the activity's data store
 * which overlays have already appeared. SHOW_ALWAYS_OVERRIDE skips that record so an overlay can
 * show every time. showNavMenu highlights the home button, opens the navigation drawer when the
 * overlay appears, and closes the drawer once the overlay has hidden.
 */
package com.britemex.dakota.ui;

import com.espian.showcaseview.OnShowcaseEventListener;
import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.ShowcaseViews;
import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.activity.BriteMexActivity;

public class ShowCaseHelper {
	
	private static transient Logger logger = Logger.getLogger(ShowCaseHelper.class);
	
	/**
	 * Public and mutable, so any caller can set it and make the shown flags be ignored.
	 */
	public static boolean SHOW_ALWAYS_OVERRIDE = false;

	public static void showCaseSwipeToDelete(final BriteMexActivity context){
		final boolean shownNavDraw = context.getData().is("DATA_SHOWCASE_SWIPE_DELETE", false);
		if (shownNavDraw && !SHOW_ALWAYS_OVERRIDE){
			return;
		}
		
	}
	
	public static void showNavMenu(final BriteMexActivity context){
		
		final boolean shownNavDraw = context.getData().is("DATA_SHOWCASE_NAV_DRAW_SHOWN", false);
		if (shownNavDraw && !SHOW_ALWAYS_OVERRIDE){
			return;
		}
		
		// The flag is stored before the overlay is built, so the overlay counts as seen even if
		// showing it fails or it is never acknowledged.
		context.getData().set("DATA_SHOWCASE_NAV_DRAW_SHOWN", true);
		ShowcaseViews showcaseViews = new ShowcaseViews(context, new ShowcaseViews.OnShowcaseAcknowledged() {
			@Override
			public void onShowCaseAcknowledged(ShowcaseView showcaseView) {
				
			}
		});
		
		ShowcaseView.ConfigOptions configOptions = new ShowcaseView.ConfigOptions();
		configOptions.showcaseId = 1234;
		// android.R.id.home targets the action bar's home view. The title and text come from
		// string resources, and the listener ties the drawer's opening and closing to the
		// overlay's lifecycle.
		showcaseViews.addView(new ShowcaseViews.ItemViewProperties(android.R.id.home, R.string.showcase_draw_title, R.string.showcase_draw_text, configOptions, new OnShowcaseEventListener(){

			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				logger.debug("Showcase view hide");
			}

			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
				logger.debug("Showcase view hidden");
				context.closeNavDraw();
			}

			@Override
			public void onShowcaseViewShow(final ShowcaseView showcaseView) {
				logger.debug("Showcase view shown" + showcaseView.getId());
				context.openNavDraw();
			}
			
		}));
		showcaseViews.show();
		
	}
}
