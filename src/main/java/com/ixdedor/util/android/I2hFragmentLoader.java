/*
 * Shows a fragment's content in stages inside a container it builds itself. onResume calls reload
 * while no layout is done. reload posts loadPage to h, and loadPage hands the loader Runnable to
 * the application's run method unless a load is already flagged or no context exists. The loader
 * queues a UI step that swaps in an empty content frame and a spinner, runs initData once via
 * checkData, then queues loadPageContentOrShowError to inflate the layout, call initUI and reveal
 * the frame. layoutDone, layoutInProgress and dataInitialised are the shared state; onDestroyView
 * resets the first two but keeps the data.
 */
package com.ixdedor.util.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

/**
 * Fragment that loads its content in two steps: the data is initialised off the UI thread while a spinner is shown,
 * then the layout is inflated and the UI is set up.
 */
public abstract class I2hFragmentLoader extends I2hFragment {
	private static Logger logger = Logger.getLogger(I2hFragmentLoader.class);
	
	/**
	 * Gates the trace output of the lifecycle callbacks below, except onAttach, which traces
	 * whenever debug logging is on.
	 */
	private static boolean DEBUG_LIFECYCLE = false;
	public void setLayoutInProgress(boolean inProgress){
		layoutInProgress = inProgress;
	}
	/**
	 * Set when the loader is queued and cleared on every exit path: content loaded, error shown,
	 * illegal state caught, setup failure and onDestroyView. While set, loadPage starts no second
	 * loader.
	 */
	private boolean layoutInProgress = false;

	/**
	 * Set only by onPageContentLoaded and cleared by onDestroyView; while false, onResume triggers
	 * a reload.
	 */
	protected boolean layoutDone = false;
	
	protected boolean needsRefresh() {
		return !layoutDone;
	}
	
	public boolean isLayedOut(){
		return layoutDone;
	}

    public ViewGroup getContentFrame(){
    	return contentFrame;
    }
    protected ViewGroup contentFrame;

    public ViewGroup parentContainer;

	/**
	 * Searches only the content frame, so it returns null before the loader has built one and also
	 * when the id is missing; a missing id gets a stack print only under debug logging.
	 */
	protected View findViewById(int resourceID) {
		View view = null;
		if(getContentFrame() == null) {
			logger.warn("no content frame!");
		}else {
			view = getContentFrame().findViewById(resourceID);
			if(view == null) {
				String err = "No resource found with id(" + resourceID + ") in this: " + Printer.print(getContentFrame());
				if(logger.isDebug()) {
					Printer.printStack(err);
				}
			}
		}
		return view;
	}
    
    /**
     * With a positive id from getSpinnerFrameLayoutID the spinner is inflated against the
     * container for its layout params but not attached, since the loader adds it itself; with the
     * default 0 a full-size centred LinearLayout holding an indeterminate ProgressBar is built in
     * code.
     */
    protected View createSpinnerFrame(ViewGroup parentContainer) {
    	View spinnerFrame;
    	int layoutID = getSpinnerFrameLayoutID();
    	if(layoutID > 0) {
    		spinnerFrame = getLayoutInflater().inflate(layoutID, parentContainer, false);
    	}else {
    		// create a typical spinning wheel
    		LinearLayout spinner = new LinearLayout(getCtx());
    		spinnerFrame = spinner;
        	spinner.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        	spinner.setGravity(Gravity.CENTER);
    		ProgressBar progressIcon = new ProgressBar(getCtx());
    		progressIcon.setIndeterminate(true);
    		spinner.addView(progressIcon);
    	}
    	return spinnerFrame;    	
    }
    
    /**
     * Subclasses return a layout resource id here to replace the built-in spinner; 0 or less keeps
     * it.
     */
    protected int getSpinnerFrameLayoutID() {
    	return 0;
    }
    
    protected View spinnerFrame;
    protected View getSpinnerFrame() {
    	return spinnerFrame;
    }
    
