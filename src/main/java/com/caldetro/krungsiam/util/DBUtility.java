/*
 * Reads per-restaurant configuration from the local SQLite database through one shared
 * DataBaseHelper: charge lists for delivery or takeout, and numeric settings looked up by name.
 * Every query is filtered by GeneralSettings.RESTAURANT_ID, so rows stored for any other
 * restaurant id are never returned. A lazily created singleton holds the helper. Each call gets a
 * readable database, walks a cursor and closes it before returning.
 */
package com.caldetro.krungsiam.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldetro.krungsiam.contentprovider.DataBaseHelper;
import com.caldetro.krungsiam.model.Charge;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads this restaurant's charges (b_charges) and settings rows (TAX_PERCENT, DELIVERY_DISTANCE,
 * LATITUDE, LONGITUDE).
 */
public class DBUtility {
	/**
	 * The shared instance handed out by defaultDB; it is built on the first call and reused after
	 * that.
	 */
	private static DBUtility _defaultDB;
	private DataBaseHelper dbHelper;

	/** Created on the first call; later calls return the same instance. */
	public static DBUtility defaultDB(Context context) {
		if (_defaultDB == null) {
			_defaultDB = new DBUtility(context);
		}
		return _defaultDB;
	}

	private DBUtility(Context context) {
		// Only the application context is kept, so the singleton never holds on to the Activity
		// that first asked for it.
		dbHelper = new DataBaseHelper(context.getApplicationContext());
	}

	public List<Charge> getAllChargesForDelivery() {
		return getAllCharges("is_delivery");
	}

	public List<Charge> getAllChargesForTakeout() {
		return getAllCharges("is_takeout");
	}

	/**
	 * flagColumn is pasted into the selection text rather than bound, so it must be a column name
	 * from this class. Rows come back sorted by i_charge_id: ids 9, 2 and 5 give a three-element
	 * list in the order 2, 5, 9. No match gives an empty list, never null.
	 */
	private List<Charge> getAllCharges(String flagColumn) {
		List<Charge> charges = new ArrayList<Charge>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("b_charges", new String[] { "c_charge_name", "d_charge_price" },
				flagColumn + " = 1 AND i_restaurant_id = ?", new String[] { GeneralSettings.RESTAURANT_ID },
				null, null, "i_charge_id");
		while (cursor.moveToNext()) {
			// Index 0 is c_charge_name and index 1 is d_charge_price, following the projection
			// order above.
			charges.add(new Charge(cursor.getString(0), cursor.getDouble(1)));
		}
		cursor.close();
		return charges;
	}

	/** The delivery radius in miles. */
	public double getDeliveryDistance() {
		return getSetting("DELIVERY_DISTANCE");
	}

	/** The tax as a fraction, e.g. 0.0825 for 8.25%. */
	public double getTaxPercent() {
		return getSetting("TAX_PERCENT");
	}

	public double getLatitude() {
		return getSetting("LATITUDE");
	}

	public double getLongitude() {
		return getSetting("LONGITUDE");
	}

	/** The setting's value as a number, 0 when this restaurant has no such row. */
	private double getSetting(String name) {
		double value = 0;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("settings", new String[] { "settings_value" },
				"settings_name = ? AND i_restaurant_id = ?",
				new String[] { name, GeneralSettings.RESTAURANT_ID }, null, null, null);
		// Only the first matching row is read. A stored value that is not a number makes
		// Double.parseDouble throw NumberFormatException back to the caller.
		if (cursor.moveToFirst()) {
			value = Double.parseDouble(cursor.getString(0));
		}
		cursor.close();
		return value;
	}
}
