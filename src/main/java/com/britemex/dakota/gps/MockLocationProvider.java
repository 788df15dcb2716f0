/*
 * Replays a recorded GPX track as live location updates to a LocationListener. init reads the
 * points from a bundled asset through GpxReader. start schedules one Location per point on a
 * single-thread executor, so the track replays from the current time with its original spacing.
 * stop disables the provider and cancels pending updates. init must run before start, and start
 * before stop.
 */
package com.britemex.dakota.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ixdedor.util.Logger;
import com.ixdedor.util.location.Coordinate;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MockLocationProvider {
    public static final String PROV = "MockLocationProvider";
    private static transient Logger logger = Logger.getLogger(MockLocationProvider.class);

    ScheduledExecutorService executor;
    LocationListener listener;
    List<Coordinate> locations;

    public MockLocationProvider(final LocationListener listener) {
        this.listener = listener;
    }

    public void init(final Context ctx) throws Exception {
        GpxReader r = new GpxReader();
        r.parse(ctx, "log_20131022134523.gpx");

        locations = r.getLocations();
    }

    public void start() {
        final long start = System.currentTimeMillis();
        // Needs at least one parsed point; the first point's timestamp is the origin of the
        // replay.
        long gpxStart = locations.get(0).getTimestamp();

        // For example, if the first point is at 1000 ms and now is 5000 ms, diff is 4000, so a
        // point recorded at 31000 fires at 35000, about 30 s from now.
        long diff = start - gpxStart;

        listener.onProviderEnabled(PROV);

        executor = Executors.newSingleThreadScheduledExecutor();
        int scheduled = 0;
        long lastTimestamp = gpxStart;
        Coordinate lastCoord = null;
        float totalDistanceMeters = 0;

        for (final Coordinate coord : locations) {
            lastTimestamp = coord.getTimestamp();
            // shift the recorded time so the track replays starting now
            final long targetTime = lastTimestamp + diff;

            final Location loc = GpsUtils.makeLocation("GpxRead", coord);
            loc.setTime(targetTime);
            // The accuracy is random, from 0 inclusive up to 50 exclusive.
            float acc = (float)(Math.random() * 50);
            loc.setAccuracy(acc);
            if (lastCoord != null){
                float distanceMeters = coord.getDistanceMeters(lastCoord);
                totalDistanceMeters += distanceMeters;
                long ms = coord.getTimestamp() - lastCoord.getTimestamp();
                // Speed comes from the gap to the previous point, e.g. 50 m over 10000 ms gives
                // 1000*50/10000 = 5 m/s; the first point gets no speed.
                float metersPerSecond = 1000.0f*distanceMeters / ms;

                loc.setSpeed(metersPerSecond);
            }

            // The delay is computed at scheduling time, so a point whose target time has already
            // passed runs immediately.
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(loc);
                }
            }, targetTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            scheduled++;

            lastCoord = coord;
        }

        logger.info("scheduled "+scheduled+" locations covering "+totalDistanceMeters+" meters to be fired over the course of "+((lastTimestamp-gpxStart)/1000L)+"seconds");
    }

    public void stop() {
        listener.onProviderDisabled(PROV);
        // shutdownNow drops any updates that have not fired yet.
        executor.shutdownNow();
    }


    /**
     * Replays the asset into a listener that ignores every callback, then stops it after 15
     * seconds from a separate thread; errors are only logged.
     */
    public static void test(final Context ctx) {
        final MockLocationProvider p = new MockLocationProvider(new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
            }

        });
        try {
            p.init(ctx);
            p.start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(15000);
                        logger.info("stopping mock location provider");
                        p.stop();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }).start();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

}
