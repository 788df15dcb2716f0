/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory (see
 * CameraUpdate for why the real AAR is not used). Only the factory method the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition);
	}
}
