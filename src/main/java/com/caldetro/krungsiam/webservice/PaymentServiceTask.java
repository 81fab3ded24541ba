/*
 * Submits a full order with its payment to the payment web service and reports the outcome to an
 * AuthorizePaymentFragment. The constructor fixes the order, receipt, billing, delivery and card
 * data. setLocation may add device coordinates before the request is built; otherwise they are
 * sent as 0. getJSON flattens everything into one JSON object with an Items array, and run passes
 * the order number, receipt path and status from the reply to done.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.fragment.AuthorizePaymentFragment;
import com.caldetro.krungsiam.model.Order;
import com.caldetro.krungsiam.model.OrderInfo;
import com.caldetro.krungsiam.model.OrderItem;
import com.caldetro.krungsiam.model.PaymentInfo;
import com.caldetro.krungsiam.model.PersonalInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServiceTask extends WebServiceTask {

	private static final String WS_URL = "http://ws.tablefeed.example:8080/WSPayment";
	private static final String[] WS_INPUT_NAME = { "PaymentRequest" };

	private AuthorizePaymentFragment fragment;
	private String restaurantId;
	private String uniqueId;
	private Order order;
	private boolean isDelivery;
	private PersonalInfo deliveryInfo;
	private OrderInfo orderInfo;
	private PersonalInfo billingInfo;
	private PaymentInfo paymentInfo;
	private boolean isTipCash;
	private String deviceToken;
	private boolean isOriginalSent;
	/**
	 * Latitude, longitude and altitude stay 0 until setLocation is called.
	 */
	private double latitude;
	private double longitude;
	private double altitude;

	public PaymentServiceTask(AuthorizePaymentFragment fragment,
			String restaurantId, String uniqueId, Order order,
			boolean isDelivery, PersonalInfo deliveryInfo, OrderInfo orderInfo,
			PersonalInfo billingInfo, PaymentInfo paymentInfo,
			boolean isTipCash, String deviceToken, boolean isOriginalSent) {
		super(WS_URL, WS_INPUT_NAME);
		this.fragment = fragment;
		this.restaurantId = restaurantId;
		this.uniqueId = uniqueId;
		this.order = order;
		this.isDelivery = isDelivery;
		this.deliveryInfo = deliveryInfo;
		this.orderInfo = orderInfo;
		this.billingInfo = billingInfo;
		this.paymentInfo = paymentInfo;
		this.isTipCash = isTipCash;
		this.deviceToken = deviceToken;
		this.isOriginalSent = isOriginalSent;
	}

	/**
	 * Only values set before getJSON builds the request are sent, so call this before the task
	 * runs.
	 */
	public void setLocation(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	/**
	 * info must be non-null. Null fields drop their keys, because JSONObject.put removes a key
	 * when given null.
	 */
	private JSONObject getPersonJSON(PersonalInfo info) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("FirstName", info.getFirstName());
		json.put("LastName", info.getLastName());
		json.put("Address1", info.getAddress1());
		json.put("Address2", info.getAddress2());
		json.put("City", info.getCity());
		json.put("State", info.getState());
		json.put("ZipCode", info.getZipCode());
		json.put("Telephone", info.getTelephoneNo());
		json.put("Email", info.getEmail());
		return json;
	}

	/**
	 * The index argument is not used, because there is a single input name.
	 */
	@Override
	public String getJSON(int i) throws JSONException,
			UnsupportedEncodingException {
		JSONObject json = new JSONObject();
		json.put("i_restaurant_id", restaurantId);
		json.put("UniqueID", uniqueId);
		json.put("DeviceToken", deviceToken);
		json.put("IsOriginalSent", isOriginalSent);
		// put throws JSONException for a NaN or infinite coordinate, so the values from
		// setLocation must be finite.
		json.put("Latitude", latitude);
		json.put("Longitude", longitude);
		json.put("Altitude", altitude);

		json.put("IsDelivery", isDelivery);
		json.put("IsTipCash", isTipCash);
		json.put("SubTotal", order.getSubTotal());
		json.put("TaxPercent", order.getTaxPercent());
		json.put("TaxAmt", order.getTaxAmt());
		json.put("TotalCharge", order.getTotalCharge());
		json.put("TipAmt", order.getTipAmt());
		json.put("Total", order.getTotal());
		json.put("CouponID", order.getCouponId());
		json.put("CouponDesc", order.getCouponDesc());
		JSONArray items = new JSONArray();
		// Items are sent in Order.getItem order, from index 0 to size() - 1.
		for (int j = 0; j < order.size(); j++) {
			OrderItem item = order.getItem(j);
			JSONObject itemJson = new JSONObject();
			// The value under the i_menu_id key comes from getCategoryNo.
			itemJson.put("i_menu_id", item.getCategoryNo());
			itemJson.put("i_item_no", item.getItemNo());
			itemJson.put("c_item_name", item.getName());
			itemJson.put("c_item_option", item.getSelectedItemOption());
			itemJson.put("c_special_order", item.getSpecialOrder());
			itemJson.put("i_quantity", item.getQuantity());
			itemJson.put("n_item_total_price", item.getTotalPrice());
			items.put(itemJson);
		}
		json.put("Items", items);

		json.put("ReceiveDate", orderInfo.getReceiveDate());
		json.put("ReceiveTime", orderInfo.getReceiveTime());
		json.put("ReceiveType", orderInfo.getReceiveType());
		json.put("Comment", orderInfo.getComment());
		json.put("Billing", getPersonJSON(billingInfo));
		// Delivery details are sent even when isDelivery is false, so deliveryInfo must not be
		// null for any order.
		json.put("Delivery", getPersonJSON(deliveryInfo));

		json.put("Gateway", paymentInfo.getGateway());
		json.put("CardType", paymentInfo.getCardType());
		json.put("HolderName", paymentInfo.getHolderName());
		json.put("CardNo", paymentInfo.getCardNo());
		json.put("ExpDate", paymentInfo.getExpiredDate());
		json.put("CVC", paymentInfo.getCvc());
		return json.toString();
	}

	@Override
	public void handleError() {
		fragment.showOrderError();
	}

	@Override
	public void run() {
		JSONObject result = (JSONObject) perform();
		// When the result is null, this method calls neither done nor showOrderError.
		if (result != null) {
			try {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				// All three keys are required. Status must be an int or a numeric string, or
				// getInt throws, and the failure goes to showOrderError.
				fragment.done(result.getString("OrderNo"),
						result.getString("ReceiptPath"), result.getInt("Status"));
			} catch (Exception exception) {
				handleError();
				Log.d("DineApp", "Exception", exception);
			}
		}
	}

}
