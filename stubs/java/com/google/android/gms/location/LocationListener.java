/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener. The fused
 * location service is a device service that is not rebuilt here, and the served
 * play-services-location AAR brings AndroidX, which clashes with the support library 25.3.1 the
 * app is built on. The app only uses this interface as the type of its own map listener, which
 * GpsRecorderService calls with every fix it gets from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
