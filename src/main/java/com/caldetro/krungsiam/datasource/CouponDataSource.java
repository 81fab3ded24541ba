/*
 * Stores and queries the configured restaurant's coupons in the coupons SQLite table, converting
 * between Coupon objects and rows. getCoupon, the two coupon filters, the menu-name lookup and
 * deleteAllCouponDirectly each reopen a fresh DataBaseHelper, query, and close it themselves.
 * insertCoupon and getAllCoupon instead use whatever connection the database field currently
 * holds. So insertCoupons relies on deleteAllCoupon leaving a writable connection open, and the
 * filters reopen a reader before calling getAllCoupon.
 */
package com.caldetro.krungsiam.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.caldetro.krungsiam.contentprovider.DataBaseHelper;
import com.caldetro.krungsiam.model.Coupon;
import com.caldetro.krungsiam.model.OrderItem;
import com.caldetro.krungsiam.util.GeneralSettings;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CouponDataSource {
	private DataBaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;
	/**
	 * Lazily created shared instance; only the Context from the first defaultCoupon call is kept.
	 */
	private static CouponDataSource _defaultCoupon;
	public static CouponDataSource defaultCoupon (Context context) {
		if (_defaultCoupon == null) {
			_defaultCoupon = new CouponDataSource(context);
		}
			
		return _defaultCoupon;
	}
	public CouponDataSource(Context context) {
		dbHelper = new DataBaseHelper(context);
		this.context = context;
	}

	public void close() {
		if (database != null) {
			database.close();
		}
	}
	
	/**
	 * Closing first and then building a new helper means the field always points at the connection
	 * obtained here.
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
	
	public List<Integer> getAllCouponId() {
		List<Integer> couponIds = new ArrayList<Integer>();
		List<Coupon> allCoupons = getAllCoupon();
		for (Coupon coupon : allCoupons) {
			couponIds.add(coupon.getCouponId());
		}
		
		return couponIds;
	}
	
	/**
	 * Same delete as deleteAllCoupon but closes the connection afterwards, for callers that insert
	 * nothing next.
	 */
	public void deleteAllCouponDirectly() {
		reopenWritable();
		
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
		String whereClause = String.format("i_restaurant_id = %d ",restaurantID);
		
		int numberOfDeletedRows = database.delete(TABLE_COUPONS, whereClause, null);
		close();
		if (numberOfDeletedRows > 0) {
			Log.d("KrungSiam",
					String.format("CouponDataSource - Rows = %d is(are) deleted completely (RestaurantID = %d)", numberOfDeletedRows,restaurantID));
		}
	}
	
	/**
	 * Leaves the writable connection open on purpose, so insertCoupons can keep inserting into it;
	 * returns false when the restaurant had no rows.
	 */
	private boolean deleteAllCoupon() {
		reopenWritable();
		
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
		String whereClause = String.format("i_restaurant_id = %d ",restaurantID);
		
		int numberOfDeletedRows = database.delete(TABLE_COUPONS, whereClause, null);
		if (numberOfDeletedRows > 0) {
			Log.d("KrungSiam",
					String.format("CouponDataSource - Rows = %d is(are) deleted completely (RestaurantID = %d)", numberOfDeletedRows,restaurantID));
			
			return true;
		}else {
			
			return false;
		}
	}
	
	/**
	 * Replaces the restaurant's whole coupon set: delete, then insert each coupon on the
	 * still-open writable connection, then close. An empty array therefore just clears the table
	 * for this restaurant.
	 */
	public void insertCoupons (Coupon[] coupons) {
		deleteAllCoupon();
		
		Log.d("KrungSiam", "CouponDataSource - Inserting Coupon, coupons count is :" + coupons.length);
		
		for (Coupon coupon : coupons) {
			insertCoupon(coupon);
		}
		
		Log.d("KrungSiam", "CouponDataSource - Insert Coupons have finished");
		close();
	}
	
	/**
	 * Needs a writable database already open in the field, as insertCoupons provides. SeqNum is
	 * always 0 and ActiveFlag always 1. The result is false only when insert returns -1.
	 */
	public boolean insertCoupon (Coupon coupon) {
		boolean inserted = false;
		
		// Make ContentValues for inserting Coupon object into DB
		ContentValues values = new ContentValues();
		values.put(COL_COUPONID, coupon.getCouponId());
		values.put(COL_RESTAURANTID, coupon.getRestaurantId());
		values.put(COL_SEQNUM, 0);
		values.put(COL_DESCRIPTION, coupon.getDescription());
		values.put(COL_COUPON_PATH, coupon.getCouponPath());
		values.put(COL_PASSWORD, coupon.getPassword());
		
		// Writes year-first text in the same pattern cursorToCoupon parses, which getAllCoupon's
		// text comparison with current_date depends on.
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		
		String effBegDate = coupon.getEFFBeginDate().toString(fmt);
		String effEndDate = coupon.getEFFEndDate().toString(fmt);
		values.put(COL_EFFBEG_DATE, effBegDate);
		values.put(COL_EFFEND_DATE, effEndDate);
		
		values.put(COL_REMAINING, coupon.getRemaining());
		values.put(COL_ISLIMITED, coupon.isLimited());
		values.put(COL_COUPON_VALUE, coupon.getCouponValue());
		values.put(COL_MINIMUM_VALUE, coupon.getMinimumValue());
		
		values.put(COL_IS_SMQCOUPON, coupon.isSMQCoupon());
		values.put(COL_IS_SPECIFICCOUPON, coupon.isSpecificItemCoupon());
		values.put(COL_MENUID, coupon.getMenuId());
		values.put(COL_ITEMID, coupon.getItemId());
		values.put(COL_ITEM_QTY, coupon.getItemQuantity());
		
		values.put(COL_IS_DINEIN, coupon.isDineIn());
		values.put(COL_IS_DELIVERY, coupon.isDelivery());
		values.put(COL_IS_TAKEOUT, coupon.isTakeOut());
		
		values.put(COL_ACTIVE_FLAG, 1);
		
		if (database.insert(TABLE_COUPONS, null, values) != -1) {
			inserted = true;	// Insert OK
		}
		
		return inserted;
	}
	
	/**
	 * Returns null when no row matches both the ID and the restaurant.
	 */
	public Coupon getCoupon(int couponId) {
		reopenReader();
		
		Coupon coupon = null;
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);

		String whereClause = String.format("CouponID = %d AND i_restaurant_id = %d ", couponId, restaurantID);
		Cursor cursor = database.query(TABLE_COUPONS, null, whereClause, null, null, null, null);
		if (cursor.moveToFirst()) {
			coupon = cursorToCoupon(cursor);
		}
		cursor.close();

		close();
		return coupon;
	}
	
	public String[] getCouponNames (List<Coupon> coupons) {
		String[] names = new String[coupons.size()];
		for(int i=0; i<coupons.size(); i++) {
			Coupon coupon = coupons.get(i);
			names[i] = coupon.getDescription();
		}
		return names;
	}
	
	/**
	 * First pass: order-level takeout coupons whose positive minimum is at most minimumValue. With
	 * minimumValue 30, a 25 minimum qualifies but a 0 minimum never does. Second pass adds
	 * item-specific takeout coupons whose menu and item IDs match an order item's category and
	 * item numbers.
	 */
	public List<Coupon> getBothCouponTypeForTakeout (double minimumValue, OrderItem[] orderItems) {
		reopenReader();
		
		List<Coupon> allCoupons = getAllCoupon();
		List<Coupon> coupons = new ArrayList<Coupon>();
		Log.d("KrungSiam", "Takeout allCoupons - " + allCoupons.size());
		for (Coupon coupon : allCoupons) {
			Log.d("KrungSiam", "Takeout - " + coupon.toString());
			if((coupon.isTakeOut() && coupon.getMinimumValue() > 0) && coupon.getMinimumValue() <= minimumValue
					&& !coupon.isSpecificItemCoupon()) {
				coupons.add(coupon);
			}
		}
		
		for (OrderItem orderItem : orderItems) {
			for (Coupon coupon : allCoupons) {
				if (coupon.isTakeOut() && coupon.isSpecificItemCoupon() && 
						coupon.getMenuId() == orderItem.getCategoryNo() && coupon.getItemId() == orderItem.getItemNo()) {
					// Several order items can match the same coupon object, so this check keeps it
					// from being listed twice.
					if(!coupons.contains(coupon)) {
						coupons.add(coupon);
					}
				}
			}
		}
		
		close();
		return coupons;
	}
	
	/**
	 * Same two-pass selection as the takeout variant, filtered on the delivery flag instead.
	 */
	public List<Coupon> getBothCouponTypeForDelivery (double minimumValue, OrderItem[] orderItems) {
		reopenReader();
		
		List<Coupon> allCoupons = getAllCoupon();
		List<Coupon> coupons = new ArrayList<Coupon>();
		Log.d("KrungSiam", "Delivery allCoupons - " + allCoupons.size());
		for (Coupon coupon : allCoupons) {
			if((coupon.isDelivery() && coupon.getMinimumValue() > 0) && coupon.getMinimumValue() <= minimumValue
					&& !coupon.isSpecificItemCoupon()) {
				coupons.add(coupon);
			}
		}
		
		for (OrderItem orderItem : orderItems) {
			for (Coupon coupon : allCoupons) {
				if (coupon.isDelivery() && coupon.isSpecificItemCoupon() && 
						coupon.getMenuId() == orderItem.getCategoryNo() && coupon.getItemId() == orderItem.getItemNo()) {
					if(!coupons.contains(coupon)) {
						coupons.add(coupon);
					}
				}
			}
		}
		
		close();
		return coupons;
	}
	
	/**
	 * Returns the first active matching item's c_item_name, or "" when none matches.
	 */
	public String getMenuItemNameForFreeItem(int menuId, int itemId) {
		reopenReader();
		
		String menuName = "";
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
		
		String whereClause = String.format(" i_menu_id = %d AND i_item_no = %d AND b_active_flag = 1 AND i_restaurant_id = %d ",
				menuId, itemId, restaurantID);
		
		Cursor cursor = database.query("b_menus_items", null, whereClause, null, null, null, null);
		if (cursor.moveToFirst()) {
			menuName = cursor.getString(getIndexOfColumn(cursor, "c_item_name"));
		}
		cursor.close();
		
		close();
		return menuName;
	}
	
	/**
	 * Expects an open database in the field; it neither opens nor closes one.
	 */
	public List<Coupon> getAllCoupon() {
		List<Coupon> coupons = new ArrayList<Coupon>();
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);

		// Dates are compared as text against SQLite's current_date, so stored values must keep
		// year-month-day order; date() drops their time part, so a coupon is valid on its first day.
		String whereClause = String.format("ActiveFlag = 1 AND date(EffBegDate) <= current_date AND EffEndDate >= current_date " +
							"AND i_restaurant_id = %d ", restaurantID);
		Cursor cursor = database.query(TABLE_COUPONS, null, whereClause, null, null, null, null);
		
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Coupon coupon = cursorToCoupon(cursor);
			coupons.add(coupon);
			cursor.moveToNext();
		}
		cursor.close();
		return coupons;
	}
	
	/**
	 * Stored integer flags become true for any nonzero value. Dates must match the insert pattern,
	 * or parseDateTime throws IllegalArgumentException.
	 */
	private Coupon cursorToCoupon (Cursor cursor) {
		
		// Get value from cursor as boolean
		boolean isLimited = false;
		if (cursor.getInt(getIndexOfColumn(cursor, "IsLimited")) != 0) {
			isLimited = true;
		}

		boolean isSMQCoupon = false;
		if (cursor.getInt(getIndexOfColumn(cursor, "IsSMQCoupon")) != 0) {
			isSMQCoupon = true;
		}

		boolean IsSpecificCoupon = false;
		if (cursor.getInt(getIndexOfColumn(cursor, "IsSpecificItemCoupon")) != 0) {
			IsSpecificCoupon = true;
		}
		
		boolean isDineIn = false;
		if (cursor.getInt(getIndexOfColumn(cursor, "IsDineIn")) != 0) {
			isDineIn = true;
		}
		
		boolean isDelivery = false;
		if (cursor.getInt(getIndexOfColumn(cursor, "IsDelivery")) != 0) {
			isDelivery = true;
		}
		
		boolean isTakeOut = false;
		if (cursor.getInt(getIndexOfColumn(cursor, "IsTakeOut")) != 0) {
			isTakeOut = true;
		}

		// Parse datetime to date
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		
		DateTime effBegDate = (fmt.parseDateTime(cursor.getString(getIndexOfColumn(cursor, "EffBegDate"))));
		DateTime effEndDate = (fmt.parseDateTime(cursor.getString(getIndexOfColumn(cursor, "EffEndDate"))));

		Coupon coupon = new Coupon(cursor.getInt(getIndexOfColumn(cursor, "i_restaurant_id")),
				cursor.getInt(getIndexOfColumn(cursor, "CouponID")),
				cursor.getString(getIndexOfColumn(cursor, "CouponPath")),
				cursor.getString(getIndexOfColumn(cursor, "Description")),
				cursor.getString(getIndexOfColumn(cursor, "Password")), 
				effBegDate,
				effEndDate,
				cursor.getInt(getIndexOfColumn(cursor, "Remaining")),
				isLimited,
				cursor.getDouble(getIndexOfColumn(cursor, "Coupon_Value")),
				cursor.getDouble(getIndexOfColumn(cursor, "Minimum_Value")),
				isSMQCoupon,
				IsSpecificCoupon,
				cursor.getInt(getIndexOfColumn(cursor, "i_menu_id")),
				cursor.getInt(getIndexOfColumn(cursor, "i_item_id")),
				cursor.getInt(getIndexOfColumn(cursor, "i_item_qty")),
				isDineIn,
				isDelivery,
				isTakeOut);

		return coupon;
	}

	private int getIndexOfColumn(Cursor cursor, String columnName) {
		return cursor.getColumnIndex(columnName);
	}

	/**
	 * Column names used by insertCoupon; cursorToCoupon and the where clauses spell the same names
	 * as literals, so a rename must change both.
	 */
	private static final String TABLE_COUPONS = "coupons";
	
	private static final String COL_COUPONID = "CouponID";
	private static final String COL_RESTAURANTID = "i_restaurant_id";
	private static final String COL_SEQNUM = "SeqNum";
	private static final String COL_DESCRIPTION = "Description";
	private static final String COL_COUPON_PATH = "CouponPath";
	private static final String COL_PASSWORD = "Password";
	private static final String COL_EFFBEG_DATE = "EffBegDate";
	private static final String COL_EFFEND_DATE= "EffEndDate";
	private static final String COL_REMAINING = "Remaining";
	private static final String COL_ISLIMITED = "IsLimited";
	private static final String COL_COUPON_VALUE = "Coupon_Value";
	private static final String COL_MINIMUM_VALUE = "Minimum_Value";
	
	private static final String COL_IS_SMQCOUPON = "IsSMQCoupon";
	private static final String COL_IS_SPECIFICCOUPON = "IsSpecificItemCoupon";
	private static final String COL_MENUID = "i_menu_id";
	private static final String COL_ITEMID = "i_item_id";
	private static final String COL_ITEM_QTY = "i_item_qty";
	
	private static final String COL_IS_DINEIN = "IsDineIn";
	private static final String COL_IS_DELIVERY = "IsDelivery";
	private static final String COL_IS_TAKEOUT = "IsTakeOut";
	
	private static final String COL_ACTIVE_FLAG = "ActiveFlag";
}
