/*
 * Wraps one login answer and owns the main-preference keys for the login state, the unique id and
 * the staff-login flag. The instance method setSharedPreferences stores a whole answer, while the
 * static methods read or write single keys without needing an answer.
 */
package com.caldetro.krungsiam.model;

import android.content.SharedPreferences;

/**
 * The answer of the login service, and the login state kept in the main preferences.
 */
public class Login {
	private static final String PREF_IS_LOGIN = "isLogin";
	private static final String PREF_UNIQUE_ID = "UniqueID";
	private static final String PREF_STAFF_LOGIN = "staffLogin";

	private boolean result;
	private String uniqueID;
	private String loginMessage;

	public Login(boolean result, String uniqueID, String loginMessage) {
		this.result = result;
		this.uniqueID = uniqueID;
		this.loginMessage = loginMessage;
	}

	public boolean getResult() {
		return result;
	}

	public String getLoginMessage() {
		return loginMessage;
	}

	/**
	 * Keeps this answer as the login state: logged in with its unique id when the server said yes,
	 * logged out otherwise.
	 */
	public void setSharedPreferences(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		// isLogin is written on both outcomes, so a no also marks the user as logged out; the
		// stored unique id is replaced only on a yes and is otherwise left as it was.
		editor.putBoolean(PREF_IS_LOGIN, result);
		if (result) {
			editor.putString(PREF_UNIQUE_ID, uniqueID);
		}
		editor.commit();
	}

	public static boolean isLogin(SharedPreferences preferences) {
		// Returns false when the key was never stored.
		return preferences.getBoolean(PREF_IS_LOGIN, false);
	}

	/**
	 * Empty when no id was stored yet.
	 */
	public static String getUniqueID(SharedPreferences preferences) {
		return preferences.getString(PREF_UNIQUE_ID, "");
	}

	public static void setSharedPreferencesForUniqueID(SharedPreferences preferences, String uniqueID) {
		preferences.edit().putString(PREF_UNIQUE_ID, uniqueID).commit();
	}

	public static void setSharedPreferencesForStaffLogin(SharedPreferences preferences, boolean staffLogin) {
		preferences.edit().putBoolean(PREF_STAFF_LOGIN, staffLogin).commit();
	}

	/**
	 * Returns false until setSharedPreferencesForStaffLogin has stored a value.
	 */
	public static boolean getStaffLoginFlag(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_STAFF_LOGIN, false);
	}
}
