/*
 * Asks the server for menu data newer than a given database timestamp, and sends either the parsed
 * arrays or a no-data signal back to whichever caller created the task. Each constructor sets only
 * one of activity and menuFragment, and every reply path tests activity first, so the caller that
 * was not set is never touched. A run ends in setWSDBUpdateResponse when the reply parses with a
 * Result of 1. It ends in getNoData for a null reply, any other Result, an interruption or a parse
 * failure.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.MainActivity;
import com.caldetro.krungsiam.fragment.MenuFragment;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSDBUpdateTask extends WebServiceTask {

	private static final String WS_URL = "http://ws.tablefeed.example:8080/WSDBUpdate";
	private static final String[] WS_INPUT_NAME = { "DBRequest" };

	/**
	 * Exactly one of these is non-null, chosen by the constructor used; run relies on that to pick
	 * its callback.
	 */
	private MainActivity activity;
	private MenuFragment menuFragment;

	private String restaurantId;
	private String dbTimeStamp;

	/**
	 * Constructor for MainActivity
	 */
	public WSDBUpdateTask(MainActivity activity, String restaurantId,
			String dbTimeStamp) {
		super(WS_URL, WS_INPUT_NAME);
		this.activity = activity;
		this.restaurantId = restaurantId;
		this.dbTimeStamp = dbTimeStamp;
	}

	/**
	 * Constructor for MenuFragment
	 */
	public WSDBUpdateTask(MenuFragment menuFragment, String restaurantId,
			String dbTimeStamp) {
		super(WS_URL, WS_INPUT_NAME);
		this.menuFragment = menuFragment;
		this.restaurantId = restaurantId;
		this.dbTimeStamp = dbTimeStamp;
	}

	@Override
	public String getJSON(int i) throws JSONException,
			UnsupportedEncodingException {
		JSONObject json = new JSONObject();
		json.put("i_restaurant_id", restaurantId);
		// The stored timestamp tells the server which version the caller already holds. The
		// reply's "DBVersion" is passed back as newTimeStamp.
		json.put("DBRequestVersion", dbTimeStamp);
		Log.d("DineApp", "WSDBUpdateTask - RestaurantID = "
				+ restaurantId);
		return json.toString();
	}

	@Override
	public void handleError() {
		Log.e("DineApp", "Error while performing WSDBUpdateTask");
	}

	@Override
	public void run() {
		JSONObject result = null;
		try {
			result = (JSONObject) perform();

			// return no data, if result is null
			if (result == null) {
				if (activity != null)
					activity.getNoData();
				else
					menuFragment.getNoData();
			} else {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}

				// getInt throws if "Result" is absent or not numeric. A value of 1 marks new data,
				// and anything else is treated as none.
				if (result.getInt("Result") == 1) {
					// These five arrays are required. If one is missing, getJSONArray throws and
					// the run falls to the catch, which reports no data.
					JSONArray menuArray = result.getJSONArray("MenuObjs");
					JSONArray menuItemArray = result
							.getJSONArray("MenuItemObjs");
					JSONArray optionGroupArray = result
							.getJSONArray("OptionGroupObjs");
					JSONArray optionArray = result.getJSONArray("OptionObjs");
					JSONArray priceArray = result.getJSONArray("PriceObjs");

					// isNull is true for a missing key as well as an explicit JSON null, so each
					// of these three arrays stays null unless the server sent it, and the
					// callbacks must accept null for them.
					JSONArray businesshourArray = null;
					if (!result.isNull("BusinessHoursObjs")) {
						businesshourArray = result
								.getJSONArray("BusinessHoursObjs");
					}
					
					JSONArray chargesArray = null;
					if (!result.isNull("ChargesObjs")) {
						chargesArray = result
								.getJSONArray("ChargesObjs");
					}
					
					JSONArray settingsArray = null;
					if (!result.isNull("SettingsObjs")) {
						settingsArray = result
								.getJSONArray("SettingsObjs");
					}

					String newTimeStamp = result.getString("DBVersion");
					if (activity != null)
						activity.setWSDBUpdateResponse(menuArray, menuItemArray,
								optionGroupArray, optionArray, priceArray,
								businesshourArray, chargesArray, settingsArray, newTimeStamp);
					else
						menuFragment.setWSDBUpdateResponse(menuArray,
								menuItemArray, optionGroupArray, optionArray,
								priceArray, businesshourArray, chargesArray, settingsArray, newTimeStamp);
				} else {
					if (activity != null)
						activity.getNoData();
					else
						menuFragment.getNoData();
				}
			}
		} catch (Exception exception) {
			// When perform itself fails, it has already called handleError and returned null. That
			// case takes the null branch above and is not reported here again.
			handleError();
			Log.d("DineApp", "Exception", exception);
			// An answer that cannot be read counts as no new data, as a missing one does.
			if (activity != null)
				activity.getNoData();
			else
				menuFragment.getNoData();
		}
	}
}
