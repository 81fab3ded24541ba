/*
 * Sends one redeem request to the redeem web service and reports the outcome to the IRedeemable
 * given at construction. The constructor passes WebServiceTask the fixed URL and a single input
 * name. getJSON builds the request body from the stored fields. run calls perform and, when it
 * returns a JSON object, hands that object's "Result" and "RedeemMessage" to setRedeemResponse.
 * Failures while reading the answer go to showRedeemError through handleError.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.model.IRedeemable;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemTask extends WebServiceTask {

	private static final String WS_URL = "http://ws.tablefeed.example:8080/WSRedeem";
	private static final String[] WS_INPUT_NAME = { "RedeemRequest" };

	private IRedeemable redeemable;
	private String restaurantId;
	private int couponId;
	private String uniqueId;
	private String redeemCode;
	private double latitude;
	private double longitude;
	private String redeemer;
	private String orderNo;

	public RedeemTask(IRedeemable redeemable, String restaurantId, int couponId,
			String uniqueId, String redeemCode, double latitude, double longitude,
			String redeemer, String orderNo) {
		super(WS_URL, WS_INPUT_NAME);
		this.redeemable = redeemable;
		this.restaurantId = restaurantId;
		this.couponId = couponId;
		this.uniqueId = uniqueId;
		this.redeemCode = redeemCode;
		this.latitude = latitude;
		this.longitude = longitude;
		this.redeemer = redeemer;
		this.orderNo = orderNo;
	}

	@Override
	public String getJSON(int i) throws JSONException,
			UnsupportedEncodingException {
		// The index argument is ignored, so every input gets the same body built from the
		// constructor's values.
		JSONObject json = new JSONObject();
		json.put("i_restaurant_id", restaurantId);
		json.put("CouponID", couponId);
		json.put("UniqueID", uniqueId);
		json.put("RedeemCode", redeemCode);
		json.put("Latitude", latitude);
		json.put("Longitude", longitude);
		json.put("Redeemer", redeemer);
		json.put("OrderNo", orderNo);
		return json.toString();
	}

	@Override
	public void handleError() {
		redeemable.showRedeemError();
	}

	@Override
	public void run() {
		// A null result ends run here without calling setRedeemResponse or handleError.
		JSONObject result = (JSONObject) perform();
		if (result != null) {
			try {
				// Thread.interrupted also clears the flag. An interrupted task reports through
				// handleError instead of delivering the answer.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				redeemable.setRedeemResponse(result.getBoolean("Result"),
						result.getString("RedeemMessage"));
			} catch (Exception exception) {
				handleError();
				Log.d("DineApp", "Exception", exception);
			}
		}
	}

}
