/*
 * One location helper shared between screens. It tracks the device position through
 * LocationManager callbacks, and when run as a Runnable it geocodes a delivery address and reports
 * its straight-line distance from the restaurant. run reads the listener, Activity, address and
 * key fields, so setDistancebleWhenDelivery must fill them before each run. The Activity is also
 * used for the database lookup and the settings dialog. canGetCurrentLocation stays false until
 * startGettingLocation has set up the LocationManager.
 */
package com.caldetro.krungsiam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.caldetro.krungsiam.model.IGetDistanceble;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Keeps the device's location up to date, and as a Runnable finds how far a delivery address is
 * from the restaurant: the address is geocoded by the Google Geocoding web service, and the miles
 * from the restaurant (settings LATITUDE/LONGITUDE) go to the IGetDistanceble, or -1 when the
 * address is not found.
 */
public class MapUtility implements Runnable, LocationListener {
	/**
	 * Two %s slots, filled in order with the URL-encoded address and then the URL-encoded key.
	 */
	private static final String GEOCODE_URL = "http://maps.googleapis.com/maps/api/geocode/json?address=%s&key=%s";
	/**
	 * Meters in one international mile, used to turn the meters from Location.distanceTo into
	 * miles.
	 */
	private static final double METERS_PER_MILE = 1609.344;
	/**
	 * The instance returned by defaultUtility. Its fields carry over between callers, so each new
	 * setup replaces the previous one.
	 */
	private static MapUtility _defaultUtility;

	private Activity activity;
	private LocationManager locationManager;
	private Location currentLocation;
	private Location deliveryLocation;
	private IGetDistanceble distanceble;
	private String address;
	private String key;

	public static MapUtility defaultUtility() {
		if (_defaultUtility == null) {
			_defaultUtility = new MapUtility();
		}
		return _defaultUtility;
	}

	/** Starts (or restarts) location updates from the best enabled provider. */
	public void startGettingLocation(Activity activity) {
		this.activity = activity;
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Because enabledOnly is true, the result is only a provider that is switched on, or null
		// when none is. In that case nothing is registered and currentLocation keeps its old
		// value.
		String provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider != null) {
			// Gives a position right away from the cached fix, which may be null until the first
			// update arrives.
			currentLocation = locationManager.getLastKnownLocation(provider);
			// Removing this listener first means a repeat call does not stack up a second
			// registration.
			locationManager.removeUpdates(this);
			// Updates come at most every 2000 ms and only after a move of 10 m. Registering
			// without a Looper argument needs a calling thread that has a Looper, as the main
			// thread does.
			locationManager.requestLocationUpdates(provider, 2000, 10, this);
		}
	}

	/** True when the GPS or network provider is on. */
	public boolean canGetCurrentLocation() {
		// Always false before startGettingLocation, because locationManager is still null then.
		return locationManager != null
				&& (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/** Offers to open the location settings. */
	public void showSettingGPSAlert() {
		new AlertDialog.Builder(activity).setTitle("Location settings")
				.setMessage("Location is not enabled. Do you want to go to the settings menu?")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Uses whichever Activity was stored last, by startGettingLocation or by
						// setDistancebleWhenDelivery.
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/** Sets up the next run: who gets the distance, the address to find and the maps key. */
	public void setDistancebleWhenDelivery(IGetDistanceble distanceble, Activity activity,
			String address, String key) {
		this.distanceble = distanceble;
		this.activity = activity;
		this.address = address;
		this.key = key;
	}

	/** The device's last known location, null before the first fix. */
	public Location getCurrentLocation() {
		return currentLocation;
	}

	/** The last geocoded delivery address, null when none was found. */
	public Location getDeliveryLocation() {
		return deliveryLocation;
	}

	@Override
	public void run() {
		// -1 is reported unless geocoding succeeds. status stays empty when the request or the
		// JSON parsing fails before a status is read.
		double miles = -1;
		String status = "";
		// Cleared first, so a failed run never leaves the previous address's location behind for
		// getDeliveryLocation.
		deliveryLocation = null;
		try {
			// Both values are URL-encoded so that spaces and punctuation survive in the query; for
			// example, "12 Main St" becomes "12+Main+St". A null address or key throws here and
			// ends in the catch.
			String url = String.format(GEOCODE_URL, URLEncoder.encode(address, "UTF-8"), URLEncoder.encode(key, "UTF-8"));
			// This call blocks until the reply arrives, so run has to execute off the main thread.
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			status = json.getString("status");
			if ("OK".equals(status)) {
				// When an address matches several places, only the first result is used.
				JSONObject point = json.getJSONArray("results").getJSONObject(0)
						.getJSONObject("geometry").getJSONObject("location");
				Location location = new Location("geocode");
				location.setLatitude(point.getDouble("lat"));
				location.setLongitude(point.getDouble("lng"));
				DBUtility db = DBUtility.defaultDB(activity);
				Location restaurant = new Location("restaurant");
				restaurant.setLatitude(db.getLatitude());
				restaurant.setLongitude(db.getLongitude());
				// distanceTo returns meters along the earth's surface; for example, 8046.72 m /
				// 1609.344 gives 5.0 miles. If the LATITUDE or LONGITUDE rows are missing,
				// getSetting returns 0 for them and the restaurant is placed at 0,0.
				miles = restaurant.distanceTo(location) / METERS_PER_MILE;
				deliveryLocation = location;
			}
		} catch (Exception e) {
			Log.d("KrungSiam", "MapUtility - geocoding failed", e);
		}
		// Called exactly once per run, on the thread that ran it, whether or not geocoding worked.
		// A callback that touches views has to move to the main thread itself.
		distanceble.setDistanceForDeliveryResponse(miles, status);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the newest fix is kept; earlier ones are overwritten.
		currentLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
