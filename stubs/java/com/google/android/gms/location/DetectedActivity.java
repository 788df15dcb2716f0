/*
 * Stand-in for Google Play services' com.google.android.gms.location.DetectedActivity (see
 * LocationListener for why the real AAR is not used). A value class: one activity type with the
 * confidence (0-100) it was detected with.
 */
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {
	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	public static final int TILTING = 5;

	private final int type;
	private final int confidence;

	public DetectedActivity(int activityType, int confidence) {
		this.type = activityType;
		this.confidence = confidence;
	}

	public int getType() {
		return type;
	}

	public int getConfidence() {
		return confidence;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "DetectedActivity [type=" + type + ", confidence=" + confidence + "]";
	}
}