    /**
     * Hiding is posted to h rather than done directly, so it can be called from the loader's catch
     * as well as from UI code; a null spinner frame is skipped.
     */
    protected void cancelProgressBar(){
    	h.post(new Runnable(){
    		public void run(){
    			View spinnerFrame = getSpinnerFrame();
    			if(spinnerFrame != null) {
    				spinnerFrame.setVisibility(View.GONE);
    			}
    		}
    	});
    }

	
	public void onAttach(Activity activity) {
		if(logger.isDebug()) {
			logger.trace("lifecycle onAttach " + this);
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(logger.isDebug() && DEBUG_LIFECYCLE) {
			logger.trace("lifecycle onCreate " + this);
		}
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if(logger.isDebug() && DEBUG_LIFECYCLE) {
			logger.trace("lifecycle onActivityCreated " + this);
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		if(logger.isDebug() && DEBUG_LIFECYCLE) {
			logger.trace("lifecycle onResume: " + this);
		}
		super.onResume();
		// True on first resume and again after onDestroyView, so content is rebuilt for each new
		// view.
		if(needsRefresh()) {
			reload();
		}
	}
	
    @Override
    public void onPause() {
		if(logger.isDebug() && DEBUG_LIFECYCLE) {
			logger.trace("lifecycle onPause " + this);
		}
    	super.onPause();
    }
	
	@Override
	public void onDetach() {
		if(logger.isDebug() && DEBUG_LIFECYCLE) {
			logger.trace("lifecycle onDetach " + this);
		}
		super.onDetach();
	}
	
	@Override
	public void onDestroyView() {
		if(logger.isDebug() && DEBUG_LIFECYCLE) {
			logger.trace("lifecycle onDestroyView: " + getFragmentName());
		}
		super.onDestroyView();
		// Detaches both the content and spinner frames; resetting layoutDone and the flag lets the
		// next onResume start a fresh load.
		parentContainer.removeAllViews();
		parentContainer = null;
		layoutDone = false;
		setLayoutInProgress(false);
	}
	
	/**
	 * Returns a bare full-size container with no content; the subclass layout appears in it only
	 * after onResume has run a load.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(logger.isDebug() && DEBUG_LIFECYCLE) {
			logger.trace("lifecycle onCreateView view:" + this + " layoutDone: " + layoutDone + " parentContainer: " + parentContainer);
		}
		parentContainer = new LinearLayout(getCtx());

		parentContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if(logger.isDebug()){
			logger.trace("returning: " + parentContainer);
		}
		return parentContainer;
	}
	
	protected void loadPage() {
		if(logger.isDebug()){
			logger.trace("loadPage: " + getFragmentName());
		}
		// Guards against a second queued loader; a repeated reload while one runs is only logged.
		if(layoutInProgress) {
			if(logger.isDebug()){
				logger.debug("loadPage() - layout already In Progress");
			}
		}else if(getCtx() == null) {
			logger.warn("we cannot load fragment content until the activity has loaded - returning... this: " + this);
		}else {
			// Thrown unchecked so reload's catch logs it; the flag is not yet set, so a later call
			// can retry.
			if(parentContainer == null) {
				throw new RuntimeException("We can't continue without a parentContainer!");
			}
			setLayoutInProgress(true);
			I2hApplication.getI2hApplication().run(loader);
		}
	}
	
	private String getFragmentName() {
		return this.toString();
	}
	
	/**
	 * initData runs at most once until invalidateData clears the flag; if initData throws, the
	 * flag stays false so the next load tries again.
	 */
	private void checkData() throws Exception{
		if(!dataInitialised) {
			if(logger.isDebug()){
				logger.trace("starting initData");
			}
			initData();
			dataInitialised = true;
		}
	}
	
	protected void invalidateData(){
		dataInitialised = false;
	}
	
	/**
	 * Posting to h defers loadPage, and its exceptions are logged here instead of reaching the
	 * caller.
	 */
	public void reload() {
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					loadPage();
				}catch(Exception x) {
					logger.error(x.getMessage(), x);
				}				
			}			
		});
	}

    /**
     * Runs the data step between two steps queued on h: the setup step is posted first so the
     * frame and spinner exist before the content step fills them.
     */
    Runnable loader = new Runnable(){
    	public void run(){
    		try{
				if(logger.isDebug()){
					logger.trace("Running loader: " + getFragmentName());	
				}
    	    	setLayoutInProgress(true);
    	    	if(logger.isDebug()){
    				logger.trace("CMON running loader, parentContainer: " + parentContainer + ", this: " + getFragmentName());	
    	    	}
	        	h.post(new Runnable(){
	        		public void run(){
	        	    	try{
	        	    		if(logger.isDebug()){
	        	    			logger.trace("CMON running loader (onUIthread), parentContainer: " + parentContainer + ", this: " + getFragmentName());	
	        	    		}
	        	    		// Null if onDestroyView ran between loadPage and this step.
	        	    		if(parentContainer == null){
	        	    			throw new Exception("parentContainer null!!!");
	        	    		}
	        	    		parentContainer.removeAllViews();
	    					if(logger.isDebug()){
								logger.trace("creating content frame...");	
	    					}
	    					contentFrame = new LinearLayout(getCtx());
	    					contentFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	
	    					if(logger.isDebug()){
								logger.trace("adding content frame...");	
	    					}
	    					parentContainer.addView(contentFrame);
	    					
	    					spinnerFrame = createSpinnerFrame(parentContainer);

	    					if(logger.isDebug()){
								logger.trace("adding spinner frame...");	
	    					}
	    					parentContainer.addView(spinnerFrame);
	
	    					if(logger.isDebug()){
								logger.trace("setting content frame invisible and showing progress");	
	    					}
	    					contentFrame.setVisibility(View.GONE); // this way we know that we're not showing a screen with no data
	    					spinnerFrame.setVisibility(View.VISIBLE);
	        	    	}catch(Exception x) {
	    					logger.error(x.getMessage(), x);
	    					// On a setup failure the flag and the content frame are cleared, so the
	    					// content load below does not use a stale frame.
	    					contentFrame = null;
	    					setLayoutInProgress(false);
	        	    	}
	                }
	        	});
    			if(logger.isDebug()){
    				logger.trace("checking data");	
    			}
    	    	// An exception here skips the content step and goes to the catch below, which
    	    	// hides the spinner, shows the error and clears the flag.
    	    	checkData();
    			h.post(new Runnable(){
    				public void run() {
    					// After a setup failure there is no frame to fill; onResume loads again.
    					if (contentFrame == null) return;
    					loadPageContentOrShowError();
    				};
    			});
        	
    		}catch(Exception x){
    			cancelProgressBar();
    			showError(x);
    			setLayoutInProgress(false);
    		}
        }
    };
    boolean dataInitialised = false;
    
    /**
     * Every outcome clears the progress flag in finally. An IllegalStateException is only logged,
     * with no error shown and the spinner left as is; any other Throwable hides the spinner and
     * shows the error.
     */
    protected void loadPageContentOrShowError(){
    	try{
    		loadPageContent();
    	}catch(IllegalStateException x){
			logger.warn("caught illegal state: " + x, x);
    		return;
    	}catch(Throwable x){
    		cancelProgressBar();
    		showError(x);
    	}finally{
    		setLayoutInProgress(false);
    	}
    }
    
    protected void loadPageContent() throws Exception{
    	if(getContentFrame() == null) {
    		throw new Exception("Why is content frame null?!");
    	}
    	// A fresh loader run always supplies an empty frame, so inflation happens then; a frame
    	// that already has children is kept and only initUI runs again.
    	if(getContentFrame().getChildCount() == 0) {
    		if(logger.isDebug()) {
    			logger.trace("inflating layout");
    		}
    		// Inflated with the frame as root, so the layout's views are attached to it directly.
    		getLayoutInflater().inflate(getLayoutID(), getContentFrame());
    	}else {
    		if(logger.isDebug()) {
    			logger.trace("no need to inflate layout, content frame already has children: " + Printer.print(getContentFrame()));
    		}
    	}
		if(logger.isDebug()){
			logger.trace("starting initUI");
		}
    	initUI();
    	onPageContentLoaded();
    }
    
    /**
     * Marks the layout done, which stops onResume from reloading until the view is destroyed.
     */
    protected void onPageContentLoaded() {
		if(logger.isDebug()){
			logger.trace("making everything visible");
		}

		getContentFrame().setVisibility(View.VISIBLE);
		cancelProgressBar();
		layoutDone = true;
		setLayoutInProgress(false);
    }
    
    /**
     * Hides the spinner first so it does not stay visible next to the error.
     */
    @Override
    public void showError(String err) {
    	cancelProgressBar();
    	super.showError(err);
    }
    
	@Override
	public void unbindDrawables() {
	}
    
    /**
     * Called from checkData inside the loader, before the layout is inflated; an exception aborts
     * the load and is shown as an error.
     */
    protected abstract void initData() throws Exception;
    
    /**
     * Called from the step posted to h after the layout has been inflated into the content frame,
     * so findViewById finds its views here.
     */
    protected abstract void initUI() throws Exception;
    
    /**
     * Layout resource inflated into the content frame on each fresh load.
     */
    protected abstract int getLayoutID();
	
}
