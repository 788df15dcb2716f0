/*
 * Stand-in for the MyTracks class com.google.android.apps.mytracks.io.file.TrackWriter, which no
 * package registry serves. Written from the app's one caller (GpxWriter): it writes the given
 * tracks, in the given format, to an output stream through the format's TrackFormatWriter (the
 * interface kept in src/main/java): header, the waypoints of the first track, then each track as
 * one segment of its valid locations (markers such as the app's latitude 100/200 entries are
 * skipped), then the footer. wasSuccess() tells whether all of that was written.
 */
package com.google.android.apps.mytracks.io.file;

import android.content.Context;
import android.location.Location;

import com.google.android.apps.mytracks.content.MyTracksProviderUtils;
import com.google.android.apps.mytracks.content.Track;
import com.google.android.apps.mytracks.content.Waypoint;
import com.google.android.apps.mytracks.util.LocationUtils;
import com.ixdedor.util.Logger;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TrackWriter {
	private static Logger logger = Logger.getLogger(TrackWriter.class);

	/**
	 * Told once a write has ended, whether it succeeded or not.
	 */
	public interface OnCompletionListener {
		void onComplete(boolean success);
	}

	private final Context context;
	private final MyTracksProviderUtils providerUtils;
	private final Track[] tracks;
	private final TrackFileFormat format;
	private final OnCompletionListener listener;
	private boolean success = false;

	public TrackWriter(Context context, MyTracksProviderUtils providerUtils, Track[] tracks, TrackFileFormat format,
			OnCompletionListener listener) {
		this.context = context;
		this.providerUtils = providerUtils;
		this.tracks = tracks;
		this.format = format;
		this.listener = listener;
	}

	public void writeTrack(OutputStream out) {
		success = false;
		try {
			TrackFormatWriter writer = format.newFormatWriter();
			writer.prepare(out);

			Track first = null;
			for (Track t : tracks) {
				if (t != null) {
					first = t;
					break;
				}
			}
			writer.writeHeader(first);

			writer.writeBeginWaypoints();
			if (first != null) {
				for (Waypoint w : providerUtils.getWaypoints(first.getId()))
					writer.writeWaypoint(w);
			}
			writer.writeEndWaypoints();

			for (Track t : tracks) {
				if (t != null)
					writeTrack(writer, t);
			}

			writer.writeFooter();
			writer.close();
			success = true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		if (listener != null)
			listener.onComplete(success);
	}

	/**
	 * A track with no valid location is left out.
	 */
	private void writeTrack(TrackFormatWriter writer, Track track) {
		List<Location> valid = new ArrayList<Location>();
		for (Location l : track.getLocations()) {
			if (LocationUtils.isValidLocation(l))
				valid.add(l);
		}
		if (valid.isEmpty())
			return;

		writer.writeBeginTrack(track, valid.get(0));
		writer.writeOpenSegment();
		for (Location l : valid)
			writer.writeLocation(l);
		writer.writeCloseSegment();
		writer.writeEndTrack(track, valid.get(valid.size() - 1));
	}

	public boolean wasSuccess() {
		return success;
	}
}
