/*
 * Fetches the current notification for one restaurant and hands it to a HomeFragment as a Tweet.
 * run calls the inherited perform, which posts getJSON(0) under "TweetRequest". A null reply
 * leaves the fragment untouched, and every failure is only logged.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.fragment.HomeFragment;
import com.caldetro.krungsiam.model.Tweet;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class TweetTask extends WebServiceTask {

	private static final String WS_URL = "http://ws.tablefeed.example:8080/WSTweet";
	private static final String[] WS_INPUT_NAME = { "TweetRequest" };
	
	private HomeFragment homeFragment;
	private String restaurantId;

	public TweetTask(HomeFragment homeFragment, String restaurantId) {
		super(WS_URL, WS_INPUT_NAME);
		this.homeFragment = homeFragment;
		this.restaurantId = restaurantId;
	}

	@Override
	public String getJSON(int i) throws JSONException,
			UnsupportedEncodingException {
		JSONObject json = new JSONObject();
		json.put("i_restaurant_id", this.restaurantId);
		return json.toString();
	}

	@Override
	public void handleError() {
		Log.e("DineApp", "Error while performing WSTweet");
	}
	
	@Override
	public void run() {
		JSONObject result = (JSONObject) perform();
		if (result != null) {
			try {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				// All three keys must be present as strings. A missing key throws JSONException,
				// so setTweet is not called for that run.
				Tweet tweet = new Tweet(
						result.getString("i_restaurant_id"),
						result.getString("s_notification"),
						result.getString("d_endDate"));
				
				homeFragment.setTweet(tweet);
			} catch (Exception exception) {
				handleError();
				Log.d("DineApp", "Exception", exception);
			}
		}
	}

}
