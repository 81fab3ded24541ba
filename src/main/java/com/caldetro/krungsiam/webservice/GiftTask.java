/*
 * Fetches the gifts on offer for one restaurant and user and gives them to a GiftFragment as Gift
 * objects. getJSON supplies the request body, and run reads the GiftObjs array from the result of
 * perform(). A null result or an empty array is reported to the fragment as no data. A parse
 * failure or an interrupt is only logged, so the fragment is not called in that case.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.fragment.GiftFragment;
import com.caldetro.krungsiam.model.Gift;

import java.io.UnsupportedEncodingException;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftTask extends WebServiceTask {

	private static final String WS_URL = "http://ws.tablefeed.example:8080/WSGift";
	private static final String[] WS_INPUT_NAME = { "GiftRequest" };

	private GiftFragment giftFragment;
	private String restaurantId;
	private String uniqueId;

	public GiftTask(GiftFragment giftFragment, String restaurantId,
			String uniqueId) {
		super(WS_URL, WS_INPUT_NAME);
		this.giftFragment = giftFragment;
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
		Log.e("DineApp", "Error while performing WSGift");
	}

	@Override
	public void run() {
		JSONObject result = (JSONObject) perform();
		try {
			if (result == null) {
				giftFragment.getNoData();
				return;
			}
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			JSONArray giftArray = result.getJSONArray("GiftObjs");
			// An empty list is reported the same way as a null result, so the fragment never
			// receives a zero-length array.
			if (giftArray.length() == 0) {
				giftFragment.getNoData();
				return;
			}
			Gift[] gifts = new Gift[giftArray.length()];
			for (int i = 0; i < gifts.length; i++) {
				JSONObject g = giftArray.getJSONObject(i);
				// The gift id is read from the CouponID key and the amount from Amount. Only the
				// end date is parsed, using the same pattern as CouponTask, and a date in another
				// form drops the whole list.
				gifts[i] = new Gift(g.getInt("CouponID"), g.getString("Description"),
						g.getString("CouponPath"), g.getDouble("Amount"),
						DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
								.parseDateTime(g.getString("EffEndDate")));
			}
			giftFragment.setGiftResponse(gifts);
		} catch (Exception exception) {
			// handleError only logs, so the fragment is not told about the failure.
			handleError();
			Log.d("DineApp", "Exception", exception);
		}
	}

}
