/*
 * Sends one gift-redeem request and passes the server's verdict to a GiftRedeemFragment. getJSON
 * builds the body from the values fixed at construction: gift, user, code, coordinates and
 * redeemer. run forwards the Result flag and RedeemMessage. A parse failure or an interrupt calls
 * showRedeemError on the fragment.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.fragment.GiftRedeemFragment;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftRedeemTask extends WebServiceTask {

	private static final String WS_URL = "http://ws.tablefeed.example:8080/WSGiftRedeem";
	private static final String[] WS_INPUT_NAME = { "GiftRedeemRequest" };

	private GiftRedeemFragment giftRedeemFragment;
	private String restaurantId;
	private int giftId;
	private String uniqueId;
	private String redeemCode;
	private double latitude;
	private double longitude;
	private String redeemer;

	public GiftRedeemTask(GiftRedeemFragment giftRedeemFragment,
			String restaurantId, int giftId, String uniqueId, String redeemCode,
			double latitude, double longitude, String redeemer) {
		super(WS_URL, WS_INPUT_NAME);
		this.giftRedeemFragment = giftRedeemFragment;
		this.restaurantId = restaurantId;
		this.giftId = giftId;
		this.uniqueId = uniqueId;
		this.redeemCode = redeemCode;
		this.latitude = latitude;
		this.longitude = longitude;
		this.redeemer = redeemer;
	}

	@Override
	public String getJSON(int i) throws JSONException,
			UnsupportedEncodingException {
		JSONObject json = new JSONObject();
		json.put("i_restaurant_id", restaurantId);
		json.put("GiftID", giftId);
		json.put("UniqueID", uniqueId);
		json.put("RedeemCode", redeemCode);
		// JSONObject.put throws JSONException for a NaN or infinite double, so both coordinates
		// must be finite numbers.
		json.put("Latitude", latitude);
		json.put("Longitude", longitude);
		json.put("Redeemer", redeemer);
		return json.toString();
	}

	@Override
	public void handleError() {
		giftRedeemFragment.showRedeemError();
	}

	@Override
	public void run() {
		JSONObject result = (JSONObject) perform();
		// When the result is null, this method calls nothing: neither the fragment nor
		// handleError.
		if (result != null) {
			try {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				// Both keys are required; if either is missing, the JSONException leads to
				// showRedeemError.
				giftRedeemFragment.setRedeemResponse(result.getBoolean("Result"),
						result.getString("RedeemMessage"));
			} catch (Exception exception) {
				handleError();
				Log.d("DineApp", "Exception", exception);
			}
		}
	}

}
