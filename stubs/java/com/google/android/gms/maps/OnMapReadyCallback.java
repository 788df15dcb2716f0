/*
 * Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (see
 * CameraUpdate for why the real AAR is not used).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
