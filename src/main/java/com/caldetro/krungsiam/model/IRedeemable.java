package com.caldetro.krungsiam.model;

/**
 * Callbacks of RedeemTask, called from its worker thread.
 */
public interface IRedeemable {
	/** The request failed (no answer or a bad one). */
	public void showRedeemError();

	/** The server's answer: redeemed or not, with its message. */
	public void setRedeemResponse(boolean isRedeemed, String redeemMsg);
}
