/*
 * Stand-in for the MyTracks class com.google.android.apps.mytracks.content.MyTracksProviderUtilsImpl,
 * which no package registry serves. This app has no MyTracks content provider to query (its
 * tracks live in its own store), so no track has waypoints.
 */
package com.google.android.apps.mytracks.content;

import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.List;

public class MyTracksProviderUtilsImpl implements MyTracksProviderUtils {
	private final ContentResolver contentResolver;

	public MyTracksProviderUtilsImpl(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	@Override
	public List<Waypoint> getWaypoints(long trackId) {
		return new ArrayList<Waypoint>();
	}
}
