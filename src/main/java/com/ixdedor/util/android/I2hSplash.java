/*
 * Runs the splash screen: it shows the subclass layout, hides the action bar and registers crash
 * reporting in onCreate, then opens nextPageClass once loading and a minimum wait are done. When
 * the application needs a max bitmap size, the layout is stacked over an I2hBitmapUtil view. Each
 * onResume starts a thread that runs initData and sleeps out the rest of the wait, counted from
 * resume. It then navigates under a lock on the activity. The fallback crash listener can hold
 * navigation back until setShouldContinue(true) arrives.
 */
package com.ixdedor.util.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixdedor.util.Logger;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public abstract class I2hSplash extends I2hFragmentActivity {

	private static Logger logger = Logger.getLogger("I2hSplash");
	I2hApplication app = I2hApplication.getI2hApplication();
	/**
	 * Argument key whose float value overrides getSecondsToWait for the minimum splash time.
	 */
	public static final String FLOAT_SECS_TO_WAIT = "SecondsToWait";
	protected abstract int getLayoutID();
	protected abstract float getSecondsToWait();
	protected abstract void initData() throws Exception;
	protected abstract Class nextPageClass();
	/**
	 * Cleared by the fallback crash listener when new crashes are found; navigation waits until it
	 * is true again.
	 */
	boolean shouldContinue = true;
	/**
	 * Set by the loading thread after its wait, so a later setShouldContinue(true) can navigate.
	 */
	protected boolean reachedEnd = false;
	/**
	 * Makes continueToStart start the next activity and finish only once.
	 */
	private boolean navigated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			ActionBar ab = getActBar();
			if (ab!= null) {
				ab.hide();
			}
		} catch (Exception e) {}
		
		if (I2hApplication.getI2hApplication().needsMaxBitmapSize() && shouldCalculateMaxBitmapSize()) {
			try {
				// Both children fill the frame, with the inflated layout drawn over the
				// I2hBitmapUtil view; any Throwable falls back to the plain layout.
				FrameLayout frame = new FrameLayout(this);
				ViewGroup.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				frame.addView(new I2hBitmapUtil(this), p);
				frame.addView(getLayoutInflater().inflate(getLayoutID(), frame,false), p);
				setContentView(frame);
			} catch (Throwable e) {
				ErrorMsg em = ErrorMsg.create(e).with(getCtx()).with("Error initialising I2hBitmapUtil");
				logger.warn(em.getDescription(), e);
				I2hApplication.getI2hApplication().logException(em);
				setContentView(getLayoutID());
			}
		} else {
			setContentView(getLayoutID());
		}		
		initUI();
		
		if (app.isHockeyEnabled()) {
			CrashManagerListener listener = app.getCrashManagerListener(getCtx());
			if (listener == null) {
				listener = new CrashManagerListener() {
					@Override
					public boolean shouldAutoUploadCrashes() {
						return true;
					}
					
					@Override
					public void onNewCrashesFound() {
						if (logger.isDebug()) {
							logger.debug("new crashes found");
						}
						shouldContinue = false;
					}
					
					@Override
					public void onCrashesNotSent() {
						if (logger.isDebug()) {
							logger.debug("crashes not sent");
						}
						setShouldContinue(true);
					}
					
					@Override
					public void onCrashesSent() {
						if (logger.isDebug()) {
							logger.debug("crashes sent");
						}
						setShouldContinue(true);
					}
					
					@Override
					public String getContact() {
						return I2hApplication.getI2hApplication().getUsername();
					}
				};
			}
			CrashManager.register(getCtx(), app.getHockeyKey(), listener);
		} else {
			if (logger.isDebug()) {
				logger.debug("hockey app is disabled");
			}
		}
	}
	
	/**
	 * Subclasses can return false to skip the I2hBitmapUtil view.
	 */
	protected boolean shouldCalculateMaxBitmapSize() {
		return true;
	}
	
	public void setShouldContinue(boolean shouldContinue) {
		if (logger.isDebug()) {
			logger.debug("setShouldContinue(" + shouldContinue + ")");
		}
		synchronized (this) {
			this.shouldContinue = shouldContinue;
			// Navigates here only if the loading thread has already finished waiting; otherwise
			// that thread checks the flag itself.
			if (shouldContinue && reachedEnd) {
				continueToStart();
			}
		}
	}
	
	protected void initUI() {}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Taken before initData so loading time counts toward the wait: with 2s and a 500ms
		// initData it sleeps about 1500ms, and with a 3s initData it does not sleep.
		final long start = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initData();
					float waitTimeSeconds = getArgumentFloat(FLOAT_SECS_TO_WAIT,getSecondsToWait());
					long remaining = start + (int)(waitTimeSeconds * 1000f) - System.currentTimeMillis();
					if (logger.isDebug()) {
						logger.debug("waitTimeSeconds(" + waitTimeSeconds + ") remaining(" + remaining + ")");
					}
					if (remaining > 0) {
						if (logger.isDebug()) {
							logger.debug("sleeping for " + remaining + "ms");
						}
						Thread.sleep(remaining);
					} else {
						if (logger.isDebug()) {
							logger.debug("already waited " + (0-remaining) + "ms too long! Continuing...");
						}
					}
					// Same lock as setShouldContinue, so the flag check and reachedEnd update
					// cannot interleave with it.
					synchronized (I2hSplash.this) {
						if (I2hSplash.this.shouldContinue) {
							continueToStart();
						} else {
							if (logger.isDebug()) {
								logger.debug("not continuing, shouldContinue is false.");
							}
						}
						reachedEnd = true;
					}
				} catch (Exception e) {
					// A failure in initData or the sleep shows an error and leaves the splash
					// without navigating.
					showError(ErrorMsg.create(e).withLog());
				}
			}
		}).start();
	}

	private void continueToStart() {
		if (navigated) {
			return;
		}
		navigated = true;
		startActivity(nextPageIntent());
		finish();
	}
	
	protected Intent nextPageIntent() {
		return new Intent(getCtx(),nextPageClass());
	}

	@Override
	protected IFragment createFragment(Object iKey) {
		return null;
	}

}
