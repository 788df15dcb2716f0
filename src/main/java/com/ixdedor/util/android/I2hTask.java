package com.ixdedor.util.android;

import android.app.Activity;
import android.os.Handler;

import com.ixdedor.util.Logger;
import com.ixdedor.util.conn.ConnUtilsCallback;

/**
 * <p>
 * I2hTask is a generic wrapper for loading data onto the UI. The benefit of
 * this over a bunch of threads is that errors will be handled automatically
 * on the UI thread when an error occurs.<br/>
 * </p>
 * <p>
 * Instructions:
 * 
 * <li>Override initData<br/>
 *   throw any errors that might have occurred while accessing the data
 * </li>
 * <li>Override initUI<br/>
 *   runs on the UI thread once initData is done
 * </li>
 * <li>Override onError to inform the user in any way desired<br/>
 *   a dialog/toast/log can be fired
 * </li>
 * <li>onFinish<br/>
 *   will be called when either the initUI or onError methods are complete<br/>
 *   can be used for cleanup, like setting progress bar status
 * </li>
 * <li>start() to kick it all off<br/>
 *   this will push the job onto the I2hApplication thread
 * </li>
 * </p>
 */
public abstract class I2hTask {

	Activity ctx; // Mutually exclusive to the Handler, one or the other will be set
	Handler h;
	
	/**
	 * The Activity's runOnUiThread is used to reach the UI thread.
	 */
	public I2hTask(Activity ctx) {
		this.ctx = ctx;
	}
	protected I2hTask(Handler h) {
		this.h = h;
	}
	/**
	 * An object that is neither an Activity nor a Handler leaves both fields null, and runOnUI
	 * then throws.
	 */
	protected I2hTask(Object threadHandler) {
		if (threadHandler instanceof Activity) {
			this.ctx = (Activity)threadHandler;
		} else if (threadHandler instanceof Handler) {
			this.h = (Handler)threadHandler;
		}
	}
	protected I2hTask(ConnUtilsCallback c) {
		this(c.getThreadHandler());
	}

	private static transient Logger logger = Logger
			.getLogger("I2hTask");

	/**
	 * Called on the UI thread before the work on the job thread starts.
	 */
	protected void onPrepare() throws Exception {
		
	}

	protected abstract void initData() throws Exception;

	protected abstract void initUI() throws Exception;

	protected void onError(Throwable e) {
		logger.error("I2hTask.onError: " + e.getMessage(), e);
	}

	protected void onFinish() {
	}

	/**
	 * Logs on the calling thread, then runs onError followed by onFinish on the UI thread.
	 */
	private void error(final Exception e) {
		logger.error(e);
		runOnUI(new Runnable() {
			public void run() {
				onError(e);
				onFinish();
			}
		});
	}

	/**
	 * The Activity takes precedence over the Handler. With neither set, this throws instead of
	 * running r.
	 */
	private void runOnUI(Runnable r) {
		if (ctx != null) {
			ctx.runOnUiThread(r);
		} else {
			if (h == null) {
				throw new RuntimeException("No ui thread handler provided!");
			} else {
				h.post(r);
			}
		}
	}
	
	/**
	 * Start is to be called on the UI thread. This will start spinning up the
	 * job. First onPrepare will be called on the UI thread, then initData will
	 * be run on the application's job thread. Once initData is done, initUI
	 * will happen on the UI thread again.
	 */
	public void start() {
		final Runnable task = new Runnable() {
			public void run() {
				try {
					// If onPrepare throws, initData never runs and only the error path follows.
					onPrepare();
					// initData runs on the application's job thread, never on the UI thread.
					I2hApplication.getI2hApplication().run(new Runnable() {
						@Override
						public void run() {
							try {
								if (logger.isDebug()) {
									logger.trace("I2hTask.initData start");
								}
								initData();
								if (logger.isDebug()) {
									logger.trace("I2hTask.initData done");
								}

								runOnUI(new Runnable() {
									public void run() {
										if (logger.isDebug()) {
											logger.trace("I2hTask.initUI start");
										}
										try {
											initUI();
											if (logger.isDebug()) {
												logger.trace("I2hTask.initUI done");
											}
										} catch (Exception e) {
											logger.error(e);
											onError(e);
										} finally {
											onFinish();
										}
									}
								});
							} catch (Exception e) {
								// error() already calls onFinish on the UI thread
								error(e);
							}
						}
					});
				} catch (Exception e) {
					error(e);
				}
			}
		};
		
		// With an Activity, runOnUiThread runs the task immediately when already on the UI thread.
		// A Handler always queues it.
		runOnUI(task);
	}
}
