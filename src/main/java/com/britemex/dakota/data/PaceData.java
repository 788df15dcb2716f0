/*
 * Holds one pace sample taken at a distance, exposed as an x/y point with distance as x and pace
 * as y for plotting. It also supplies value equality and a range check.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;
import com.jjoe64.graphview.GraphViewDataInterface;

/**
 * Contains the raw pace data collected from the local
 * device's activity. This class stores the instantaneous
 * data.
 *
 */
public class PaceData implements XY, GraphViewDataInterface {

    private static Logger logger = Logger.getLogger(PaceData.class);
    float distance;
    float pace;

    public PaceData(float distance, float pace) {
        this.distance = distance;
        this.pace = pace;
    }

    public float getDistance () {return distance;}
    public float getPace () {return pace;}
    // XY
    public double getX() { return getDistance(); }
    public double getY() { return getPace(); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PaceData paceData = (PaceData) o;
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, unlike ==.
        if (Float.compare(paceData.distance, distance) != 0) return false;
        if (Float.compare(paceData.pace, pace) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Both -0.0 and +0.0 hash to 0 here, because -0.0f != +0.0f is false; objects that are
        // equal still share a hash.
        int result = (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
        result = 31 * result + (pace != +0.0f ? Float.floatToIntBits(pace) : 0);
        return result;
    }

    public boolean isValid () {
        // A little safety net here...
        boolean ok = false;
        // Checks run in order and only the first failure is logged: distance below 0.001, then
        // pace above 1e6, then negative pace. For example, distance 0.0005 with pace 5 fails on
        // distance.
        if (getDistance() < 0.001f) {
            logger.warn("This distance is insignificant: "+getDistance());
        } else if (getPace() > 1e+6f) {
            logger.warn("This pace("+getPace()+") is too high!");
        } else if (getPace() < 0) {
            logger.warn("This pace("+getPace()+") is too low!");
        } else {
            ok = true;
        }
        return ok;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("distance=").append(distance);
        sb.append(", pace=").append(pace);
        sb.append('}');
        return sb.toString();
    }

}
