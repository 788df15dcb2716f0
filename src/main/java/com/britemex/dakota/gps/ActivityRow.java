/*
 * Holds one timestamped point as filtered and raw lat/lng strings.
 */
package com.britemex.dakota.gps;

import com.ixdedor.util.Logger;

public class ActivityRow {
	private static transient Logger logger = Logger.getLogger(ActivityRow.class);
	String filteredLatLng;
	String rawLatLng;
	long timestamp;
}
