package com.britemex.dakota;

import android.content.Context;

import com.britemex.dakota.data.DatabaseHelper;
import com.britemex.dakota.services.UploadImageIntentService;
import com.facebook.android.Facebook;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ixdedor.util.android.I2hApplication;

import de.greenrobot.event.EventBus;

/**
 * The application: the one instance that the helper library and the app reach everything through.
 */
public class App extends I2hApplication {
	private DatabaseHelper database;
	private Facebook facebook;

	public static App get() {
		return (App) instance;
	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
	}

	/**
	 * An analytics event; ctx may be null, as callbacks without an activity pass none.
	 */
	public static void track(Context ctx, String category, String action, String label, Long value) {
		EasyTracker.getInstance(ctx == null ? get() : ctx).send(MapBuilder.createEvent(category, action, label, value).build());
	}

	public EventBus getEventBus() {
		return EventBus.getDefault();
	}

	public synchronized DatabaseHelper getDatabase() {
		if (database == null)
			database = new DatabaseHelper(this);
		return database;
	}

	public synchronized Facebook getFacebook(Context ctx) {
		if (facebook == null)
			facebook = new Facebook();
		return facebook;
	}

	public void log(String msg, Object ctx) {
		logToFile(msg, ctx);
	}

	/**
	 * When a connection comes back, the photos still waiting are queued for upload again.
	 */
	@Override
	public void onConnection(boolean connected, boolean isWifi) {
		if (connected)
			UploadImageIntentService.refireIntentsForAllImagesNotUploadedOrAttachedYet(this);
	}

	@Override
	public String getHockeyKey() {
		return getString(R.string.hockey_app_id);
	}
}
