package com.britemex.dakota.gps;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.apps.mytracks.content.Track;
import com.google.android.apps.mytracks.util.LocationUtils;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.NetUtils;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.location.Coordinate;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.activity.GpsProgressActivity;
import com.britemex.dakota.data.ActivityDetailLocal;
import com.britemex.dakota.data.Photo;
import com.britemex.dakota.data.XY;
import com.britemex.dakota.push.NotificationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Records a GPS track. GpsProgressActivity starts it, binds to it and drives it (start, pause,
 * stop); it takes fixes from Android's LocationManager, keeps a raw and a Kalman-filtered copy of
 * each in a TrackData, adds up distance, speeds and altitude, and keeps the unfinished track in a
 * file so a recording survives the app being closed or killed. stop(true) saves the recording as
 * an ActivityDetailLocal row with its GPX file, ready to be posted.
 */
public class GpsRecorderService extends Service {

    private static Logger logger = Logger.getLogger(GpsRecorderService.class);

    private static final String PENDING_TRACK_FILE = "pending_track.json";
    private static final int NOTIFICATION_ID = 4711;
    /**
     * Markers kept in the location lists: 100 starts a new segment (see TrackData.getTracks).
     */
    private static final double BREAK_LATITUDE = 100;
    /**
     * The unfinished track is written at most this often while fixes come in.
     */
    private static final long PERSIST_INTERVAL_MS = 10 * GpsUtils.ONE_SECOND;

    /**
     * The running instance, if any; set in onCreate and cleared in onDestroy.
     */
    private static GpsRecorderService instance;

    private final IBinder binder = new GpsBinder();

    TrackData data;
    LocationManager locationManager;
    boolean gpsOn = false;
    /**
     * True between start() and pause() or stop().
     */
    boolean recording = false;
    /**
     * SystemClock.elapsedRealtime() when the time not yet in the details' elapsed time began, so
     * a change of the wall clock does not change the recorded time.
     */
    long runningSince;
    long lastPersist;
    float topSpeedKph;
    KalmanFilter kalmanFilter;
    Location lastFix;
    Location previous;
    com.google.android.gms.location.LocationListener everyLocationListener;

    public class GpsBinder extends Binder {
        public GpsRecorderService getService() {
            return GpsRecorderService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // A track left unfinished by an earlier run of the service is picked up again.
        data = getPendingTrack(this);
        if (data == null) {
            data = new TrackData();
        } else {
            try {
                topSpeedKph = Float.parseFloat(data.details.getTopSpeed());
            } catch (NumberFormatException e) {
                logger.warn(e);
            }
        }

        // GPS is on from the start, so a fix is found while the countdown runs.
        startGPS();
        if (logger.isDebug()) logger.debug("created, started(" + data.isStarted() + ")");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (logger.isDebug()) logger.debug("destroying...");
        stopGPS();
        setNotificationShown(false);
        instance = null;
        super.onDestroy();
    }

    public static boolean isRecordingServiceRunning(Context ctx) {
        return instance != null;
    }

    private static File getPendingTrackFile(Context ctx) {
        return new File(ctx.getFilesDir(), PENDING_TRACK_FILE);
    }

