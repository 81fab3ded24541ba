// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (Maps needs Play
// services, not available here): keeps markers and camera; its SupportMapFragment view draws them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	View view;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		redraw();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Not in the real API: lets the placeholder (and a test) read the markers added. */
	public List<Marker> getMarkers() {
		return markers;
	}

	private void redraw() {
		if (view != null) {
			view.invalidate();
		}
	}
}
