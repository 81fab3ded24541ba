/*
 * Carries one order between screens as a Parcelable. The item array, money figures, coupon,
 * service type and order number are fixed by the constructor; only the coupon id and the coupon
 * description can change later. writeToParcel and the private Parcel constructor must keep the
 * same field order, because a parcel carries no field names.
 */
package com.caldetro.krungsiam.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One order as confirmed in ConfirmFragment or read back from history: its items, sub total, tax
 * (a fraction and its amount), the total of the charges, the total (sub total + tax + charges,
 * without the tip), the tip, the coupon (0 none, -1 redeeming failed), delivery (1) or pick-up (0)
 * and the order number.
 */
public class Order implements Parcelable {
	private OrderItem[] items;
	private double subTotal;
	private double taxPercent;
	private double taxAmt;
	private double totalCharge;
	private double total;
	private double tipAmt;
	private int couponId;
	private int isDelivery;
	private String orderNo;
	/**
	 * Not a constructor parameter: it starts empty and is set through setCouponDesc, yet it is
	 * still written to the parcel as the last string.
	 */
	private String couponDesc = "";

	public Order(OrderItem[] items, double subTotal, double taxPercent,
			double taxAmt, double totalCharge, double total, double tipAmt,
			int couponId, int isDelivery, String orderNo) {
		this.items = items;
		this.subTotal = subTotal;
		this.taxPercent = taxPercent;
		this.taxAmt = taxAmt;
		this.totalCharge = totalCharge;
		this.total = total;
		this.tipAmt = tipAmt;
		this.couponId = couponId;
		this.isDelivery = isDelivery;
		this.orderNo = orderNo;
	}

	private Order(Parcel in) {
		// Java evaluates arguments left to right, so the reads follow writeToParcel exactly:
		// items, six doubles, two ints and the order number, with couponDesc read afterwards as
		// the extra last string.
		this(in.createTypedArray(OrderItem.CREATOR), in.readDouble(), in.readDouble(),
				in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
				in.readInt(), in.readInt(), in.readString());
		couponDesc = in.readString();
	}

	public int size() {
		// Throws NullPointerException if the order was built with a null items array.
		return items.length;
	}

	public OrderItem getItem(int i) {
		return items[i];
	}

	public double getSubTotal() {
		return subTotal;
	}

	public double getTaxPercent() {
		return taxPercent;
	}

	public double getTaxAmt() {
		return taxAmt;
	}

	public double getTotalCharge() {
		return totalCharge;
	}

	public double getTotal() {
		return total;
	}

	public double getTipAmt() {
		return tipAmt;
	}

	public int getCouponId() {
		return couponId;
	}

	public void setCouponId(int couponId) {
		this.couponId = couponId;
	}

	public String getCouponDesc() {
		return couponDesc;
	}

	public void setCouponDesc(String couponDesc) {
		this.couponDesc = couponDesc;
	}

	public int getIsDelivery() {
		return isDelivery;
	}

	public String getOrderNo() {
		return orderNo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Items are flattened by OrderItem.writeToParcel and rebuilt with OrderItem.CREATOR, so
		// OrderItem's own layout sits nested inside this one.
		dest.writeTypedArray(items, flags);
		dest.writeDouble(subTotal);
		dest.writeDouble(taxPercent);
		dest.writeDouble(taxAmt);
		dest.writeDouble(totalCharge);
		dest.writeDouble(total);
		dest.writeDouble(tipAmt);
		dest.writeInt(couponId);
		dest.writeInt(isDelivery);
		dest.writeString(orderNo);
		dest.writeString(couponDesc);
	}

	public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
		public Order createFromParcel(Parcel in) {
			return new Order(in);
		}

		public Order[] newArray(int size) {
			return new Order[size];
		}
	};
}
