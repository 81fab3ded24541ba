/*
 * Fetches a restaurant's opening hours and delivers them to AppMainTabActivity or to MenuFragment,
 * depending on which constructor was used. Exactly one of the two receiver fields is set. run
 * checks activity first and otherwise uses menuFragment, on both the no-data path and the success
 * path.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.base.AppMainTabActivity;
import com.caldetro.krungsiam.fragment.MenuFragment;
import com.caldetro.krungsiam.model.Hour;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HourTask extends WebServiceTask {

	private static final String WS_URL = "http://ws.tablefeed.example:8080/WSHour";
	private static final String[] WS_INPUT_NAME = { "HourRequest" };

	private AppMainTabActivity activity;
	private MenuFragment menuFragment;
	private String restaurantId;

	/**
	 * Constructor for AppMainTabActivity
	 */
	public HourTask(AppMainTabActivity activity, String restaurantId) {
		super(WS_URL, WS_INPUT_NAME);
		this.activity = activity;
		this.restaurantId = restaurantId;
	}

	/**
	 * Constructor for MenuFragment
	 */
	public HourTask(MenuFragment menuFragment, String restaurantId) {
		super(WS_URL, WS_INPUT_NAME);
		this.menuFragment = menuFragment;
		this.restaurantId = restaurantId;
	}

	@Override
	public String getJSON(int i) throws JSONException,
			UnsupportedEncodingException {
		JSONObject json = new JSONObject();
		json.put("i_restaurant_id", restaurantId);
		return json.toString();
	}

	@Override
	public void handleError() {
		Log.e("DineApp", "Error while performing WSHour");
	}

	@Override
	public void run() {
		JSONObject result = (JSONObject) perform();
		try {
			if (result == null) {
				// activity is null only when the task was built for MenuFragment, so menuFragment
				// must then be non-null, or this line throws.
				if (activity != null)
					activity.getNoData();
				else
					menuFragment.getNoData();
				return;
			}
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			JSONArray hourArray = result.getJSONArray("HourObjs");
			Hour[] hours = new Hour[hourArray.length()];
			for (int i = 0; i < hours.length; i++) {
				JSONObject h = hourArray.getJSONObject(i);
				// c_date, c_period, c_open and c_close are kept as the server's text; only the
				// restaurant id and i_service are read as ints.
				hours[i] = new Hour(h.getInt("i_restaurant_id"),
						h.getString("c_date"), h.getString("c_period"),
						h.getString("c_open"), h.getString("c_close"),
						h.getInt("i_service"));
			}
			if (activity != null)
				activity.setHourResponse(hours);
			else
				menuFragment.setHourResponse(hours);
		} catch (Exception exception) {
			// Errors are only logged; neither receiver is told about them.
			handleError();
			Log.d("DineApp", "Exception", exception);
		}
	}

}
