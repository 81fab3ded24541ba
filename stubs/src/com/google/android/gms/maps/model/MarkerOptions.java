// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (Maps needs
// Play services, not available here): the position of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/**
	 * Title ignored; the real MarkerOptions keeps it.
	 */
	public MarkerOptions title(String title) {
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
