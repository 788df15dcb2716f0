/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapView. Maps is a renderer that
 * is not rebuilt here (and the served AAR clashes with the app's support library, see
 * CameraUpdate): this view lays out as an empty frame, its lifecycle calls do nothing, and
 * getMapAsync hands the callback, on the main thread, a GoogleMap that only records what is
 * added to it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, GoogleMapOptions options) {
		super(context);
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	public final void onCreate(Bundle savedInstanceState) {
	}

	public final void onResume() {
	}

	public final void onPause() {
	}

	public final void onDestroy() {
	}

	public final void onSaveInstanceState(Bundle outState) {
	}

	public final void onLowMemory() {
	}
}
