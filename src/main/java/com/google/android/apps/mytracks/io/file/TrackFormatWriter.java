package com.google.android.apps.mytracks.io.file;

import android.location.Location;

import com.google.android.apps.mytracks.content.Track;
import com.google.android.apps.mytracks.content.Waypoint;

import java.io.OutputStream;

/**
 * Interface of a writer which writes a track file to an output stream.
 */
public interface TrackFormatWriter {
  /**
   * Gets the file extension for this writer.
   */

  abstract String getExtension();

  /**
   * Supplies the output stream; no other method takes a stream, so this is the only way a writer
   * gets one.
   */
  abstract void prepare(OutputStream os);

  abstract void close();

  abstract void writeHeader(Track track);

  abstract void writeFooter();

  abstract void writeBeginWaypoints();

  abstract void writeEndWaypoints();

  /**
   * The first and last locations are passed alongside the track so a format can record where it
   * starts and ends.
   */
  abstract void writeBeginTrack(Track track, Location firstLocation);

  abstract void writeOpenSegment();

  abstract void writeLocation(Location location);

  abstract void writeCloseSegment();

  abstract void writeEndTrack(Track track, Location lastLocation);

  abstract void writeWaypoint(Waypoint wpt);
}
