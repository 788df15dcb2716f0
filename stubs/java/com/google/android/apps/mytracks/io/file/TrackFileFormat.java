/*
 * Stand-in for the MyTracks enum com.google.android.apps.mytracks.io.file.TrackFileFormat, which no
 * package registry serves. The app only writes GPX, so that is the one format, with the
 * TrackFormatWriter (interface kept in src/main/java) that writes it.
 */
package com.google.android.apps.mytracks.io.file;

public enum TrackFileFormat {
	GPX;

	public TrackFormatWriter newFormatWriter() {
		return new GpxTrackWriter();
	}
}
