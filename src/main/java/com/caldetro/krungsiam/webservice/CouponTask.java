/*
 * Asks the coupon web service for one restaurant's coupons for a user and gives them to a
 * CouponFragment. getJSON supplies the request body, and run casts the result of perform() to a
 * JSONObject and turns it into Coupon objects. A null result is reported to the fragment as no
 * data. A parse failure or an interrupt is only logged, so the fragment is not called at all in
 * that case.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.fragment.CouponFragment;
import com.caldetro.krungsiam.model.Coupon;

import java.io.UnsupportedEncodingException;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponTask extends WebServiceTask {

	private static final String WS_URL = "http://ws.tablefeed.example:8080/WSCoupon";
	/**
	 * A single input name, matching the one request body that getJSON builds; getJSON ignores its
	 * index argument.
	 */
	private static final String[] WS_INPUT_NAME = { "CouponRequest" };

	private CouponFragment couponFragment;
	private String restaurantId;
	private String uniqueId;

	public CouponTask(CouponFragment couponFragment, String restaurantId,
			String uniqueId) {
		super(WS_URL, WS_INPUT_NAME);
		this.couponFragment = couponFragment;
		this.restaurantId = restaurantId;
		this.uniqueId = uniqueId;
	}

	@Override
	public String getJSON(int i) throws JSONException,
			UnsupportedEncodingException {
		JSONObject json = new JSONObject();
		json.put("i_restaurant_id", restaurantId);
		json.put("UniqueID", uniqueId);
		return json.toString();
	}

	@Override
	public void handleError() {
		Log.e("DineApp", "Error while performing WSCoupon");
	}

	@Override
	public void run() {
		JSONObject result = (JSONObject) perform();
		try {
			if (result == null) {
				couponFragment.getNoData();
				return;
			}
			// Thread.interrupted also clears the flag. An interrupt that arrives by now skips
			// parsing and lands in the catch below.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			// Both date fields must match this exact pattern. Any other form, such as one with no
			// time part, throws IllegalArgumentException and the whole list is dropped.
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			JSONArray couponArray = result.getJSONArray("CouponObjs");
			Coupon[] coupons = new Coupon[couponArray.length()];
			for (int i = 0; i < coupons.length; i++) {
				JSONObject c = couponArray.getJSONObject(i);
				// Every key is required, because getInt, getString and getBoolean throw
				// JSONException when a key is missing, so one bad coupon loses them all. The fifth
				// argument is always an empty string.
				coupons[i] = new Coupon(c.getInt("i_restaurant_id"),
						c.getInt("CouponID"), c.getString("CouponPath"),
						c.getString("Description"), "",
						fmt.parseDateTime(c.getString("EffBegDate")),
						fmt.parseDateTime(c.getString("EffEndDate")),
						c.getInt("Remaining"), c.getBoolean("IsLimited"),
						c.getDouble("Coupon_Value"), c.getDouble("Minimum_Value"),
						c.getBoolean("IsSMQCoupon"), c.getBoolean("IsSpecificItemCoupon"),
						c.getInt("i_menu_id"), c.getInt("i_item_id"), c.getInt("i_item_qty"),
						c.getBoolean("IsDineIn"), c.getBoolean("IsDelivery"),
						c.getBoolean("IsTakeOut"));
			}
			// Reached only when every coupon parsed. An empty CouponObjs array arrives here as an
			// empty array, whereas GiftTask reports it as no data.
			couponFragment.setCouponResponse(coupons);
		} catch (Exception exception) {
			// handleError only writes a log line, so the fragment never learns that the request
			// failed.
			handleError();
			Log.d("DineApp", "Exception", exception);
		}
	}

}
