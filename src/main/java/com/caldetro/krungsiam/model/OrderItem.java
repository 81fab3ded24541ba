/*
 * Extends the menu item with the cart or order row's own data and flattens both into one parcel,
 * parent fields first. getSelOptName turns the selected option ids into names by querying the
 * content provider, so it needs a Context and runs a new query on every call.
 */
package com.caldetro.krungsiam.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldetro.krungsiam.contentprovider.RestaurantContentProvider;

/**
 * One order_item row (a cart row while c_order_no is 'cart') with its menu item's data: the
 * quantity, the selected option ids ("3,7,9"), the row's total price and the special order.
 */
public class OrderItem extends RestaurantMenuItem {
	private int id;
	private int quantity;
	private String selectedItemOption;
	private double totalPrice;
	private String specialOrder;

	public OrderItem(int id, int categoryNo, String category, int itemNo,
			String name, String description, double price, String option,
			int quantity, String selectedItemOption, double totalPrice,
			String specialOrder, String activePeriod) {
		super(categoryNo, category, itemNo, name, description, price, option, activePeriod);
		this.id = id;
		this.quantity = quantity;
		this.selectedItemOption = selectedItemOption;
		this.totalPrice = totalPrice;
		this.specialOrder = specialOrder;
	}

	private OrderItem(Parcel in) {
		// The parent constructor reads the eight menu fields first. The reads below then follow
		// the order that writeToParcel uses after calling super.
		super(in);
		id = in.readInt();
		quantity = in.readInt();
		selectedItemOption = in.readString();
		totalPrice = in.readDouble();
		specialOrder = in.readString();
	}

	/** The order_item rowid. */
	public int getId() {
		return id;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getSelectedItemOption() {
		return selectedItemOption;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public String getSpecialOrder() {
		return specialOrder;
	}

	/**
	 * Names of the selected options from dl_option, in sequence order and joined by ", ", e.g.
	 * "Chicken, Extra rice". Empty when nothing is selected.
	 */
	public String getSelOptName(Context context) {
		String names = "";
		// selectedItemOption is passed as the selection string, so RestaurantContentProvider
		// decides which dl_option rows come back; the rows are sorted by opt_seqnum, then opt_id.
		Cursor c = context.getContentResolver().query(RestaurantContentProvider.OPTION_URI,
				new String[] { "opt_name" }, selectedItemOption, null, "opt_seqnum,opt_id ASC");
		while (c.moveToNext()) {
			// The separator goes only before the second and later names: rows Chicken then Extra
			// rice build "Chicken", then "Chicken, Extra rice".
			names += (names.length() > 0 ? ", " : "") + c.getString(0);
		}
		c.close();
		return names;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(id);
		dest.writeInt(quantity);
		dest.writeString(selectedItemOption);
		dest.writeDouble(totalPrice);
		dest.writeString(specialOrder);
	}

	/**
	 * This CREATOR shadows the parent's, so Order's createTypedArray(OrderItem.CREATOR) rebuilds
	 * OrderItem objects rather than plain menu items.
	 */
	public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {
		public OrderItem createFromParcel(Parcel in) {
			return new OrderItem(in);
		}

		public OrderItem[] newArray(int size) {
			return new OrderItem[size];
		}
	};
}
