/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no package registry
 * serves. It holds only the static calls that com.ixdedor.util makes (I2hApplication,
 * I2hPreferenceActivity), and each of them does nothing: no session is started and no event,
 * user id or error is sent anywhere. Those calls are only made when an application supplies a
 * Flurry key (I2hApplication.isFlurryEnabled()).
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void setUserId(String userId) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}

	public static void onError(String errorId, String message, Throwable exception) {
	}
}
