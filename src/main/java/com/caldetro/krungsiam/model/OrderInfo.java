/*
 * Holds four strings that describe when and how an order is received, and moves them between
 * screens as a Parcelable. The preference keys in KEYS belong to the order in progress. This class
 * only clears them, removing every key in a single edit and commit.
 */
package com.caldetro.krungsiam.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * When and how an order is received: date and time ("ASAP" or e.g. "06/30/2025, 6:30 PM" and
 * "6:30 PM"), the receive type and the comment (address hint).
 */
public class OrderInfo implements Parcelable {
	/**
	 * clearSharedPreferences removes every key listed here, so a new stored field needs its key
	 * added here or it outlives the order.
	 */
	private static final String[] KEYS = { "order_receive_date",
			"order_receive_time", "order_receive_type", "order_comment" };
	private String receiveDate;
	private String receiveTime;
	private String receiveType;
	private String comment;

	public OrderInfo(String receiveDate, String receiveTime, String receiveType, String comment) {
		this.receiveDate = receiveDate;
		this.receiveTime = receiveTime;
		this.receiveType = receiveType;
		this.comment = comment;
	}

	/** Forgets the order info kept for the order in progress. */
	public static void clearSharedPreferences(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : KEYS) {
			editor.remove(key);
		}
		editor.commit();
	}

	public String getReceiveDate() {
		return receiveDate;
	}

	public String getReceiveTime() {
		return receiveTime;
	}

	public String getReceiveType() {
		return receiveType;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(receiveDate);
		dest.writeString(receiveTime);
		dest.writeString(receiveType);
		dest.writeString(comment);
	}

	public static final Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.Creator<OrderInfo>() {
		public OrderInfo createFromParcel(Parcel in) {
			// Arguments are read left to right, which matches the write order: date, time, type,
			// comment.
			return new OrderInfo(in.readString(), in.readString(), in.readString(), in.readString());
		}

		public OrderInfo[] newArray(int size) {
			return new OrderInfo[size];
		}
	};
}
