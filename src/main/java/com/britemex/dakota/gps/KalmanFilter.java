package com.britemex.dakota.gps;

import android.location.Location;

import com.ixdedor.util.Logger;

/**
 * A Kalman filter for smoothing latitude/longitude readings.
 * Q is process noise, the smaller Q is, the smoother curve will be, but the more latency
 */
public class KalmanFilter {

    private static Logger logger = Logger.getLogger(KalmanFilter.class);

    public static final float Q_BIKE = 10;

    public static final float Q_RUNNING = 3;

    /**
     * Floor on measurement accuracy. Because variance is never negative once set, the gain
     * denominator stays at least 1.
     */
    private final float MinAccuracy = 1;
    //sqrt of the process noise
    private float Q_metres_per_second;
    //The estimated covariance
    private float variance;
    /**the time stamp that define the inital starting reading*/
    private long TimeStamp_milliseconds;
    /**the Longitude position*/
    private double lng;
    /**the Latitude Position*/
    private double lat;

    /**
     * Create Kalman filter
     *
     * @param Q_metres_per_second Process noise
     */
    public KalmanFilter(float Q_metres_per_second) {
        this.Q_metres_per_second = Q_metres_per_second;
        // -1 marks the filter as uninitialised. The first process call adopts the measurement
        // unchanged. getAccuracy returns NaN until then.
        variance = -1;
    }

    /**
     * Set process noise
     *
     * @param q_metres_per_second Process noise
     */
    public void setQ(float q_metres_per_second) {
        this.Q_metres_per_second = q_metres_per_second;
    }

    public long getTimeStamp() {
        return TimeStamp_milliseconds;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public float getAccuracy() {
        return (float) Math.sqrt(variance);
    }


    /**
     * Mutates the given Location in place. It returns true if latitude or longitude changed, and
     * it always overwrites accuracy with the filter's value.
     */
    public boolean updateLocation(Location loc) {

        if (logger.isDebug())
            logger.debug("updateLocation("+loc+")");

        process(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getTime());

        boolean changed = false;

        if (loc.getLatitude() != lat) {
            loc.setLatitude(lat);
            changed = true;
        }
        if (loc.getLongitude() != lng) {
            loc.setLongitude(lng);
            changed = true;
        }

        loc.setAccuracy(getAccuracy());

        return changed;
    }


    /**
     * Set state
     *
     * @param lat           Initial latitude
     * @param lng           Initial longitude
     * @param accuracy      Initial accuracy, squared to give the covariance
     */
    public void setState(double lat, double lng, float accuracy, long TimeStamp_milliseconds) {
        this.lat = lat;
        this.lng = lng;
        // An accuracy of 0 gives variance 0, so K is 0 and measurements are ignored until time
        // advances and variance grows.
        this.variance = accuracy * accuracy;
        this.TimeStamp_milliseconds = TimeStamp_milliseconds;
    }

    /**
     * Kalman filter processing for latitude and longitude
     *
     * @param lat_measurement     new measurement of lattidude
     * @param lng_measurement     new measurement of longitude
     * @param accuracy measurement of 1 standard deviation x&y accuracy
     *                            update state variables
     */
    public void process(double lat_measurement, double lng_measurement, float accuracy, long TimeStamp_milliseconds) {
        if (accuracy < MinAccuracy) accuracy = MinAccuracy;
        if (variance < 0) {
            // if variance < 0, object is unitialised, so initialise with current values
            this.TimeStamp_milliseconds = TimeStamp_milliseconds;
            lat = lat_measurement;
            lng = lng_measurement;
            variance = accuracy * accuracy;
        } else {
            if (logger.isDebug())
                logger.debug("applying kalman filter...");

            // else apply Kalman filter methodology

            long TimeInc_milliseconds = TimeStamp_milliseconds - this.TimeStamp_milliseconds;
            // A zero or backward time step adds no uncertainty and keeps the old timestamp, but
            // the measurement is still blended in.
            if (TimeInc_milliseconds > 0) {
                // time has moved on, so the uncertainty in the current position increases
                float varIncr = TimeInc_milliseconds * Q_metres_per_second * Q_metres_per_second / 1000;
                variance += varIncr;

                if (logger.isDebug())
                    logger.debug("variance("+variance+") varIncr("+varIncr+") Q_metres_per_second("+Q_metres_per_second+") TimeInc_milliseconds("+TimeInc_milliseconds+")");

                this.TimeStamp_milliseconds = TimeStamp_milliseconds;
                // set update time to now
            } else if (logger.isDebug())
                logger.debug("ms is too low (" + TimeInc_milliseconds + ")");

            // Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
            // NB because K is dimensionless, it doesn't matter that variance has different units to lat and lng
            float K = variance / (variance + accuracy * accuracy);

            // apply K
            lat += K * (lat_measurement - lat);
            lng += K * (lng_measurement - lng);
            // new Covarariance  matrix is (IdentityMatrix - K) * Covarariance
            variance = (1 - K) * variance;
        }
    }

}
