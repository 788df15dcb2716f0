/*
 * Stand-in for the GPX writer of MyTracks, which no package registry serves: the TrackFormatWriter
 * (interface kept in src/main/java) behind TrackFileFormat.GPX. It writes GPX 1.1 in the
 * http://www.topografix.com/GPX/1/1 namespace, one <trk> with one <trkseg> per track, each point
 * with its <ele> and its <time> in UTC, the form the app's GpxReader reads back.
 */
package com.google.android.apps.mytracks.io.file;

import android.location.Location;

import com.google.android.apps.mytracks.content.Track;
import com.google.android.apps.mytracks.content.Waypoint;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GpxTrackWriter implements TrackFormatWriter {
	private PrintWriter out;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	public GpxTrackWriter() {
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public String getExtension() {
		return "gpx";
	}

	@Override
	public void prepare(OutputStream os) {
		out = new PrintWriter(new OutputStreamWriter(os, Charset.forName("UTF-8")));
	}

	/**
	 * Flushes what was written; the stream itself belongs to the caller, who closes it.
	 */
	@Override
	public void close() {
		out.flush();
	}

	@Override
	public void writeHeader(Track track) {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<gpx version=\"1.1\" creator=\"BriteMex\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
		if (track != null) {
			out.println("<metadata><name>" + escape(track.getName()) + "</name></metadata>");
		}
	}

	@Override
	public void writeFooter() {
		out.println("</gpx>");
	}

	@Override
	public void writeBeginWaypoints() {
	}

	@Override
	public void writeEndWaypoints() {
	}

	@Override
	public void writeWaypoint(Waypoint wpt) {
		Location l = wpt.getLocation();
		out.println("<wpt " + latLon(l) + "><name>" + escape(wpt.getName()) + "</name></wpt>");
	}

	@Override
	public void writeBeginTrack(Track track, Location firstLocation) {
		out.println("<trk>");
		out.println("<name>" + escape(track.getName()) + "</name>");
		out.println("<desc>" + escape(track.getDescription()) + "</desc>");
		out.println("<type>" + escape(track.getCategory()) + "</type>");
	}

	@Override
	public void writeOpenSegment() {
		out.println("<trkseg>");
	}

	@Override
	public void writeLocation(Location location) {
		StringBuilder sb = new StringBuilder("<trkpt ").append(latLon(location)).append(">");
		if (location.hasAltitude())
			sb.append("<ele>").append(location.getAltitude()).append("</ele>");
		if (location.getTime() > 0)
			sb.append("<time>").append(timeFormat.format(new Date(location.getTime()))).append("</time>");
		out.println(sb.append("</trkpt>"));
	}

	@Override
	public void writeCloseSegment() {
		out.println("</trkseg>");
	}

	@Override
	public void writeEndTrack(Track track, Location lastLocation) {
		out.println("</trk>");
	}

	private static String latLon(Location l) {
		return "lat=\"" + l.getLatitude() + "\" lon=\"" + l.getLongitude() + "\"";
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
