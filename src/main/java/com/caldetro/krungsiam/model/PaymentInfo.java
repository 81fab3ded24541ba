/*
 * Read-only holder for one card payment: gateway, card type, holder name, card number, expiry and
 * CVC strings. The constructor sets them once, with no formatting or checks.
 */
package com.caldetro.krungsiam.model;

/**
 * The card payment entered in AuthorizePaymentFragment: the payment gateway (e.g.
 * "AUTHORIZE.NET"), card type, holder name, card number, expiry ("MM/YY"), CVC and the gateway's
 * transaction id (empty before payment).
 */
public class PaymentInfo {
	private String gateway;
	private String cardType;
	private String holderName;
	private String cardNo;
	private String expiredDate;
	private String cvc;
	private String transactionId;

	/**
	 * All seven parameters are strings in a fixed order, so the compiler cannot catch a swapped
	 * argument; card number and CVC, for instance, are easy to mix up.
	 */
	public PaymentInfo(String gateway, String cardType, String holderName,
			String cardNo, String expiredDate, String cvc, String transactionId) {
		this.gateway = gateway;
		this.cardType = cardType;
		this.holderName = holderName;
		this.cardNo = cardNo;
		this.expiredDate = expiredDate;
		this.cvc = cvc;
		this.transactionId = transactionId;
	}

	public String getGateway() {
		return gateway;
	}

	public String getCardType() {
		return cardType;
	}

	public String getHolderName() {
		return holderName;
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public String getCvc() {
		return cvc;
	}
}
