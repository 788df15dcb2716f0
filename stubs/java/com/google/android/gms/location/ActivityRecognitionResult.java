/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionResult.
 * Activity recognition is a device service that is not rebuilt here (see LocationListener). A
 * result holds the probable activities, most probable first, and travels in an Intent extra, as
 * the real one does, under EXTRA_ACTIVITY_RESULT; nothing in the app asks for recognition
 * updates, so only an Intent that a caller fills that way carries one.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
	public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

	private final ArrayList<DetectedActivity> probableActivities;
	private final long time;
	private final long elapsedRealtimeMillis;

	public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
		this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
		this.time = time;
		this.elapsedRealtimeMillis = elapsedRealtimeMillis;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
	}

	public List<DetectedActivity> getProbableActivities() {
		return probableActivities;
	}
}
