/*
 * Stand-in for the MyTracks class com.google.android.apps.mytracks.stats.TripStatistics, which no
 * package registry serves (the app keeps two other MyTracks files in src/main/java). Written from
 * this app's callers: a track's start and stop times. It is kept to plain fields because
 * TrackData stores it with Gson.
 */
package com.google.android.apps.mytracks.stats;

public class TripStatistics {
	private long startTime = -1;
	private long stopTime = -1;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStopTime() {
		return stopTime;
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}

	@Override
	public String toString() {
		return "TripStatistics{startTime=" + startTime + ", stopTime=" + stopTime + "}";
	}
}