    /**
     * The unfinished track as last saved, or null when there is none (or it can't be read).
     */
    public static TrackData getPendingTrack(Context ctx) {
        File f = getPendingTrackFile(ctx);
        if (!f.exists()) return null;
        try {
            return TrackData.fromJson(NetUtils.loadFileAsString(f.getAbsolutePath()));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Deletes the saved unfinished track; a running service drops it too, so the next recording
     * starts afresh.
     */
    public static void erasePendingTrack(Context ctx) {
        if (logger.isDebug()) logger.debug("erasing pending track");
        GpsRecorderService service = instance;
        if (service != null) service.reset();
        if (!getPendingTrackFile(ctx).delete()) logger.info("no pending track to erase");
    }

    private synchronized void persist() {
        lastPersist = System.currentTimeMillis();
        if (!data.isStarted()) return;
        updateElapsedTime();
        data.details.setTime(getElapsedTimeStr());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getPendingTrackFile(this));
            out.write(data.toJson().getBytes("UTF-8"));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Moves the time run since runningSince into the details' elapsed time.
     */
    private void updateElapsedTime() {
        if (recording) {
            long now = SystemClock.elapsedRealtime();
            data.details.addElapsedTime(now - runningSince);
            runningSince = now;
        }
    }

    private synchronized void startGPS() {
        if (gpsOn) return;
        try {
            // start() is called off the UI thread, so the fixes are delivered on the main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GpsUtils.ONE_SECOND, 0, locationListener,
                    Looper.getMainLooper());
            gpsOn = true;
            if (logger.isDebug()) logger.debug("GPS started");
        } catch (Exception e) {
            logger.error("Can't start GPS: " + e.getMessage(), e);
        }
    }

    public synchronized void stopGPS() {
        if (!gpsOn) return;
        locationManager.removeUpdates(locationListener);
        gpsOn = false;
        if (logger.isDebug()) logger.debug("GPS stopped");
    }

    /**
     * Starts a new recording, or resumes a paused or saved one. Doing nothing while recording.
     */
    public synchronized void start() {
        if (recording) return;
        long now = System.currentTimeMillis();
        startGPS();

        if (!data.isStarted()) {
            data.started = true;
            data.details.setStartTime(now);
            data.tripStatistics.setStartTime(now);
        } else if (data.details.numLocations() > 0) {
            // a resumed recording continues in a new segment
            Coordinate marker = new Coordinate(BREAK_LATITUDE, 0, 0, now);
            data.details.getLocations().add(marker);
            data.details.getUnfilteredLocations().add(marker);
        }

        int detected = new Data(this).getInt("DetectedActivity", ActivityRecognitionService.ACTIVITY_RECOGNITION_TYPE_DEFAULT);
        kalmanFilter = new KalmanFilter(detected == DetectedActivity.ON_BICYCLE ? KalmanFilter.Q_BIKE : KalmanFilter.Q_RUNNING);
        previous = null;
        data.paused = false;
        recording = true;
        runningSince = SystemClock.elapsedRealtime();
        persist();
        if (logger.isDebug()) logger.debug("recording started");
    }

    public synchronized void pause() {
        if (!recording) return;
        updateElapsedTime();
        recording = false;
        data.paused = true;
        persist();
        if (logger.isDebug()) logger.debug("recording paused");
    }

    public void toggle() {
        if (isRunning()) pause();
        else start();
    }

    /**
     * Ends the recording. With save, the recording is stored as an ActivityDetailLocal row (the
     * same row again when a saved recording was resumed) and its GPX file is written. The track
     * stays the unfinished track until it is posted or erased, so it can still be resumed.
     */
    public synchronized void stop(boolean save) {
        updateElapsedTime();
        recording = false;
        data.paused = false;
        stopGPS();
        if (!data.isStarted()) return;

        long now = System.currentTimeMillis();
        ActivityDetailLocal details = data.details;
        details.setEndTime(now);
        data.tripStatistics.setStopTime(now);
        details.setAvgSpeedKm(getAvgSpeedKph());
        details.setTime(getElapsedTimeStr());
        if (save) {
            // the start time names the file, so a resumed recording overwrites its own file
            String gpxPath = new File(getFilesDir(), "track_" + details.getStartTime() + ".gpx").getAbsolutePath();
            details.setGpxPath(gpxPath);
            details.updateJson();
            try {
                App.get().getDatabase().getDb(ActivityDetailLocal.class).createOrUpdate(details);
                if (logger.isDebug()) logger.debug("saved activity detail " + details.getId());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                App.get().logException(e);
            }
            writeGpx(gpxPath);
        }
        persist();
    }

    private void writeGpx(final String gpxPath) {
        List<Track> segments = new ArrayList<Track>();
        for (Track track : data.getTracks()) {
            if (track != null) segments.addAll(GpxWriter.prepareLocations(track, track.getLocations()));
        }
        new GpxWriter(gpxPath).write(segments, this, new Callback<Void>() {
            @Override
            protected void onSuccess(Void response) {
                logger.info("gpx written to " + gpxPath);
            }

            @Override
            protected void onError(Throwable throwable) {
                logger.error("gpx not written to " + gpxPath, throwable);
            }
        });
    }

    /**
     * Drops the track and all counts; the next start() begins a new recording.
     */
    public synchronized void reset() {
        recording = false;
        data = new TrackData();
        topSpeedKph = 0;
        kalmanFilter = null;
        previous = null;
        lastPersist = 0;
    }

    public boolean isStarted() {
        return data.isStarted();
    }

    public boolean isRunning() {
        return recording;
    }

    public boolean isPaused() {
        return !recording && data.isStarted() && data.paused;
    }

    public boolean isStopped() {
        return !recording && !isPaused();
    }

    public int getActivityRecordID() {
        return data.details.getId();
    }

    public String getSummaryTitle() {
        return data.details.getSummaryTitle();
    }

    public synchronized void addPhoto(String path) {
        data.details.getPhotos().add(new Photo(path));
        persist();
    }

    public int numPhotos() {
        return data.details.getPhotos().size();
    }

    /**
     * Deletes the files of the photos taken during this recording.
     */
    public synchronized void deletePhotos() {
        for (Photo p : data.details.getPhotos()) {
            if (p.getShow() != null && !new File(p.getShow()).delete())
                logger.warn("could not delete photo " + p.getShow());
        }
        data.details.getPhotos().clear();
    }

    private long getElapsedTimeMs() {
        long elapsed = data.details.getElapsedTime();
        if (recording) elapsed += SystemClock.elapsedRealtime() - runningSince;
        return elapsed;
    }

    private float getAvgSpeedKph() {
        double hours = getElapsedTimeMs() / (double) GpsUtils.ONE_HOUR;
        return hours > 0 ? (float) (data.details.getDistanceKm() / hours) : 0;
    }

    public String getElapsedTimeStr() {
        return GpsUtils.makeTime(getElapsedTimeMs(), true);
    }

    public String getDistStr(int decimals) {
        return GenUtils.formatFloat(GpsUtils.getDistance(data.details.getDistanceKm()), decimals);
    }

    public String getAvgSpeedStr() {
        return GenUtils.formatFloat(GpsUtils.getDistance(getAvgSpeedKph()), 1);
    }

    public String getTopSpeedStr() {
        return GenUtils.formatFloat(GpsUtils.getDistance(topSpeedKph), 1);
    }

    public String getMinsPerDistance() {
        float kph = getAvgSpeedKph();
        return UserAction.get().useMetric() ? GpsUtils.getMinsPerKmStr(kph) : GpsUtils.getMinsPerMileStr(kph);
    }

    /**
     * The signal text, with a colour resource id as its value.
     */
    public LabelValue getGpsAccuracyMessage() {
        Location fix = lastFix;
        String label;
        int colour;
        if (!gpsOn) {
            label = "GPS off";
            colour = R.color.gps_signal_none;
        } else if (fix == null || LocationUtils.isLocationOld(fix)) {
            label = "Searching for GPS...";
            colour = R.color.gps_signal_none;
        } else {
            int accuracy = Math.round(fix.getAccuracy());
            if (accuracy <= 10) {
                label = "GPS good";
                colour = R.color.gps_signal_good;
            } else if (accuracy <= 30) {
                label = "GPS fair";
                colour = R.color.gps_signal_fair;
            } else {
                label = "GPS poor";
                colour = R.color.gps_signal_poor;
            }
            label += " (" + accuracy + " m)";
        }
        return new LabelValue(label, String.valueOf(colour));
    }

    public List<? extends XY> getGraphData() {
        return data.details.getPaceData();
    }

    public List<PolylineOptions> getRoute() {
        return data.details.getRoute(this);
    }

    public List<PolylineOptions> getUnfilteredRoute() {
        return data.details.getUnfilteredRoute(this);
    }

    public void setEveryLocationListener(com.google.android.gms.location.LocationListener listener) {
        everyLocationListener = listener;
    }

    /**
     * While a recording is going on (running or paused) a notification leads back to it. It is
     * shown as the recording screen is left, so the track is saved then too: the app's process
     * may end while the user is away.
     */
    public void setNotificationShown(boolean show) {
        if (show && data.isStarted() && (recording || data.paused)) {
            persist();
            NotificationProvider.showNotification(this, NOTIFICATION_ID, R.drawable.ico_gps_notification,
                    getString(R.string.gps_notification_title), getDistStr(2) + " " + GpsUtils.getDistanceLabel() + ", " + getElapsedTimeStr(),
                    new Intent(this, GpsProgressActivity.class));
        } else {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Crashes on purpose, to try out picking the unfinished track up again.
     */
    public void crashNow() {
        persist();
        throw new RuntimeException("Crash requested");
    }

    private synchronized void onFix(Location loc) {
        lastFix = new Location(loc);

        if (recording) {
            data.addLocation(new Location(loc), true);
            kalmanFilter.updateLocation(loc);
            data.addLocation(loc, false);
            data.details.addBound(new Coordinate(loc));

            if (previous != null) {
                float meters = previous.distanceTo(loc);
                long ms = loc.getTime() - previous.getTime();
                float kph = loc.hasSpeed() ? loc.getSpeed() * 3.6f : ms > 0 ? meters / ms * 3600f : 0;
                float distanceKm = data.details.getDistanceKm() + meters / 1000f;
                data.details.setDistanceKm(distanceKm);
                if (kph > topSpeedKph) {
                    topSpeedKph = kph;
                    data.details.setTopSpeed(kph);
                }
                data.details.setAvgSpeedKm(getAvgSpeedKph());
                if (loc.hasAltitude() && previous.hasAltitude()) {
                    double climb = loc.getAltitude() - previous.getAltitude();
                    if (climb > 0) data.details.setAltitudeGained(data.details.getAltitudeGained() + (float) climb);
                    else data.details.setAltitudeLost(data.details.getAltitudeLost() - (float) climb);
                }
                data.details.addGraphData(distanceKm * 1000, loc.getAltitude(), kph);
            }
            previous = loc;

            if (System.currentTimeMillis() - lastPersist > PERSIST_INTERVAL_MS) persist();
        }

        if (everyLocationListener != null) everyLocationListener.onLocationChanged(loc);
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (logger.isDebug()) logger.trace("fix: " + location);
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            logger.info("provider enabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            logger.info("provider disabled: " + provider);
        }
    };
}
