/*
 * Reports the result of loading an activity's GPX track. One constructor records a failure and
 * leaves the locations and bounds null. The other records the coordinates and map bounds and
 * leaves the error null, so callers can tell the two apart by checking getErrorMessage for null.
 */
package com.britemex.dakota.data;

import com.google.android.gms.maps.model.LatLngBounds;
import com.ixdedor.util.Logger;
import com.ixdedor.util.location.Coordinate;

import java.util.List;

public class GpxLoadedEvent
{
	private static transient Logger logger = Logger.getLogger(GpxLoadedEvent.class);

	int activityID;
	List<Coordinate> locations;
	LatLngBounds bounds;
	Throwable e;

	public GpxLoadedEvent(Throwable e, int activityID)
	{
		this.e = e;
		this.activityID = activityID;
	}

	public GpxLoadedEvent(List<Coordinate> locations, LatLngBounds bounds, int activityID)
	{
		this.locations = locations;
		this.bounds = bounds;
		this.activityID = activityID;
	}

	public int getActivityID()
	{
		return activityID;
	}

	public List<Coordinate> getLocations()
	{
		return locations;
	}

	public LatLngBounds getBounds()
	{
		return bounds;
	}

	/**
	 * Prefers the throwable's message and falls back to its toString when the message is null; it
	 * returns null only when no error was recorded.
	 */
	public String getErrorMessage()
	{
		return e == null ? null : e.getMessage() != null ? e.getMessage() : e.toString();
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("GpxLoadedEvent{");
		sb.append("activityID=").append(activityID);
		sb.append(", e=").append(e);
		// Prints only the number of locations rather than each coordinate, keeping the text short
		// for long tracks.
		sb.append(", locations=").append(locations == null ? "null" : "" + locations.size());
		sb.append(", bounds=").append(bounds);
		sb.append('}');
		return sb.toString();
	}
}
