/*
 * Stand-in for the MyTracks class com.google.android.apps.mytracks.content.Waypoint, which no
 * package registry serves. The app only names it as the parameter of
 * TrackFormatWriter.writeWaypoint; it is a named point of a track.
 */
package com.google.android.apps.mytracks.content;

import android.location.Location;

public class Waypoint {
	private final String name;
	private final Location location;

	public Waypoint(String name, Location location) {
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public Location getLocation() {
		return location;
	}
}
