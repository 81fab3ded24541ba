/*
 * Checks a user's id and password with the login web service, on behalf of either MainActivity or
 * StaffLoginFragment. With MainActivity the request also carries a registration flag and a device
 * token, and the resulting Login is given the app's shared preferences. The staff fragment
 * receives the Login object directly. A parse failure or an interrupt calls the matching
 * showLoginError.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.MainActivity;
import com.caldetro.krungsiam.fragment.StaffLoginFragment;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.util.Utility;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends WebServiceTask {

	private static final String WS_URL = "http://ws.tablefeed.example:8080/WSLogin";
	private static final String[] WS_INPUT_NAME = { "LoginRequest" };

	private MainActivity activity;
	private StaffLoginFragment staffLoginFragment;
	private String restaurantId;
	private String id;
	private String password;
	/**
	 * A Boolean object rather than a primitive, because the staff constructor leaves it null.
	 */
	private Boolean isRegistered;
	private String deviceToken;

	/**
	 * Constructor for MainActivity
	 */
	public LoginTask(MainActivity activity, String restaurantId, String id,
			String password, Boolean isRegistered, String deviceToken) {
		super(WS_URL, WS_INPUT_NAME);
		this.activity = activity;
		this.restaurantId = restaurantId;
		this.id = id;
		this.password = password;
		this.isRegistered = isRegistered;
		this.deviceToken = deviceToken;
	}

	/**
	 * Constructor for StaffLoginFragment
	 */
	public LoginTask(StaffLoginFragment staffLoginFragment, String restaurantId,
			String id, String password) {
		super(WS_URL, WS_INPUT_NAME);
		this.staffLoginFragment = staffLoginFragment;
		this.restaurantId = restaurantId;
		this.id = id;
		this.password = password;
	}

	@Override
	public String getJSON(int i) throws JSONException,
			UnsupportedEncodingException {
		JSONObject json = new JSONObject();
		json.put("i_restaurant_id", restaurantId);
		json.put("UniqueID", id);
		json.put("Password", password);
		// For the staff constructor, isRegistered and deviceToken are null, and JSONObject.put
		// with a null value removes the key. Those two keys are therefore absent from a staff
		// request.
		json.put("IsRegistered", isRegistered);
		json.put("DeviceToken", deviceToken);
		return json.toString();
	}

	@Override
	public void handleError() {
		if (activity != null)
			activity.showLoginError();
		else
			staffLoginFragment.showLoginError();
	}

	@Override
	public void run() {
		JSONObject result = (JSONObject) perform();
		// When the result is null, this method calls nothing: no receiver and no handleError.
		if (result != null) {
			try {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				// The Login keeps the id that was sent, not one from the reply.
				Login login = new Login(result.getBoolean("Result"), this.id,
						result.getString("LoginMessage"));
				// On the MainActivity path, the preferences go to the Login and MainActivity
				// itself is not called here.
				if (activity != null)
					login.setSharedPreferences(Utility.getSharedPreferences(activity));
				else
					staffLoginFragment.setLoginResponse(login);
			} catch (Exception exception) {
				handleError();
				Log.d("DineApp", "Exception", exception);
			}
		}
	}

}
