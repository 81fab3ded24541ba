/*
 * Holds one coupon's data in fields that the constructor sets once and that only getters read
 * afterwards. The data covers the owning restaurant, id, picture path, text and password, the
 * validity window, the remaining count, value and minimum, the item-specific terms and three
 * service flags. The only derived value is getValidity, which formats the end date with Joda-Time.
 */
package com.caldetro.krungsiam.model;

import org.joda.time.DateTime;

/**
 * A coupon from CouponTask or the coupons table. Value and minimum both 0 mark a dine-in coupon.
 */
public class Coupon {
	private int restaurantId;
	private int couponId;
	private String couponPath;
	private String description;
	private String password;
	private DateTime effBeginDate;
	private DateTime effEndDate;
	private int remaining;
	private boolean isLimited;
	private double couponValue;
	private double minimumValue;
	private boolean isSMQCoupon;
	private boolean isSpecificItemCoupon;
	private int menuId;
	private int itemId;
	private int itemQuantity;
	private boolean isDineIn;
	private boolean isDelivery;
	private boolean isTakeOut;

	/**
	 * There are nineteen positional parameters, and several runs share a type: the two dates, the
	 * two doubles, the three ints and the three service booleans. Callers must keep this exact
	 * order, because a swap inside a run still compiles.
	 */
	public Coupon(int restaurantId, int couponId, String couponPath,
			String description, String password, DateTime effBeginDate,
			DateTime effEndDate, int remaining, boolean isLimited,
			double couponValue, double minimumValue, boolean isSMQCoupon,
			boolean isSpecificItemCoupon, int menuId, int itemId,
			int itemQuantity, boolean isDineIn, boolean isDelivery,
			boolean isTakeOut) {
		this.restaurantId = restaurantId;
		this.couponId = couponId;
		this.couponPath = couponPath;
		this.description = description;
		this.password = password;
		this.effBeginDate = effBeginDate;
		this.effEndDate = effEndDate;
		this.remaining = remaining;
		this.isLimited = isLimited;
		this.couponValue = couponValue;
		this.minimumValue = minimumValue;
		this.isSMQCoupon = isSMQCoupon;
		this.isSpecificItemCoupon = isSpecificItemCoupon;
		this.menuId = menuId;
		this.itemId = itemId;
		this.itemQuantity = itemQuantity;
		this.isDineIn = isDineIn;
		this.isDelivery = isDelivery;
		this.isTakeOut = isTakeOut;
	}

	public int getRestaurantId() {
		return restaurantId;
	}

	public int getCouponId() {
		return couponId;
	}

	public String getCouponPath() {
		return couponPath;
	}

	public String getDescription() {
		return description;
	}

	public String getPassword() {
		return password;
	}

	public DateTime getEFFBeginDate() {
		return effBeginDate;
	}

	public DateTime getEFFEndDate() {
		return effEndDate;
	}

	public int getRemaining() {
		return remaining;
	}

	public boolean isLimited() {
		return isLimited;
	}

	public double getCouponValue() {
		return couponValue;
	}

	public double getMinimumValue() {
		return minimumValue;
	}

	public boolean isSMQCoupon() {
		return isSMQCoupon;
	}

	public boolean isSpecificItemCoupon() {
		return isSpecificItemCoupon;
	}

	public int getMenuId() {
		return menuId;
	}

	public int getItemId() {
		return itemId;
	}

	public int getItemQuantity() {
		return itemQuantity;
	}

	public boolean isDineIn() {
		return isDineIn;
	}

	public boolean isDelivery() {
		return isDelivery;
	}

	public boolean isTakeOut() {
		return isTakeOut;
	}

	/**
	 * The line under the description in the coupon list, e.g. "Valid until 12/31/2025".
	 */
	public String getValidity() {
		// The Joda-Time pattern pads month and day to two digits and prints a four-digit year, so
		// month 3, day 5 reads 03/05. effEndDate must not be null, or this throws
		// NullPointerException.
		return "Valid until " + effEndDate.toString("MM/dd/yyyy");
	}
}
