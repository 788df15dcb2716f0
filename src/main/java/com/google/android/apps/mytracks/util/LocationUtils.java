package com.google.android.apps.mytracks.util;

import android.location.Location;

import com.google.android.apps.mytracks.content.Track;
import com.ixdedor.util.Logger;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Utilities for working with {@link Location} classes.
 */
public class LocationUtils {
  private static Logger logger = Logger.getLogger(LocationUtils.class);
  /**
   * Age (in milliseconds) beyond which a {@link Location} is considered
   * stale and unusable.
   */
  private static final long MAX_LOCATION_AGE_MS = 1 * 60 * 1000;

  /** Do not allow utility class instances. */
  private LocationUtils() {}

  /**
   * Distance from point p0 to the segment between p1 and p2.
   */
  private static double distance(Location p0, Location p1, Location p2) {
    double dist;

    // If p1 and p2 are the same GPS point, just return p2 to p0 distance.
    if (p1.equals(p2)) {
      dist = p2.distanceTo(p0);
    } else {
      double p0lat = Math.toRadians(p0.getLatitude());
      double p0long = Math.toRadians(p0.getLongitude());
      double p1lat = Math.toRadians(p1.getLatitude());
      double p1long = Math.toRadians(p1.getLongitude());
      double p2lat = Math.toRadians(p2.getLatitude());
      double p2long = Math.toRadians(p2.getLongitude());

      // u is where p0 projects onto the line through p1 and p2, with radian latitude and longitude
      // treated as plane coordinates. For example, p1=(0,0), p2=(0,2) and p0=(1,1) give u = (0*0 +
      // 1*2) / (0 + 4) = 0.5, the middle of the segment.
      double u = ((p0lat - p1lat) * (p2lat - p1lat) + (p0long - p1long) * (p2long - p1long))
          / ((p2lat - p1lat) * (p2lat - p1lat) + (p2long - p1long) * (p2long - p1long));

      // At or below 0 the nearest point is p1; at or above 1 it is p2.
      if (u <= 0) {
        dist = p0.distanceTo(p1);
      } else if (u >= 1) {
        dist = p0.distanceTo(p2);
      } else {
        // Both points are degree offsets from p1: p0 minus p1, and u times the segment vector.
        Location intersectionPoint = new Location("");
        intersectionPoint.setLatitude(p0.getLatitude() - p1.getLatitude());
        intersectionPoint.setLongitude(p0.getLongitude() - p1.getLongitude());
        Location uPoint = new Location("");
        uPoint.setLatitude(
            u * (p2.getLatitude() - p1.getLatitude()));
        uPoint.setLongitude(
            u * (p2.getLongitude() - p1.getLongitude()));
        dist = intersectionPoint.distanceTo(uPoint);
      }
    }
    return dist;
  }

  /**
   * Uses the Ramer-Douglas-Peucker algorithm to decimate a list of points.
   *
   * @param tolerance Decimation tolerance.
   * @param locations List of points to decimate.
   * @param decimated Decimated list of points.
   */
  private static void decimate(double tolerance, ArrayList<Location> locations,
      ArrayList<Location> decimated) {
    // Empty input returns early and leaves decimated as it was, without clearing it.
    int n = locations.size();
    if (n < 1) {
      return;
    }
    int i = 0;
    int maxIndex = 0;
    Stack<int[]> stack = new Stack<int[]>();
    double[] dists = new double[n];
    // A nonzero mark means keep, so the two end points are always kept. With one point, both
    // writes hit index 0; with two, nothing is tested.
    dists[0] = 1;
    dists[n - 1] = 1;

    if (n > 2) {
      int[] stackVal = new int[2];
      stackVal[0] = 0;
      stackVal[1] = n - 1;
      stack.push(stackVal);

      // Each stack entry is an inclusive [start, end] index range. The farthest interior point is
      // kept when it lies beyond tolerance, and both halves are then split again.
      while (stack.size() > 0) {
        int[] curr = stack.pop();
        double maxDist = 0;

        for (i = curr[0] + 1; i < curr[1]; ++i) {
          double dist = distance(
              locations.get(i), locations.get(curr[0]), locations.get(curr[1]));
          if (dist > maxDist) {
            maxDist = dist;
            maxIndex = i;
          }
        }

        if (maxDist > tolerance) {
          dists[maxIndex] = maxDist;
          int[] stackValCurMax = { curr[0], maxIndex };
          stack.push(stackValCurMax);
          int[] stackValMaxCur = { maxIndex, curr[1] };
          stack.push(stackValMaxCur);
        }
      }
    }

    // Reused: i now counts the points kept, and maxIndex walks the positions in step with the
    // loop.
    i = 0;
    maxIndex = 0;
    decimated.clear();
    for (Location l : locations) {
      if (dists[maxIndex] != 0) {
        decimated.add(l);
        ++i;
      }
      ++maxIndex;
    }
    if(logger.isDebug()) {
      logger.debug("Decimating " + n + " points to " + i + " w/ tolerance = " + tolerance);
    }
  }

  /**
   * Decimates the track's locations.
   *
   * @param track to decimate.
   * @param precision is the decimation tolerance.
   */
  public static void decimate(Track track, double precision) {
    // Replaces the track's list with a new one instead of editing it in place.
    ArrayList<Location> decimated = new ArrayList<Location>();
    decimate(precision, track.getLocations(), decimated);
    track.setLocations(decimated);
  }

  /**
   * Checks to see if a given location is valid.
   *
   * @param location the location to check
   * @return true if the location is valid. false otherwise.
   */
  public static boolean isValidLocation(Location location) {
    if (location == null) {
      return false;
    }

    // The bounds are inclusive: exactly 90 or 180 is valid.
    if (Math.abs(location.getLatitude()) > 90) {
      return false;
    }
    if (Math.abs(location.getLongitude()) > 180) {
      return false;
    }

    return true;
  }

  /**
   * Does a location update count as an old location? We don't want to consider
   * a location which is too old as it may indicate to the UI that we have an
   * "old" fix.
   * 
   * @param location The current location
   * @return true if this is an old location.
   */
  public static boolean isLocationOld(Location location) {

    // Null or out-of-range counts as old. Otherwise the fix is old when it is more than 60,000 ms
    // behind the device clock.
    if (!isValidLocation(location)) {
      // Nevermind, we don't have any GPS points yet.
      return true;
    }

    // Do we have an old location? Ignore.
    if (System.currentTimeMillis() - location.getTime() > MAX_LOCATION_AGE_MS) {
      return true;
    }

    return false;
  }
}
