// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (Maps needs Play
// services, not available here): a marker kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
	}

	public LatLng getPosition() {
		return position;
	}
}
