// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (Maps needs
// Play services, not available here): where the map looks and how near.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
