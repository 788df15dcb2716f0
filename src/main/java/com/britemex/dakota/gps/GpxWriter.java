/*
 * Exports Track objects to a GPX file and splits recorded locations into separate tracks. write
 * hands the tracks to a TrackWriter on a new thread and reports the outcome through the callback.
 * prepareLocations cuts a location list at marker points into segments, each built by
 * createNewSegment and closed by endSegment. The target path is fixed per instance by the
 * constructor.
 */
package com.britemex.dakota.gps;

import android.content.Context;
import android.location.Location;

import com.google.android.apps.mytracks.content.MyTracksProviderUtils;
import com.google.android.apps.mytracks.content.MyTracksProviderUtilsImpl;
import com.google.android.apps.mytracks.content.Track;
import com.google.android.apps.mytracks.io.file.TrackFileFormat;
import com.google.android.apps.mytracks.io.file.TrackWriter;
import com.google.android.apps.mytracks.stats.TripStatistics;
import com.google.android.apps.mytracks.util.LocationUtils;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GpxWriter {

    private static Logger logger = Logger.getLogger(GpxWriter.class);

    String fileName;

    public GpxWriter(String fileName){
        this.fileName = fileName;
    }

    public void write(Track track, Context ctx, final Callback<Void> callback){
        List<Track> tracks = new ArrayList<Track>(1);
        tracks.add(track);
        write(tracks, ctx, callback);
    }

    /**
     * Returns at once; all checks and the file write happen on a newly started thread, so the
     * callback also runs on that thread rather than the caller's.
     */
    public void write(final List<Track> tracks, final Context ctx, final Callback<Void> callback){

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (tracks == null || tracks.size() == 0){
                    logger.error("no tracks to write!");
                    return;
                }

                FileOutputStream out = null;

                try {

                    logger.info("starting gpx writer...");

                    // Sums locations across the non-null tracks, so a list holding only null or
                    // empty tracks stops here before any file is opened.
                    int count = 0;
                    for(Track t:tracks){
                        if (t != null){
                            List<Location> locs = t.getLocations();
                            if (locs != null)
                                count += locs.size();
                        }
                    }

                    if (count == 0){
                        logger.error("no locations to write!");
                        return;
                    }

                    logger.info("found " + count + " locations...");

                    MyTracksProviderUtils utils = new MyTracksProviderUtilsImpl(ctx.getContentResolver());

                    if (logger.isDebug())
                        logger.debug("writing "+tracks.size()+" tracks to file....");

                    Track[] arr = new Track[tracks.size()];
                    tracks.toArray(arr);

                    TrackWriter trackWriter = new TrackWriter(ctx, utils, arr, TrackFileFormat.GPX, null);

                    if (logger.isDebug())
                        logger.debug("using path: "+fileName);

                    // Opening the stream creates or truncates the file at fileName; finally closes
                    // it whether the write succeeds or throws.
                    out = new FileOutputStream(fileName);
                    trackWriter.writeTrack(out);

                    logger.info("success("+trackWriter.wasSuccess()+") with gpx write to: "+fileName);

                    // A writer that reports failure without throwing is turned into an exception,
                    // so the failure reaches callback.error like any other.
                    if (!trackWriter.wasSuccess())
                        throw new Exception("Write failed");

                    callback.succeed(null);
                }
                catch(Exception e){
                    logger.error(e.getMessage(), e);
                    callback.error(e);
                }
                finally {
                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }

        }).start();
    }

    /**
     * A location with latitude above 90 is a segment break rather than a point: it closes the
     * current segment at its own time and starts a new one. For example, A, B, break, C yields one
     * track holding A and B, because endSegment drops the trailing segment that holds only C. An
     * empty list yields an empty result.
     */
    public static ArrayList<Track> prepareLocations(final Track track, final List<Location> locations) {
        ArrayList<Track> splitTracks = new ArrayList<Track>();
        Track  segment = createNewSegment(track, locations.size() > 0?locations.get(0).getTime():-1);

        for (Location loc : locations) {
            if (loc.getLatitude() > 90) {
                endSegment(segment, loc.getTime(), splitTracks);
                segment = createNewSegment(track, loc.getTime());
            } else {
                segment.addLocation(loc);
            }
        }

        endSegment(segment, locations.size() > 0?locations.get(locations.size()-1).getTime():-1, splitTracks);
        return splitTracks;
    }

    /**
     * Each segment copies the id, name and category of the source track, so several returned
     * tracks can share one id; the description is cleared.
     */
    private static Track createNewSegment(final Track track, long startTime) {
        Track segment = new Track();
        segment.setId(track.getId());
        segment.setName(track.getName());
        segment.setDescription("");
        segment.setCategory(track.getCategory());

        final TripStatistics segmentTripStatistics = segment.getTripStatistics();
        segmentTripStatistics.setStartTime(startTime);

        return segment;
    }

    /**
     * A segment with fewer than two locations is discarded and false is returned. Otherwise the
     * stop time is set, the points are decimated with a tolerance of 2.0, and the segment is added
     * to splitTracks.
     */
    static boolean endSegment(Track segment, long time, ArrayList<Track> splitTracks) {
        if (segment.getLocations().size() < 2) {
            if(logger.isDebug())
                logger.debug("segment has less than 2 points");
            return false;
        }

        segment.getTripStatistics().setStopTime(time);
        LocationUtils.decimate(segment, 2.0);
        splitTracks.add(segment);
        return true;
    }

}
