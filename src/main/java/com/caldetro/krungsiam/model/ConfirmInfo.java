/*
 * Loads the four confirm choices from SharedPreferences in the constructor and writes them back
 * with save; clearSharedPreferences removes the same four private keys at the end of an order.
 */
package com.caldetro.krungsiam.model;

import android.content.SharedPreferences;

/**
 * The choices made in ConfirmFragment, kept in SharedPreferences while the order is in progress:
 * delivery (1) or pick-up (0), the coupon id (0 none), the tip as typed and whether the tip is
 * paid in cash.
 */
public class ConfirmInfo {
	private static final String KEY_IS_DELIVERY = "confirm_is_delivery";
	private static final String KEY_COUPON_ID = "confirm_coupon_id";
	private static final String KEY_TIP = "confirm_tip";
	private static final String KEY_IS_TIP_CASH = "confirm_is_tip_cash";

	public int isDelivery;
	public int couponId;
	public String tip;
	public boolean isTipCash;

	public ConfirmInfo(SharedPreferences prefs) {
		// Missing keys give delivery 0, coupon 0, an empty tip and no cash tip, so a fresh order
		// starts as pick-up with no coupon.
		isDelivery = prefs.getInt(KEY_IS_DELIVERY, 0);
		couponId = prefs.getInt(KEY_COUPON_ID, 0);
		tip = prefs.getString(KEY_TIP, "");
		isTipCash = prefs.getBoolean(KEY_IS_TIP_CASH, false);
	}

	public void save(SharedPreferences prefs) {
		// One editor and one synchronous commit write all four values together.
		prefs.edit().putInt(KEY_IS_DELIVERY, isDelivery).putInt(KEY_COUPON_ID, couponId)
				.putString(KEY_TIP, tip).putBoolean(KEY_IS_TIP_CASH, isTipCash).commit();
	}

	public static void clearSharedPreferences(SharedPreferences prefs) {
		prefs.edit().remove(KEY_IS_DELIVERY).remove(KEY_COUPON_ID).remove(KEY_TIP)
				.remove(KEY_IS_TIP_CASH).commit();
	}
}
