/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMapOptions (see
 * CameraUpdate for why the real AAR is not used). The app only passes it through to MapView; it
 * sets no option.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
