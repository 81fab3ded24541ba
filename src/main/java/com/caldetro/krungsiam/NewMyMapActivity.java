/*
 * Map screen built in two steps. onCreate adds a map fragment as the whole content, and onResume
 * fills the map with markers and camera the first time. The mMap field doubles as a done flag, so
 * markers are added once per activity instance however often it resumes.
 */
package com.caldetro.krungsiam;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.caldetro.krungsiam.util.DBUtility;
import com.caldetro.krungsiam.util.MapUtility;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map centred on the restaurant (settings LATITUDE/LONGITUDE) with its marker, and a marker at
 * the user's location when MapUtility has one.
 */
public class NewMyMapActivity extends FragmentActivity {

	private GoogleMap mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Map");
		// On recreation the fragment manager restores the earlier map fragment, so adding again
		// would stack a second map.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new SupportMapFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	private void setUpMapIfNeeded() {
		if (mMap != null)
			return;
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		mMap = mapFragment.getMap();

		DBUtility db = DBUtility.defaultDB(this);
		LatLng restaurant = new LatLng(db.getLatitude(), db.getLongitude());
		mMap.addMarker(new MarkerOptions().position(restaurant).title(getString(R.string.app_name)));

		// Only the location MapUtility already holds is used; nothing waits for a new fix.
		Location location = MapUtility.defaultUtility().getCurrentLocation();
		if (location != null) {
			mMap.addMarker(new MarkerOptions().position(
					new LatLng(location.getLatitude(), location.getLongitude())).title("You are here"));
		}
		// The camera centres on the restaurant at zoom 15 whether or not the user's marker was
		// added.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(restaurant, 15));
	}
}
