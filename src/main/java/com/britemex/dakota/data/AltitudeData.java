/*
 * Holds one chart point pairing a distance (x) with an altitude (y), exposed to GraphView through
 * its data interface. isValid screens out implausible points, and equals and hashCode compare both
 * doubles bit for bit.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;
import com.jjoe64.graphview.GraphViewDataInterface;

public class AltitudeData implements XY, GraphViewDataInterface {

    private static Logger logger = Logger.getLogger(AltitudeData.class);

    double altitude;
    double distance;

    public AltitudeData(double distance, double altitude) {
        this.distance = distance;
        this.altitude = altitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public double getX() {
        return getDistance();
    }

    @Override
    public double getY() {
        return getAltitude();
    }

    /**
     * Checks run in order and only the first failure is logged; (0.0005, 9000) fails on distance
     * before altitude is looked at, so zero and negative distances are rejected too.
     */
    public boolean isValid() {
        if (getDistance() < 0.001) {
            logger.warn("This distance is insignificant: " + getDistance());
        } else if (getAltitude() > 8848.0) {
            logger.warn("This elevation(" + getAltitude() + ") is higher than mount everest!");
        } else if (getAltitude() < -423.0) {
            logger.warn("This elevation(" + getAltitude() + ") is lower than the dead sea!");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches the
     * bit-based hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AltitudeData that = (AltitudeData) o;

        if (Double.compare(that.altitude, altitude) != 0) return false;
        if (Double.compare(that.distance, distance) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each double's 64 bits are folded to 32 by XORing the high and low halves, then the two
        // results are combined with a multiplier of 31.
        int result;
        long temp;
        temp = Double.doubleToLongBits(altitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "{" +
                "altitude=" + altitude +
                ", distance=" + distance +
                '}';
    }
}
