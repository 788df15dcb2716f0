/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. Maps is a renderer
 * that is not rebuilt here (and the served AAR clashes with the app's support library, see
 * CameraUpdate), so this map draws nothing: it records what the app asks of it, the map type, the
 * polylines added since the last clear() and the camera position, and tells the camera-change
 * listener when the camera is moved.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private int mapType = MAP_TYPE_NORMAL;
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private CameraPosition cameraPosition;
	private OnCameraChangeListener cameraChangeListener;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public synchronized void clear() {
		polylines.clear();
	}

	public synchronized void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	/**
	 * The polylines added since the last clear().
	 */
	public synchronized List<PolylineOptions> getPolylines() {
		return new ArrayList<PolylineOptions>(polylines);
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(cameraPosition);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}
}
