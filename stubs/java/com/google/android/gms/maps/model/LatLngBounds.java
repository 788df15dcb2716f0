/*
 * Stand-in for Google Play services' maps model class com.google.android.gms.maps.model.LatLngBounds
 * (see LatLng for why the real AAR is not used). It holds the south-west and north-east corners of
 * the points given to its builder; building with no point throws IllegalStateException, as the
 * app's callers expect.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {
		private boolean empty = true;
		private double south, west, north, east;

		public Builder include(LatLng point) {
			if (empty) {
				south = north = point.latitude;
				west = east = point.longitude;
				empty = false;
			} else {
				south = Math.min(south, point.latitude);
				north = Math.max(north, point.latitude);
				west = Math.min(west, point.longitude);
				east = Math.max(east, point.longitude);
			}
			return this;
		}

		public LatLngBounds build() {
			if (empty)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
