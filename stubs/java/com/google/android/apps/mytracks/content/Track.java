/*
 * Stand-in for the MyTracks class com.google.android.apps.mytracks.content.Track, which no package
 * registry serves (the app keeps two other MyTracks files in src/main/java). Written from this
 * app's callers (TrackData, GpxWriter, LocationUtils): a named track with its trip statistics and
 * its list of locations.
 */
package com.google.android.apps.mytracks.content;

import android.location.Location;

import com.google.android.apps.mytracks.stats.TripStatistics;

import java.util.ArrayList;

public class Track {
	private long id = -1;
	private String name = "";
	private String description = "";
	private String category = "";
	private TripStatistics tripStatistics = new TripStatistics();
	private ArrayList<Location> locations = new ArrayList<Location>();

	public Track() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public TripStatistics getTripStatistics() {
		return tripStatistics;
	}

	public void addLocation(Location location) {
		locations.add(location);
	}

	public ArrayList<Location> getLocations() {
		return locations;
	}

	public void setLocations(ArrayList<Location> locations) {
		this.locations = locations;
	}
}
