/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate. Maps is a renderer
 * that is not rebuilt here, and the served play-services-maps AAR brings AndroidX, which clashes
 * with the support library 25.3.1 the app is built on. This one holds the camera position to move
 * to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
