/*
 * Read-only menu item that can travel between screens as a Parcelable. It is the base of
 * OrderItem, whose parcel begins with these eight fields. The protected Parcel constructor lets
 * that subclass read this part first.
 */
package com.caldetro.krungsiam.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One menu item as listed by MenuFragment: its category, number, name, description, unit price,
 * the option ids it offers (c_item_option, e.g. "3,7,9") and its active periods.
 */
public class RestaurantMenuItem implements Parcelable {
	private int categoryNo;
	private String category;
	private int itemNo;
	private String name;
	private String description;
	private double price;
	private String option;
	private String activePeriod;

	public RestaurantMenuItem(int categoryNo, String category, int itemNo,
			String name, String description, double price, String option,
			String activePeriod) {
		this.categoryNo = categoryNo;
		this.category = category;
		this.itemNo = itemNo;
		this.name = name;
		this.description = description;
		this.price = price;
		this.option = option;
		this.activePeriod = activePeriod;
	}

	protected RestaurantMenuItem(Parcel in) {
		// Arguments are read left to right in writeToParcel's order: int, string, int, two
		// strings, double, two strings. Reordering only one side shifts every later field.
		this(in.readInt(), in.readString(), in.readInt(), in.readString(),
				in.readString(), in.readDouble(), in.readString(), in.readString());
	}

	public int getCategoryNo() {
		return categoryNo;
	}

	public int getItemNo() {
		return itemNo;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public double getPrice() {
		return price;
	}

	/** The unit price as shown, e.g. "$8.50". */
	public String getFormattedPrice() {
		// Two decimal places are always shown, e.g. a price of 12 gives "$12.00". String.format
		// uses the default locale, so the decimal separator follows the device's settings.
		return String.format("$%.2f", price);
	}

	public String getOption() {
		return option;
	}

	public String getActivePeriod() {
		return activePeriod;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(categoryNo);
		dest.writeString(category);
		dest.writeInt(itemNo);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeDouble(price);
		dest.writeString(option);
		dest.writeString(activePeriod);
	}

	public static final Parcelable.Creator<RestaurantMenuItem> CREATOR = new Parcelable.Creator<RestaurantMenuItem>() {
		public RestaurantMenuItem createFromParcel(Parcel in) {
			return new RestaurantMenuItem(in);
		}

		public RestaurantMenuItem[] newArray(int size) {
			return new RestaurantMenuItem[size];
		}
	};
}
