// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (Maps needs Play
// services, not available here): the camera position a move goes to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
