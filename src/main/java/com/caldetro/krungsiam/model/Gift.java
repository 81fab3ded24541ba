/*
 * Read-only holder for one gift certificate: id, description, picture path, amount and end date.
 * getValidity formats the end date the same way Coupon does.
 */
package com.caldetro.krungsiam.model;

import org.joda.time.DateTime;

/**
 * A gift certificate from GiftTask. Its id and picture path use the coupon names of the server.
 */
public class Gift {
	private int couponId;
	private String description;
	private String couponPath;
	private double amount;
	private DateTime effEndDate;

	public Gift(int couponId, String description, String couponPath,
			double amount, DateTime effEndDate) {
		this.couponId = couponId;
		this.description = description;
		this.couponPath = couponPath;
		this.amount = amount;
		this.effEndDate = effEndDate;
	}

	public int getCouponId() {
		return couponId;
	}

	public String getDescription() {
		return description;
	}

	public String getCouponPath() {
		return couponPath;
	}

	public double getAmount() {
		return amount;
	}

	/**
	 * The line under the description in the gift list, e.g. "Valid until 12/31/2025".
	 */
	public String getValidity() {
		// The pattern MM/dd/yyyy pads month and day to two digits; effEndDate must be non-null for
		// this call to work.
		return "Valid until " + effEndDate.toString("MM/dd/yyyy");
	}
}
