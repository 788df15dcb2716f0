package com.britemex.dakota.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixdedor.util.Logger;
import com.britemex.dakota.App;

public class NotificationProvider {
	private static Logger logger = Logger.getLogger(NotificationProvider.class);

	private static NotificationManager notificationManager;

	/**
	 * Fetched lazily from the application context, not the caller's, and cached for later calls.
	 */
	private static NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	public static void showNotification(Context ctx, final int notificationID, int logoResID, String title, String body,
			Intent action) {
		if (logger.isDebug()) {
			logger.debug("showing notification: " + title);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(
				logoResID).setContentTitle(title).setContentText(body);

		// Uses the notificationID as request code with FLAG_UPDATE_CURRENT. A later call with the same ID
		// whose intent matches this one reuses the PendingIntent and gets the newest extras.
		PendingIntent notifyPendingIntent = PendingIntent.getActivity(ctx, notificationID, action,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(notifyPendingIntent);

		// Reusing a notificationID replaces the notification already shown under that ID.
		getNotificationManager().notify(notificationID, mBuilder.build());
	}

}
