/*
 * Builds a one-line opening-hours label for a weekday from the b_business_hours table, limited to
 * the configured restaurant. defaultHour lazily creates one shared instance.
 * getBusinessHourByC_Date opens a readable database and reads each period in c_period order. It
 * converts the times with convertToAmPMTime, prefixes the day name from getDateWithC_Date, and
 * closes the database before returning.
 */
package com.caldetro.krungsiam.datasource;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.caldetro.krungsiam.contentprovider.DataBaseHelper;
import com.caldetro.krungsiam.util.GeneralSettings;

public class BusinessHourDataSource {
	private DataBaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;
	/**
	 * Shared instance; it keeps the Context from the first defaultHour call, and later arguments
	 * are ignored.
	 */
	private static BusinessHourDataSource _defaultHour;
	public static BusinessHourDataSource defaultHour (Context context) {
		if (_defaultHour == null) {
			_defaultHour = new BusinessHourDataSource(context);
		}
			
		return _defaultHour;
	}
	public BusinessHourDataSource(Context context) {
		dbHelper = new DataBaseHelper(context);
		this.context = context;
	}

	public void open() throws SQLException {
		database = dbHelper.getReadableDatabase();
	}

	public void close() {
		if (database != null) {
			database.close();
		}
	}

	// Get businessHour by given c_Date
	public String getBusinessHourByC_Date (String c_Date) {
		open();

		String hourString = "";
		final String TABLE_HOURS = "b_business_hours";
		String[] columns = { "c_open", "c_close" };
		String orderBy = "c_period";
		
		// Parsed to an int before formatting, so only digits reach the SQL; the day value is bound
		// as an argument instead.
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
		String whereClause = String.format("c_date = ? AND i_restaurant_id = %d ", restaurantID);
		String[] whereArgs = { String.valueOf(c_Date) };

		Cursor cursor = database.query(TABLE_HOURS,columns, whereClause, whereArgs, null, null, orderBy);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String c_Open = cursor.getString(getIndexOfColumn(cursor, "c_open"));
			String c_Close = cursor.getString(getIndexOfColumn(cursor, "c_close"));
			c_Open = convertToAmPMTime(c_Open);
			c_Close = convertToAmPMTime(c_Close);
			
			// The first period gets the day prefix and later ones follow a comma, e.g. rows
			// 11:00-14:30 and 17:00-22:00 for "1" give "Mon: 11.00am-2.30pm, 5.00pm-10.00pm".
			if (hourString.isEmpty()) {
				String c_DateValue = getDateWithC_Date(c_Date);
				hourString = String.format("%s: %s-%s", c_DateValue, c_Open, c_Close);
			} else {
				hourString = String.format("%s, %s-%s", hourString, c_Open, c_Close);
			}		
			cursor.moveToNext();
		}
		cursor.close();
		
		// A day with no rows yields text such as "Mon: Closed" rather than an empty string.
		if (hourString.isEmpty()) {
			String c_DateValue = getDateWithC_Date(c_Date);
			hourString = String.format("%s: Closed", c_DateValue);
		}
		
		close();
		return hourString;
	}
	
	// Convert a "HH:mm" time into a 12-hour "h.mm" string with an am/pm suffix
	private String convertToAmPMTime (String c_Time) {
		// The colon becomes a decimal point so the hour compares numerically, e.g. "14:45" ->
		// 14.45 -> minus 12 -> "2.45pm"; the minutes stay as two decimals.
		float timeCompare = Float.parseFloat(c_Time.replace(":", "."));
		
		String s;
		
		if (timeCompare < 12) {
			s = String.format("%.2fam", timeCompare);
		} else if (timeCompare >= 12 && timeCompare < 13) {
			s = String.format("%.2fpm", timeCompare);
		} else {
			timeCompare = timeCompare - 12;
			// After subtracting 12, values from 24:00 to 24:59 fall here and get am, e.g. "24:30"
			// -> "12.30am".
			if (timeCompare >= 12 && timeCompare < 13) {
				s = String.format("%.2fam", timeCompare);
			} else {
				s = String.format("%.2fpm", timeCompare);
			}
		}
		return s;
	}
	
	// Get week day with given c_Date
	private String getDateWithC_Date (String c_Date) {
		// "1" to "6" map to Mon to Sat; any other value, including "7" or null, falls through to
		// "Sun".
		return "1".equals(c_Date) ? "Mon" : "2".equals(c_Date) ? "Tue" : "3".equals(c_Date) ? "Wed" :  "4".equals(c_Date) ? "Thur" :  "5".equals(c_Date) ? "Fri" :  "6".equals(c_Date) ? "Sat" : "Sun";
	}
	
	private int getIndexOfColumn(Cursor cursor, String columnName) {
		return cursor.getColumnIndex(columnName);
	}
}
