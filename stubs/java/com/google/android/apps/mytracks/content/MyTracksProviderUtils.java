/*
 * Stand-in for the MyTracks interface com.google.android.apps.mytracks.content.MyTracksProviderUtils,
 * which no package registry serves. The app only hands one to TrackWriter, which asks it for the
 * waypoints of the tracks it writes.
 */
package com.google.android.apps.mytracks.content;

import java.util.List;

public interface MyTracksProviderUtils {
	List<Waypoint> getWaypoints(long trackId);
}
