/*
 * Shows a map full screen under a translucent, fading action bar, for the title and activity ID
 * that createLink passes. Its fragment registers on the app's event bus as a sticky subscriber in
 * onCreate and unregisters in onDestroy, so a GpxLoadedEvent posted before the screen opened is
 * still delivered. onEvent keeps only an event whose activity ID matches the "ID" argument.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.data.GpxLoadedEvent;
import com.britemex.dakota.gps.I2hMapFragment;

public class FullscreenMap extends SingleFragmentActivity<FullscreenMap.FullScreenMapFragment> {
	
	private static Logger logger = Logger.getLogger(FullscreenMap.class);
	
	@Override
	protected boolean isDrawerEnabled() { 
		return false;
	} 
	
	@Override
	public boolean useFadingActionBar() {
		return true;
	}
	

	public static Intent createLink(Context ctx, String title, int activityID) {
		Intent intent = new Intent(ctx, FullscreenMap.class);
		intent.putExtra("Title", title);
		intent.putExtra("ID",activityID);
		return intent;
	}
	
	public static final class FullScreenMapFragment extends I2hMapFragment {
		
		GpxLoadedEvent event;


	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        if (logger.isDebug())logger.debug("registering this as a gpx listener");
  		  	// Sticky registration also delivers the latest GpxLoadedEvent that was already posted,
  		  	// not only later ones.
  		  	App.get().getEventBus().registerSticky(this); 
	    }
	    
	    @Override
	    public void onDestroy() {
	    	if (logger.isDebug())logger.debug("gpx unregistering...");
        	// Unregistering before super.onDestroy stops events from reaching a fragment that is
        	// being destroyed.
        	App.get().getEventBus().unregister(this);
	        super.onDestroy();
	    }
		
		@Override
        protected int getLayoutID() {
            return R.layout.fullscreen_map;
        }
		
        @Override
        public int getMapViewID(){
        	return R.id.detailMap;
        }

        
		public void showMap(Boolean show) {
			
		}
		 

	
		public void onEvent(GpxLoadedEvent e) {
			if (logger.isDebug())logger.debug("gpx onEvent("+e+")");
			// Compares against the "ID" argument, or -1 when it is absent. For example,
			// createLink(ctx, "Run", 42) stores 42: an event for 42 is kept, and one for 41 is
			// logged and dropped.
			if (e.getActivityID() == getCtx().getArgumentInt("ID",-1))
			{
				if (logger.isDebug())logger.debug("setting gpx event");
				// Holds the latest matching event; a later match replaces it.
				event = e;
			}
			else
				logger.warn("this is the wrong gpx id, must be a previous result...");
		}

		@Override
		protected void mapFound(GoogleMap map) {
			
		}
		
		@Override
		protected void initData() throws Exception {
			if (logger.isDebug())logger.debug("doing nothing in initData");
		}

		@Override
		protected void initUI() throws Exception {
			if (logger.isDebug())logger.debug("entering initUI");
			
			if (logger.isDebug())logger.debug("leaving initUI");
		
		}

		
		 private void showMapFrame(boolean visible)
		{
			 
			
		} 
		
    	private boolean isActivityFinished() {
    		// A missing activity also counts as finished.
    		return getCtx() == null || getCtx().isFinishing();
    	}

		@Override
        public BriteMexActivity getCtx(){
        	// Narrows the base context to BriteMexActivity so that calls such as getArgumentInt
        	// can be made on it.
        	return (BriteMexActivity)super.getCtx();
        }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The intent is logged before super.onCreate runs.
    	if (logger.isDebug()) logger.debug("Create (gpx): "+Printer.print(getIntent()));
    	
        super.onCreate(savedInstanceState);
        // The title comes from the "Title" extra that createLink sets.
        setTitle(getArgumentString("Title"));

        getActBar().setDisplayHomeAsUpEnabled(true);
        
        Drawable newColor = getResources().getDrawable(R.drawable.header_dark);
        // An alpha of 200 out of 255 leaves the header about 78% opaque, so the map shows faintly
        // behind the action bar.
        newColor.setAlpha(200);
        getActBar().setBackgroundDrawable(newColor);
    }

	@Override
	protected FullScreenMapFragment createFragment() {
		if (logger.isDebug())logger.debug("creating gpx fragment (with EventBus listener)");
		
		return new FullScreenMapFragment();
		
		
	}
	
	
}
