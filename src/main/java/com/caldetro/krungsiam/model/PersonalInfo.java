/*
 * Copies nine text fields into a fixed-size array by position and carries them as a Parcelable;
 * each getter reads a fixed index from 0 to 8. The static saveViews and setViews move the same
 * nine fields to and from preferences under the KEYS names without building an object. Every
 * EditText array passed in must hold at least nine views, in the order of KEYS.
 */
package com.caldetro.krungsiam.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;

/**
 * Billing or delivery details from OrderFragment's nine fields: first name, last name, address 1,
 * address 2, city, state, zip code, telephone no. and email, in that order.
 */
public class PersonalInfo implements Parcelable {
	/** Preference keys of the billing fields, by field position. */
	private static final String[] KEYS = { "b_first_name", "b_last_name",
			"b_address_1", "b_address_2", "b_city", "b_state", "b_zip_code",
			"b_telephone_no", "b_email" };
	/**
	 * Always nine slots, and the meaning of each index follows KEYS: index 6, for example, is the
	 * zip code.
	 */
	private String[] details = new String[9];

	public PersonalInfo(EditText[] views) {
		for (int i = 0; i < 9; i++) {
			details[i] = views[i].getText().toString();
		}
	}

	private PersonalInfo(Parcel in) {
		// readStringArray fills this existing nine-slot array and throws if the parcel holds a
		// different count, so only parcels made by writeToParcel fit.
		in.readStringArray(details);
	}

	/** Keeps the billing fields for the next order. */
	public static void saveViews(SharedPreferences prefs, EditText[] views) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < 9; i++) {
			editor.putString(KEYS[i], views[i].getText().toString());
		}
		editor.commit();
	}

	/** Fills the billing fields with the kept values; a field never kept is left as it is. */
	public static void setViews(SharedPreferences prefs, EditText[] views) {
		for (int i = 0; i < 9; i++) {
			if (prefs.contains(KEYS[i])) {
				// A kept empty string still overwrites the field, leaving it blank.
				views[i].setText(prefs.getString(KEYS[i], ""));
			}
		}
	}

	public String getFirstName() {
		return details[0];
	}

	public String getLastName() {
		return details[1];
	}

	public String getAddress1() {
		return details[2];
	}

	public String getAddress2() {
		return details[3];
	}

	public String getCity() {
		return details[4];
	}

	public String getState() {
		return details[5];
	}

	public String getZipCode() {
		return details[6];
	}

	public String getTelephoneNo() {
		return details[7];
	}

	public String getEmail() {
		return details[8];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(details);
	}

	public static final Parcelable.Creator<PersonalInfo> CREATOR = new Parcelable.Creator<PersonalInfo>() {
		public PersonalInfo createFromParcel(Parcel in) {
			return new PersonalInfo(in);
		}

		public PersonalInfo[] newArray(int size) {
			return new PersonalInfo[size];
		}
	};
}
