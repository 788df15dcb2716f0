/*
 * Stand-in for Google Play services' maps model class
 * com.google.android.gms.maps.model.PolylineOptions (see LatLng for why the real AAR is not used).
 * It holds the points, width, colour and geodesic flag the app sets on a route line.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private float width = 10;
	private int color = 0xff000000;
	private boolean geodesic;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}

	public boolean isGeodesic() {
		return geodesic;
	}
}
