/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapFragment. Maps is a renderer
 * that is not rebuilt here, and the served play-services-maps 17.0.0 no longer has the getMap()
 * the app calls (and brings AndroidX, which clashes with the app's support library). This fragment
 * lays out as an empty frame and holds a GoogleMap that only records what is added to it;
 * getMapAsync hands that map to the callback on the main thread, getMap() returns it at once.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	public final GoogleMap getMap() {
		return map;
	}
}
