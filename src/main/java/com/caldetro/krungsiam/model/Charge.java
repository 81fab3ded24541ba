/*
 * Immutable name-and-price pair whose two values are fixed by the constructor and are only read
 * afterwards.
 */
package com.caldetro.krungsiam.model;

/**
 * One b_charges row as listed on the receipt, e.g. "Delivery Fee" 3.00.
 */
public class Charge {
	private String chargeName;
	private double chargePrice;

	public Charge(String chargeName, double chargePrice) {
		this.chargeName = chargeName;
		this.chargePrice = chargePrice;
	}

	public String getChargeName() {
		return chargeName;
	}

	public double getChargePrice() {
		return chargePrice;
	}
}
