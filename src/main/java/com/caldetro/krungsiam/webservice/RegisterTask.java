/*
 * Sends a registration request built from a restaurant id, unique id, password and register code,
 * and reads back a result flag and a message. run calls the inherited perform, which posts
 * getJSON(0) under "RegisterRequest". Any failure, whether in perform or in run, reaches
 * handleError, which asks the MainActivity to show its login error.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.MainActivity;
import com.caldetro.krungsiam.model.Register;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends WebServiceTask {

	private static final String WS_URL = "http://ws.tablefeed.example:8080/WSRegister";
	private static final String[] WS_INPUT_NAME = { "RegisterRequest" };
	
	private MainActivity activity;
	private String restaurantId;
	private String id;
	private String password;
	private String registerCode;
	

	public RegisterTask(MainActivity activity, String restaurantId, String id,
			String password, String registerCode) {
		super(WS_URL, WS_INPUT_NAME);
		this.activity = activity;
		this.restaurantId = restaurantId;
		this.id = id;
		this.password = password;
		this.registerCode = registerCode;
	}

	@Override
	public String getJSON(int i) throws JSONException,
			UnsupportedEncodingException {
		JSONObject json = new JSONObject();
		json.put("i_restaurant_id", restaurantId);
		json.put("UniqueID", id);
		json.put("Password", password);
		json.put("RegisterCode", registerCode);
		return json.toString();
	}

	@Override
	public void handleError() {
		activity.showLoginError();
	}
	
	@Override
	public void run() {
		JSONObject result = (JSONObject) perform();
		if (result != null) {
			try {
				// Thread.interrupted clears the flag while testing it. Throwing here lands in the
				// catch below, so a cancelled run shows the same login error as any other failure.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				// getBoolean and getString throw JSONException when "Result" or "RegisterMessage"
				// is missing or of the wrong type, which also ends in handleError.
				Register register = new Register(result.getBoolean("Result"), this.id, result.getString("RegisterMessage"));				
			} catch (Exception exception) {
				handleError();
				Log.d("DineApp", "Exception", exception);
			}
		}
	}

}
