/*
 * Sets out what a screen needs from one activity entry: who posted it and how people reacted, its
 * route and map bounds for drawing, its speed, pace, distance and altitude figures, and the paths
 * to its GPX and log files. getRoute and getUnfilteredRoute take a Context, and loadGpx hands back
 * coordinates through a callback instead of returning them.
 */
package com.britemex.dakota.data;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixdedor.util.Callback;
import com.ixdedor.util.location.Coordinate;

import java.util.List;

public interface IActivityDetail
{
	int getId();

	String getImage();

	String getUsername();

	String getIcon();

	Links getLinks();

	List<Split> getSplits();

	String getText();

	String getTime();

	List<Photo> getPhotos();

	String getUserShortName();

	String getSummaryTitle();

	String getCommentPostURL();

	String getCommentFeedURL();

	String getAdditionalInformation();

	int getEncouragementsCount();

	int getCommentsCount();

	boolean canEncourage();

	String getGpxPath();

	String getLogPath();

	List<PolylineOptions> getRoute(Context context);

	List<PolylineOptions> getUnfilteredRoute(Context context);

	LatLngBounds getBounds();

	boolean isMe(com.ixdedor.util.data.Data me);

	String getAvgSpeed();

	String getAvgPace();

	String getTopSpeed();

	String getTopPace();

	float getDistanceKm();

	float getAltitudeGained();

	float getAltitudeLost();

	List<AltitudeData> getAltitudeData();

	List<PaceData> getPaceData();

	/**
	 * Results arrive through the listener rather than as a return value, so callers must not
	 * expect the coordinates once this call returns.
	 */
	void loadGpx(Callback<List<Coordinate>> listener);

	void setCommentCount(int counts);

	String getFooter();

	boolean hasMap();

	boolean isUploaded();

	int getFeedableID();

	String getFeedableType();

	String getStaticMapURL();
}
