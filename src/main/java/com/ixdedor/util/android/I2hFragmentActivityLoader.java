package com.ixdedor.util.android;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

/**
 * extending I2hFragmentActivity, this class shows a progress spinner while the page data is loaded in the background and shows the content frame once
 * the page content has been loaded.
 */
public abstract class I2hFragmentActivityLoader<K, F extends IFragment> extends I2hFragmentActivity<K, F> {

	private static Logger logger = Logger.getLogger("I2hFragmentActivityLoader");

	/**
	 * Hides the inherited h and is set only in onCreate. The background loader posts its UI work
	 * through this one.
	 */
	Handler h;

	ViewGroup parentContainer;
	ViewGroup contentFrame;
	View spinnerFrame;
	protected boolean layoutDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		h = new Handler();

		// create the parent container in code or take it from the template layout, then add the content and spinner frames to it
		int templateID = getTemplateLayoutID();
		// A template ID of 0 builds the parent in code. Otherwise getTemplateContentFrameID() must
		// name a ViewGroup in that template.
		if (templateID == 0) {
			parentContainer = createParent();
			parentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Calls super because this class's own setContentView overloads always throw.
			super.setContentView(parentContainer);
		} else {
			super.setContentView(getTemplateLayoutID());
			// contentFrame is still null here, so the overridden findViewById searches the whole
			// window.
			parentContainer = (ViewGroup) findViewById(getTemplateContentFrameID());

		}
		contentFrame = createContentFrame();
		contentFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (logger.isDebug()) {
			logger.debug("adding content frame...");
		}
		// The content frame is added before the spinner frame, so they are the first and second
		// children.
		parentContainer.addView(contentFrame);
		spinnerFrame = createSpinnerFrame(parentContainer);
		if (logger.isDebug()) {
			logger.debug("adding spinner frame...");
		}
		parentContainer.addView(spinnerFrame);
	}

	protected ViewGroup createParent() {
		return new LinearLayout(getCtx());
	}

	protected ViewGroup createContentFrame() {
		return new LinearLayout(getCtx());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// By default only the first resume loads; once layoutDone is set, needsRefresh() is false.
		// A subclass that returns true later gets reloadPage() instead.
		if (needsRefresh()) {
			if (layoutDone) {
				reloadPage();
			} else {
				loadPage();

			}
		}
	}

	@Override
	public void setContentView(int layoutResId) {
		// Content must come from getLayoutID() inflated into the content frame, so direct content
		// views are refused.
		throw new RuntimeException("setContentView should not be used when using I2hFragmentActivityLoader");
	}

	@Override
	public void setContentView(View view) {
		throw new RuntimeException("setContentView should not be used when using I2hFragmentActivityLoader");
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		throw new RuntimeException("setContentView should not be used when using I2hFragmentActivityLoader");
	}

	protected int getTemplateLayoutID() {
		return 0;
	}

	protected int getTemplateContentFrameID() {
		return 0;
	}

	/**
	 * whether the page should be loaded when the activity resumes
	 */
	protected boolean needsRefresh() {
		return !layoutDone;
	}

	/**
	 * returns this activity's contentFrame container
	 */
	protected ViewGroup getContentFrame() {
		return contentFrame;
	}

	@Override
	public View findViewById(int id) {
		View v = null;
		// Views inside the content frame take precedence; the rest of the window is searched only
		// when none is found there.
		if (getContentFrame() != null) {
			v = getContentFrame().findViewById(id);
		}
		if (v == null) {
			v = super.findViewById(id);
		}
		return v;
	}

	/**
	 * creates a view for the spinner frame
	 */
	protected View createSpinnerFrame(ViewGroup parent) {
		View view;
		int layoutID = getSpinnerFrameLayoutID();

		if (layoutID > 0) {
			// Not attached here because the caller adds the spinner view to the parent itself.
			view = getLayoutInflater().inflate(layoutID, parent, false);
		} else {
			LinearLayout layout = new LinearLayout(getCtx());
			view = layout;
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);

			ProgressBar prog = new ProgressBar(getCtx());
			prog.setIndeterminate(true);
			layout.addView(prog);
		}
		return view;
	}

	/**
	 * gets the id of the layout that will contain the spinner frame. default will be none and we thus create a layout with a progressbar in it in code
	 */
	protected int getSpinnerFrameLayoutID() {
		return 0;
	}

	/**
	 * returns this activity's spinner container
	 */
	protected View getSpinnerFrame() {
		return spinnerFrame;
	}

	/**
	 * cancels a progress bar, if any
	 */
	protected void cancelProgressBar() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Posted because errors from the background load can reach this off the UI thread.
				getSpinnerFrame().setVisibility(View.GONE);
			}
		});
	}

	/**
	 * reloads the page
	 */
	protected void reloadPage() {
		loadPage();
	}

	/**
	 * loads the page
	 */
	protected void loadPage() {
		if (logger.isDebug()) {
			logger.debug("setting content frame invisible and showing progress narf");
		}
		// The spinner shows until onPageContentLoaded. initData runs on a new thread, then
		// loadPageContent is posted back to the UI thread.
		getContentFrame().setVisibility(View.GONE);
		getSpinnerFrame().setVisibility(View.VISIBLE);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (logger.isDebug()) {
						logger.trace("starting initData narf");
					}
					initData();
					h.post(new Runnable() {

						@Override
						public void run() {
							try {
								if (logger.isDebug()) {
									logger.debug("loading page content narf");
								}
								loadPageContent();
							} catch (Exception e) {
								cancelProgressBar();
								showError(e);
							}
						}
					});
				} catch (Exception e) {
					cancelProgressBar();
					showError(e);
				}
			}
		}).start();
	}

	/**
	 * loads the page content
	 * 
	 * @throws Exception
	 */
	protected void loadPageContent() throws Exception {
		// Inflation happens only while the frame is empty, so a reload reuses the existing views
		// and only reruns initUI.
		if (getContentFrame().getChildCount() == 0) {
			if (logger.isDebug()) {
				logger.trace("inflating layout contentFrame: " + getContentFrame());
			}
			getLayoutInflater().inflate(getLayoutID(), getContentFrame());
		}
		if (logger.isDebug()) {
			logger.trace("starting initUI");
		}
		try {
			// An IllegalStateException from initUI is logged and the page still shows. Other
			// exceptions reach showError, and the content stays hidden.
			initUI();
		} catch (IllegalStateException e) {
			logger.warn(e.getMessage());
		}
		onPageContentLoaded();

	}

	/**
	 * callback to handle any last-minute dealings after the pageContent has been loaded completely
	 */
	protected void onPageContentLoaded() {
		if (logger.isDebug()) {
			logger.trace("making everything visible");
		}
		getContentFrame().setVisibility(View.VISIBLE);
		cancelProgressBar();
		// Set last, after the content is visible, so needsRefresh() stops returning true by
		// default.
		layoutDone = true;
		if (logger.isDebug()) {
			logger.trace("page loaded. parentContainer contents: " + Printer.print(parentContainer));
		}
	}

	/**
	 * get the layout ID of the content that will be displayed
	 */
	protected abstract int getLayoutID();

	/**
	 * called after the page content has been inflated - sets up the views and assigns the data to them.
	 * 
	 * @throws Exception
	 */
	protected abstract void initUI() throws Exception;

	/**
	 * Use this method to load any data for the page. This method is called on a background thread before any UI is loaded so no view methods can be used
	 * here.
	 * 
	 * @throws Exception
	 */
	protected abstract void initData() throws Exception;

	@Override
	public void showError(String err) {
		// Hides the spinner before the error dialog appears.
		cancelProgressBar();
		super.showError(err);
	}

	@Override
	protected void onDestroy() {
		ActivityUtils.unbindDrawables(getContentFrame());
		super.onDestroy();
	}
}
