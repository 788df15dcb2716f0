package com.ixdedor.util.android;

import android.app.Activity;

import com.ixdedor.util.Logger;
import com.ixdedor.util.data.Data;

/**
 * Detects an app update by comparing the version code with the one stored in Data. With nothing
 * stored the stored value reads 0, so a first install is reported as an update from 0.
 */
public abstract class I2hUpdateMonitor {

	private static transient Logger logger = Logger.getLogger("I2hUpdateMonitor");

	private static final String PREF_CURRENT_VERSION = "UpdateMonitor-CurrentVersion";
	
	public abstract void notifyUpdate(Activity splashActivity, int oldVersion, int newVersion) throws Exception;

	/**
	 * Checks for a new version to see if an update is required, but performs it in another thread.
	 */
	public void checkForUpdateAsync() {
		// A null activity makes checkForUpdate run notifyUpdate on the application's job thread.
		checkForUpdate(null);
	}
	
	/**
	 * @param splashActivity If null, it will start a thread for updating, otherwise it will return on this thread
	 */
	public void checkForUpdate(Activity splashActivity) {
		final I2hApplication app = I2hApplication.getI2hApplication();
		final Data d = new Data(app);
		final int currentVersion = app.getVersionCode();
		final int storedVersion = d.getInt(PREF_CURRENT_VERSION, 0);
		if (currentVersion != storedVersion) {
			// an update has occurred!
			if (logger.isDebug()) {
				logger.debug("upgrading " + storedVersion + " to " + currentVersion);
			}
			if (splashActivity == null) {
				app.run(new Runnable() {
					public void run() {
						try {
							notifyUpdate(null, storedVersion, currentVersion);
							// The new version is stored only after notifyUpdate succeeds, so a
							// failed update is reported again on the next check.
							d.set(PREF_CURRENT_VERSION, currentVersion);
						} catch (Exception e) {
							logger.error(e);
							app.logException(ErrorMsg.create(e).with("Update check failed"));
						}
					}
				});
			} else {
				try {
					notifyUpdate(splashActivity, storedVersion, currentVersion);
					d.set(PREF_CURRENT_VERSION, currentVersion);
				} catch (Exception e) {
					logger.error(e);
					app.logException(ErrorMsg.create(e).with("Update check failed"));
				}
			}
		} else {
			// no update required
			if (logger.isDebug()) {
				logger.debug("no upgrade required");
			}
		}
	}
	
}
