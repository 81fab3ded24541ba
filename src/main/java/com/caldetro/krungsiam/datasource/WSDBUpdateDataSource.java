/*
 * Replaces one restaurant's cached menus, items, option groups, options, prices, business hours,
 * charges and settings in SQLite with rows built from JSON arrays, and reads or writes two values
 * in the settings table. insertWSDBUpdate opens a writable connection, runs each table's
 * delete-then-insert pass in a fixed order on the shared database field, then closes it. Every
 * query, update and delete is limited to the restaurant id parsed from
 * GeneralSettings.RESTAURANT_ID. JSON parse errors and failed inserts are logged rather than
 * thrown.
 */
package com.caldetro.krungsiam.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.caldetro.krungsiam.contentprovider.DataBaseHelper;
import com.caldetro.krungsiam.util.GeneralSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSDBUpdateDataSource {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * Both the helper and the database handle are replaced on every reopen, so this field is open
	 * only between a reopen call and the matching close.
	 */
	private DataBaseHelper dbHelper;

	// Table names
	private static final String TABLE_MENU = "b_menus";
	private static final String TABLE_MENU_ITEM = "b_menus_items";
	private static final String TABLE_ITEM_PRICE = "b_item_price";
	private static final String TABLE_OPTION_GROUP = "dl_option_group";
	private static final String TABLE_OPTION = "dl_option";
	/**
	 * Kept so the reopen methods can build a fresh helper after the previous connection has been
	 * closed.
	 */
	private Context context;

	// Business hour
	private static final String TABLE_BUSINESS_HOUR = "b_business_hours";
	private static final String TABLE_CHARGES = "b_charges";

	private static final String TABLE_SETTINGS = "settings";
	
	/**
	 * Created lazily by defaultWSDBUpdate and kept for the life of the process, holding the
	 * Context of the first caller.
	 */
	private static WSDBUpdateDataSource _defaultWSDBUpdate;

	/**
	 * Returns the same instance after the first call; the context passed on later calls is
	 * ignored.
	 */
	public static WSDBUpdateDataSource defaultWSDBUpdate(Context context) {
		if (_defaultWSDBUpdate == null) {
			_defaultWSDBUpdate = new WSDBUpdateDataSource(context);
		}
		return _defaultWSDBUpdate;
	}
	/**
	 * Does not open the database; call open or a reopen method before using the public insert
	 * methods on their own.
	 */
	public WSDBUpdateDataSource(Context context) {
		dbHelper = new DataBaseHelper(context);
		this.context = context;
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * The null and isOpen checks make a second close, or a close before any open, do nothing.
	 */
	public void close() {
		if (database != null && database.isOpen())
			database.close();
	}
	
	/**
	 * Closes the current handle, builds a new helper and takes a writable handle; each top-level
	 * read or write calls this or reopenReader first and close last.
	 */
	public void reopenWritable() {
		close();
		dbHelper = new DataBaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}
	
	public void reopenReader() {
		close();
		dbHelper = new DataBaseHelper(context);
		database = dbHelper.getReadableDatabase();
	}

	/**
	 * Returns settings_value of the APP_PAYMENT_TYPE row for the current restaurant, or an empty
	 * string when no row matches; with several matches the first cursor row wins.
	 */
	public String getPaymentType() {
		reopenReader();
		
		String appPaymentType = "";
		// parseInt throws NumberFormatException if RESTAURANT_ID is not a decimal integer.
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
		
		// The id is formatted into the where clause, so RESTAURANT_ID "12" gives "settings_name =
		// 'APP_PAYMENT_TYPE' AND i_restaurant_id = 12 ".
		String selectQuery = String.format("settings_name = 'APP_PAYMENT_TYPE' AND i_restaurant_id = %d ",restaurantID);
		String[] selectStringColumn = { "settings_value" };
		Cursor cursor = database.query(TABLE_SETTINGS, selectStringColumn, selectQuery, null, null,
				null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			appPaymentType = cursor.getString(0);
		} 
		cursor.close();
		
		close();
		
		return appPaymentType;
	}
	
	/**
	 * Precondition: a DATABASE_VERSION row must exist for the restaurant, because there is no
	 * count check and getString(0) on an empty cursor throws.
	 */
	public String getDBTimeStamp() {
		reopenReader();
		
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
		String selectQuery = String.format("settings_name = 'DATABASE_VERSION' AND i_restaurant_id = %d ",restaurantID);
		String[] selectStringColumn = { "settings_value" };
		Cursor cursor = database.query(TABLE_SETTINGS, selectStringColumn, selectQuery, null, null, null, null);
		cursor.moveToFirst();
		String dbTimeStamp = cursor.getString(0);
		cursor.close();
		
		close();
		
		return dbTimeStamp;
	}
	
	/**
	 * Updates every matching row but returns true only when exactly one row changed; no row gives
	 * false, and two duplicate rows are both updated yet still give false.
	 */
	public boolean setDBTimeStamp(String dbTimeStamp) {
		reopenWritable();
		
		ContentValues updateContent = new ContentValues();
		updateContent.put("settings_value",dbTimeStamp);
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
		String updateRestriction = String.format("settings_name = 'DATABASE_VERSION' AND i_restaurant_id = %d ",restaurantID);
		// Must run after insertWSDBUpdate, because insertSettings deletes and reinserts the
		// settings rows and would overwrite a value written earlier.
		int numberOfUpdatedRow = database.update(TABLE_SETTINGS,updateContent,updateRestriction, null);
		
		close();
		if (numberOfUpdatedRow == 1) { 
			Log.d("KrungSiam", String.format("WSDBUpdateDataSource - setDBTimeStamp = %s for restaurant ID = %d ",dbTimeStamp,restaurantID));
			return true;
		} else
			return false;
	}
	
	/**
	 * Expects the database to be open already; it deletes only the current restaurant's rows, so
	 * other restaurants' data stays.
	 */
	public boolean deleteAllDataInTable(String deletingTable) {
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
		String deletingRestriction = String.format("i_restaurant_id = %d ",restaurantID);
		int numberOfDeletedRows = database.delete(deletingTable, deletingRestriction, null);
		// An empty table returns false, which the insert methods ignore, so a first load still
		// proceeds to the inserts.
		if(numberOfDeletedRows > 0) {
			Log.d("KrungSiam", String.format("WSDBUpdateDataSource - %s - Rows = %d is(are) deleted completely"
									,deletingTable,numberOfDeletedRows));
			return true;
		} else
			return false;
	}

	/**
	 * The eight arrays map one to one onto eight tables and are applied in the order below, each
	 * pass independent of the others; a failure inside one pass is logged and the next pass still
	 * runs.
	 */
	public void insertWSDBUpdate(JSONArray menuList,
			JSONArray menuItemList,
			JSONArray optionGroupList, JSONArray optionList,
			JSONArray itemPriceList, JSONArray businessHours,
			JSONArray charges, JSONArray settings) {

		// A single writable connection serves all eight passes, since the per-table methods use
		// the database field without opening it.
		reopenWritable();
		
		insertMenus(menuList);
		insertMenuItems(menuItemList);
		insertOptionGroups(optionGroupList);
		insertOptions(optionList);
		insertItemPrices(itemPriceList);
		
		insertBusinessHours(businessHours);
		
		insertCharges(charges);
		insertSettings(settings);
		
		close();
	}
	
	/**
	 * Clears this restaurant's menus first, then inserts one row per element; a null list clears
	 * the table and the resulting NullPointerException is caught and logged.
	 */
	public void insertMenus(JSONArray menuList) {
		deleteAllDataInTable(TABLE_MENU);
		try {
			// A non-object element makes getJSONObject throw, ending the loop; with five elements
			// and a bad third one, only the first two rows remain.
			for (int i = 0; i < menuList.length(); i++) {
				JSONObject menuObject = menuList.getJSONObject(i);
				insertMenu(menuObject);
			}
		} catch (Exception e) {
			Log.d("KrungSiam", "insertMenus - Exception", e);
		}
	}
	
	/**
	 * Any missing key or wrong type throws JSONException before the insert, so that record is
	 * skipped while the caller's loop continues with the next one.
	 */
	private void insertMenu(JSONObject menuObject) {
		ContentValues cv = new ContentValues();
		try {

			cv.put("i_restaurant_id",
					menuObject.getInt("i_restaurant_id"));
			cv.put("i_menu_id", menuObject.getInt("i_menu_id"));
			cv.put("c_menu_name", menuObject.getString("c_menu_name"));
			cv.put("b_active", menuObject.getInt("b_active"));
			cv.put("i_active_period",
					menuObject.getString("i_active_period"));
			cv.put("t_menu_info", menuObject.getString("t_menu_info"));
			cv.put("i_seqnum", menuObject.getInt("i_seqnum"));
			// insert returns -1 on a constraint or column error instead of throwing, so failures
			// appear only in the log.
			long rowID = database.insert(TABLE_MENU, null, cv);
			if (rowID == -1) {
				Log.d("KrungSiam", "insertMenu - Cannot insert menu");
			}
		} catch (JSONException e) {
			Log.d("KrungSiam", "insertMenu - Exception", e);
		}
	}
	
		
	/**
	 * Same delete-then-insert pass as insertMenus, for menu items.
	 */
	public void insertMenuItems(JSONArray menuItemList) {
		deleteAllDataInTable(TABLE_MENU_ITEM);
		try {
			for (int i = 0; i < menuItemList.length(); i++) {
				JSONObject menuItemObject = menuItemList.getJSONObject(i);
				insertMenuItem(menuItemObject);
			}
		} catch (Exception e) {
			Log.d("KrungSiam", "insertMenuItems - Exception", e);
		}

	}

	/**
	 * All sixteen keys are required; the item's i_menu_id and i_item_no link it to rows in the
	 * menu and price tables.
	 */
	private void insertMenuItem(JSONObject menuItemObject) {
		ContentValues cv = new ContentValues();
		try {
			
			cv.put("i_restaurant_id",
					menuItemObject.getInt("i_restaurant_id"));
			cv.put("i_menu_id", menuItemObject.getInt("i_menu_id"));
			cv.put("i_item_no", menuItemObject.getInt("i_item_no"));
			cv.put("c_item_name", menuItemObject.getString("c_item_name"));
			cv.put("c_item_description",
					menuItemObject.getString("c_item_description"));
			cv.put("c_item_image",
					menuItemObject.getString("c_item_image"));
			cv.put("c_item_short_description", menuItemObject.getString("c_item_short_description"));
			cv.put("c_item_image_thumbnail", menuItemObject.getString("c_item_image_thumbnail"));
			cv.put("c_item_option",menuItemObject.getString("c_item_option"));
			cv.put("c_item_size",menuItemObject.getString("c_item_size"));
			// The two extra amounts are read as doubles, so a JSON integer such as 2 is stored as
			// 2.0.
			cv.put("d_item_option_extra",menuItemObject.getDouble("d_item_option_extra"));
			cv.put("d_item_size_extra",menuItemObject.getDouble("d_item_size_extra"));
			cv.put("b_active_flag", menuItemObject.getInt("b_active_flag"));
			cv.put("i_seqnum", menuItemObject.getInt("i_seqnum"));
			cv.put("i_spicy", menuItemObject.getInt("i_spicy"));
			cv.put("i_popular", menuItemObject.getInt("i_popular"));
			
			long rowID = database.insert(TABLE_MENU_ITEM, null, cv);

			if (rowID == -1) {
				Log.d("KrungSiam", "insertMenuItem - Cannot insert menu item");
			}

		} catch (JSONException e) {
			Log.d("KrungSiam", "insertMenuItem - Exception", e);
		}
	}

	/**
	 * Same delete-then-insert pass as insertMenus, for option groups.
	 */
	public void insertOptionGroups(JSONArray optionGroupList) {

		deleteAllDataInTable(TABLE_OPTION_GROUP);
		try {
			for (int i = 0; i < optionGroupList.length(); i++) {
				JSONObject optionGroupObject = optionGroupList
						.getJSONObject(i);
				insertOptionGroup(optionGroupObject);
			}
		} catch (Exception e) {
			Log.d("KrungSiam", "insertOptionGroups - Exception", e);
		}

	}

	/**
	 * Column names are taken exactly from the JSON keys, including the mixed-case opt_groupDesc
	 * and IsMultiple.
	 */
	private void insertOptionGroup(JSONObject optionGroupObject) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("i_restaurant_id",
					optionGroupObject.getInt("i_restaurant_id"));
			cv.put("opt_groupid", optionGroupObject.getInt("opt_groupid"));
			cv.put("opt_groupDesc",
					optionGroupObject.getString("opt_groupDesc"));
			cv.put("IsMultiple", optionGroupObject.getInt("IsMultiple"));
			cv.put("deletedFlag", optionGroupObject.getInt("deletedFlag"));

			long rowID = database.insert(TABLE_OPTION_GROUP, null, cv);

			if (rowID == -1) {
				Log.d("KrungSiam",
						"insertOptionGroup - Cannot insert option group");
			}

		} catch (JSONException e) {
			Log.d("KrungSiam", "insertOptionGroup - Exception", e);
		}
	}
	
	/**
	 * Same delete-then-insert pass as insertMenus, for options.
	 */
	public void insertOptions(JSONArray optionList) {
		deleteAllDataInTable(TABLE_OPTION);
		try {
			for (int i = 0; i < optionList.length(); i++) {
				JSONObject optionObject = optionList.getJSONObject(i);
				insertOption(optionObject);
			}
		} catch (Exception e) {
			Log.d("KrungSiam", "insertOptions - Exception", e);
		}
	}

	/**
	 * opt_groupid ties each option to a group row written by insertOptionGroup; the two passes are
	 * not cross-checked.
	 */
	private void insertOption(JSONObject optionObject) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("opt_id", optionObject.getInt("opt_id"));
			cv.put("opt_name", optionObject.getString("opt_name"));
			cv.put("i_restaurant_id", optionObject.getInt("i_restaurant_id"));
			cv.put("d_extra_charge", optionObject.getDouble("d_extra_charge"));
			cv.put("opt_groupid",optionObject.getInt("opt_groupid"));
			cv.put("opt_seqnum", optionObject.getInt("opt_seqnum"));

			long rowID = database.insert(TABLE_OPTION, null, cv);

			if (rowID == -1) {
				Log.d("KrungSiam",
						"insertOption - Cannot insert option group");
			}

		} catch (JSONException e) {
			Log.d("KrungSiam", "insertOption - Exception", e);
		}
	}

	/**
	 * Same delete-then-insert pass as insertMenus, for item prices.
	 */
	public void insertItemPrices(JSONArray itemPriceList) {
		deleteAllDataInTable(TABLE_ITEM_PRICE);
		try {
			for (int i = 0; i < itemPriceList.length(); i++) {
				JSONObject itemPriceObject = itemPriceList.getJSONObject(i);
				insertItemPrice(itemPriceObject);
			}
		} catch (Exception e) {
			Log.d("KrungSiam", "insertItemPrices - Exception", e);
		}

	}

	/**
	 * i_restaurant_id, i_menu_id and i_item_no match the item columns, and i_price_no numbers the
	 * prices of one item.
	 */
	private void insertItemPrice(JSONObject itemPriceObject) {
		ContentValues cv = new ContentValues();
		try {

			cv.put("i_restaurant_id",
					itemPriceObject.getInt("i_restaurant_id"));
			cv.put("i_menu_id", itemPriceObject.getInt("i_menu_id"));
			cv.put("i_item_no", itemPriceObject.getInt("i_item_no"));
			cv.put("i_price_no", itemPriceObject.getInt("i_price_no"));
			cv.put("c_price_name", itemPriceObject.getString("c_price_name"));
			cv.put("n_price", itemPriceObject.getDouble("n_price"));
			cv.put("b_active", itemPriceObject.getInt("b_active"));
			// The active date is stored as the raw JSON string, with no parsing or format check.
			cv.put("d_active_date", itemPriceObject.getString("d_active_date"));
			long rowID = database.insert(TABLE_ITEM_PRICE, null, cv);

			if (rowID == -1) {
				Log.d("KrungSiam",
						"insertItemPrice - Cannot insert item price");
			} 

		} catch (JSONException e) {
			Log.d("KrungSiam", "insertItemPrice - Exception", e);
		}
	}
	
	/**
	 * Same delete-then-insert pass, for business hours; the element count is logged before the
	 * loop.
	 */
	public void insertBusinessHours(JSONArray businessHours) {
		deleteAllDataInTable(TABLE_BUSINESS_HOUR);
		Log.d("KrungSiam","insertBusinessHours - lenght : "+businessHours.length());
		
		try {
			for (int i = 0; i < businessHours.length(); i++) {
				JSONObject businessHour = businessHours.getJSONObject(i);
				insertBusinessHour(businessHour);
			}
		} catch (Exception e) {
			Log.d("KrungSiam", "insertBusinessHours - Exception", e);
		}

	}
	
	/**
	 * Day, period and open and close times are stored as strings exactly as received.
	 */
	private void insertBusinessHour(JSONObject businessHourObject) {
		ContentValues cv = new ContentValues();
		try {

			cv.put("i_restaurant_id", businessHourObject.getInt("i_restaurant_id"));
			cv.put("c_date", businessHourObject.getString("c_date"));
			cv.put("c_period",
					businessHourObject.getString("c_period"));
			cv.put("c_open",
					businessHourObject.getString("c_open"));
			cv.put("c_close", businessHourObject.getString("c_close"));
			cv.put("i_suspendFlag", businessHourObject.getInt("i_suspendFlag"));

			long rowID = database.insert(TABLE_BUSINESS_HOUR, null, cv);

			if (rowID == -1) {
				Log.d("KrungSiam",
						"insertBusinessHour - Cannot insert business hour");
			}

		} catch (JSONException e) {
			Log.d("KrungSiam", "insertBusinessHour - Exception", e);
		}
	}

	/**
	 * A null array leaves the existing charges untouched, while an empty array clears them and
	 * inserts nothing.
	 */
	public void insertCharges(JSONArray charges) {
		if (charges != null) {
			deleteAllDataInTable(TABLE_CHARGES);
			Log.d("KrungSiam",
					"insertCharges - lenght : " + charges.length());

			try {
				for (int i = 0; i < charges.length(); i++) {
					JSONObject charge = charges.getJSONObject(i);
					insertCharge(charge);
				}
			} catch (Exception e) {
				Log.d("KrungSiam", "insertCharges - Exception", e);
			}
		}
	}

	/**
	 * is_delivery and is_takeout are stored as the integers received.
	 */
	private void insertCharge(JSONObject charge) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("i_restaurant_id", charge.getInt("i_restaurant_id"));
			cv.put("i_charge_id", charge.getInt("i_charge_id"));
			cv.put("c_charge_name", charge.getString("c_charge_name"));
			cv.put("d_charge_price", charge.getDouble("d_charge_price"));
			cv.put("is_delivery", charge.getInt("is_delivery"));
			cv.put("is_takeout", charge.getInt("is_takeout"));

			long rowID = database.insert(TABLE_CHARGES, null, cv);

			if (rowID == -1) {
				Log.d("KrungSiam", "insertCharge - Cannot insert charge");
			}
		} catch (JSONException e) {
			Log.d("KrungSiam", "insertCharge - Exception", e);
		}
	}
	
	/**
	 * Deleting the settings also removes the DATABASE_VERSION and APP_PAYMENT_TYPE rows, so
	 * afterwards those values exist only if the array supplied them; without DATABASE_VERSION,
	 * getDBTimeStamp throws and setDBTimeStamp returns false.
	 */
	public void insertSettings(JSONArray settings) {
		if (settings != null) {
			deleteAllDataInTable(TABLE_SETTINGS);
			Log.d("KrungSiam",
					"insertSettings - lenght : " + settings.length());

			try {
				for (int i = 0; i < settings.length(); i++) {
					JSONObject setting = settings.getJSONObject(i);
					insertSetting(setting);
				}
			} catch (Exception e) {
				Log.d("KrungSiam", "insertSettings - Exception", e);
			}
		}
	}
	
	/**
	 * All six keys are required; the row is written with the restaurant id from the JSON, not from
	 * GeneralSettings, so the later lookups find it only when the two ids agree.
	 */
	private void insertSetting(JSONObject setting) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("settingsid", setting.getInt("settingsid"));
			cv.put("i_restaurant_id", setting.getInt("i_restaurant_id"));
			cv.put("settings_name", setting.getString("settings_name"));
			cv.put("settings_value", setting.getString("settings_value"));
			cv.put("settings_alt_value", setting.getString("settings_alt_value"));
			cv.put("deletedflag", setting.getInt("deletedflag"));
			
			long rowID = database.insert(TABLE_SETTINGS, null, cv);

			if (rowID == -1) {
				Log.d("KrungSiam", "insertSetting - Cannot insert charge");
			}
		} catch (JSONException e) {
			Log.d("KrungSiam", "insertSetting - Exception", e);
		}
		
	}

}
