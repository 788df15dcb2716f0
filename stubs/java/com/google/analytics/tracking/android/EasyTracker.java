/*
 * Stand-in for the Google Analytics v3 SDK's EasyTracker (com.google.analytics.tracking.android),
 * which no package registry serves. It holds only what the app calls: the per-screen
 * activityStart/activityStop of BriteMexActivity and send() for App.track's events. Nothing is
 * reported anywhere; screens and hits are simply dropped.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EasyTracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	/** One tracker for the whole app, whatever context asks for it. */
	public static synchronized EasyTracker getInstance(Context ctx) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	/** Takes a hit built by MapBuilder. */
	public void send(Map<String, String> hit) {
	}
}
