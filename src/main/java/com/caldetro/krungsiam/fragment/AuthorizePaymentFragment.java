/*
 * Takes credit card details for an order and submits them as a payment, then either finishes the
 * order or first redeems the order's coupon. onStart reads the order, order info, billing and
 * delivery details from the fragment arguments and creates a UI-thread Handler and a single-thread
 * executor. Submit validates the fields and queues a PaymentServiceTask in sendRequest. Its
 * callbacks (done, showOrderError, setRedeemResponse, showRedeemError) post their work through
 * guiThread. On success, an order without a coupon goes straight to showRedeemSuccess; a coupon
 * order first queues a RedeemTask on the same executor. showRedeemSuccess stores the order
 * locally, clears saved preferences and opens SummaryFragment.
 */
package com.caldetro.krungsiam.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.caldetro.krungsiam.MainActivity;
import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.contentprovider.RestaurantContentProvider;
import com.caldetro.krungsiam.model.ConfirmInfo;
import com.caldetro.krungsiam.model.IRedeemable;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.model.Order;
import com.caldetro.krungsiam.model.OrderInfo;
import com.caldetro.krungsiam.model.OrderItem;
import com.caldetro.krungsiam.model.PaymentInfo;
import com.caldetro.krungsiam.model.PersonalInfo;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.MapUtility;
import com.caldetro.krungsiam.util.Utility;
import com.caldetro.krungsiam.webservice.PaymentServiceTask;
import com.caldetro.krungsiam.webservice.RedeemTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

@SuppressLint("NewApi")
public class AuthorizePaymentFragment extends BaseFragment implements IRedeemable{

	private EditText holderName;
	private EditText cardNo;
	private EditText cvc;
	private EditText mmYY;

	private ProgressDialog progressDialog;
	private Handler guiThread;
	private ExecutorService wsExecutor;
	private Future<?> wsFuture;

	private boolean isSameAsBilling;
	private boolean isTipCash;
	private Order order;
	private OrderInfo orderInfo;
	private PersonalInfo billingInfo;
	private PersonalInfo deliveryInfo;
	/**
	 * Compared with 1 to tell the payment task the order is a delivery, and with 0 to choose the
	 * stored location in sendRequest.
	 */
	private int isDelivery;
	private Location location;
	/**
	 * Formats the local order timestamp that is stored in d_order_date and passed to the summary
	 * screen.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Order number from the payment reply, kept because showRedeemSuccess may run later, after the
	 * redeem round trip.
	 */
	private String realOrderNo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.authorize_payment, container, false);
	}

	/**
	 * The arguments are read here rather than in onCreate, so a missing argument bundle or order
	 * fails at this point. A new executor and Handler are made on each start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("Credit Card");
		Bundle bundle = getArguments();
		order = bundle.getParcelable("com.caldetro.krungsiam.order");
		orderInfo = bundle.getParcelable("com.caldetro.krungsiam.orderInfo");
		billingInfo = bundle.getParcelable("com.caldetro.krungsiam.billingInfo");
		deliveryInfo = bundle.getParcelable("com.caldetro.krungsiam.deliveryInfo");
		isTipCash = bundle.getBoolean("com.caldetro.krungsiam.isTipCash");
		isSameAsBilling = bundle.getBoolean("com.caldetro.krungsiam.isSameAsBilling");

		isDelivery = order.getIsDelivery();

		findViews();
		guiThread = new Handler();
		wsExecutor = Executors.newSingleThreadExecutor();
	}

	private void findViews() {

		holderName = (EditText) getView().findViewById(R.id.holder_name);
		cardNo = (EditText) getView().findViewById(R.id.credit_card_no);
		cvc = (EditText) getView().findViewById(R.id.cvc);
		mmYY = (EditText) getView().findViewById(R.id.mm_yy);

		Typeface openSansTF = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/OpenSans-Regular.ttf");
		holderName.setTypeface(openSansTF);
		cardNo.setTypeface(openSansTF);
		cvc.setTypeface(openSansTF);
		mmYY.setTypeface(openSansTF);

		cardNo.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Enter or Done on the card number moves focus to the expiry field. Returning
				// false leaves the event unconsumed, so the default editor handling still runs.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					mmYY.requestFocus();
					Log.i("KrungSiam",
							"AuthorizePayment - cardNo Next Button Click");
				}
				return false;
			}
		});

		mmYY.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					cvc.requestFocus();
					Log.i("KrungSiam",
							"AuthorizePayment - mmYY Next Button Click");

				}
				return false;
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.authorize_payment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back:
			mActivity.popFragments();
			break;
		// The item is disabled only while validation runs and the work is queued. sendRequest
		// returns without waiting, so the item is enabled again before the reply arrives; the
		// non-cancelable progress dialog covers the wait.
		case R.id.menu_submit:

			Log.i("KrungSiam", "Submit Disabled");
			item.setEnabled(false);

			if (isPaymentSectionValidated()) {
				PaymentInfo paymentInfo = new PaymentInfo("AUTHORIZE.NET", "",
						holderName.getText().toString(), cardNo.getText()
								.toString(), mmYY.getText().toString(), cvc
								.getText().toString(), "");

				sendRequest(orderInfo, paymentInfo, true);
			}
			Log.i("KrungSiam", "Submit Enabled");
			item.setEnabled(true);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks holder, card number, CVC and expiry in that order and stops at the first empty field,
	 * which shows a message and takes focus. The card format is checked only after all four are
	 * filled. Returns true only when every check passes.
	 */
	private boolean isPaymentSectionValidated() {
		boolean isValidated = false;

		if (!isEditTextEmpty(holderName, "Holder Name")) {
			if (!isEditTextEmpty(cardNo, "Card No")) {
				if (!isEditTextEmpty(cvc, "CVC")) {
					if (!isEditTextEmpty(mmYY, "Expired date")) {
						if (!Utility.isCreditCardValid(cardNo.getText()
								.toString())) {
							Utility.messageBox("Information incomplete",
									"Credit card is incorrect format, please try again.",
									getActivity());
							cardNo.requestFocus();
						} else {
							isValidated = true;
						}
					}
				}
			}
		}

		return isValidated;
	}

	/**
	 * Trims the text first, so a field holding only spaces counts as empty. Returns true after
	 * showing a prompt that names the field.
	 */
	private boolean isEditTextEmpty(EditText et, String name) {
		boolean isEmpty = true;

		if (et.getText().toString().trim().isEmpty()) {
			Utility.messageBox("Information incomplete", String.format("Please enter your %s", name), getActivity());
			et.requestFocus();
		} else {
			isEmpty = false;
		}

		return isEmpty;
	}
	
	/**
	 * Shows a non-cancelable progress dialog, which the payment callbacks dismiss. cancel(true)
	 * interrupts any earlier task still running.
	 */
	private void sendRequest(OrderInfo orderInfo, PaymentInfo paymentInfo, boolean isOriginalSent) {
		// Payment Part - Start
		progressDialog = ProgressDialog.show(
				getActivity(),
				"",
				getResources().getString(
						R.string.processing_please_wait), true, false);

		if (wsFuture != null)
			wsFuture.cancel(true);
		// A declined payment keeps this screen with the executor shut down; a retry needs a new one.
		if (wsExecutor.isShutdown())
			wsExecutor = Executors.newSingleThreadExecutor();

		// Coordinates default to 0,0. The stored location is used only when it is set and the
		// order is not a delivery; otherwise the map utility's delivery location is used if
		// present.
		double latitude = 0;
		double longitude = 0;
		if (location != null && isDelivery == 0) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		} else {
			Location loc = MapUtility.defaultUtility()
					.getDeliveryLocation();
			if (loc != null) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}
		}
		
		try {
			String uniqueId = Login.getUniqueID(Utility.getSharedPreferences(getActivity()));
			String deviceToken = MainActivity.regId;
			
			Log.d("KrungSiam", "AuthorizePaymentFragment - deviceToken = " + deviceToken + ",uniqueId = " + uniqueId);
			
			PaymentServiceTask t = new PaymentServiceTask(this,
					GeneralSettings.RESTAURANT_ID, uniqueId, order, 
					isDelivery == 1, deliveryInfo, orderInfo, billingInfo, paymentInfo, isTipCash, deviceToken, isOriginalSent);
			
			t.setLocation(latitude, longitude, 0);
			wsFuture = wsExecutor.submit(t);

		} catch (RejectedExecutionException e) {
			Log.d("KrungSiam", "RejectedExecutionException", e);
		} finally {
			// shutdown still lets the queued task run but refuses new submissions. A coupon order
			// keeps the executor open so that redeem can queue its RedeemTask afterwards.
			if(order.getCouponId()==0)
			{
				Log.i("KrungSiam","AuthorizePaymentFragment - Shutdown");
				wsExecutor.shutdown();
			}
		}
		// Payment Part - Finish
	}

	/**
	 * Called with the payment result; the UI work is posted to guiThread. A status above 0 is an
	 * error: 1 is a decline, 2 and 3 are a payment problem, and any other positive value, such as
	 * 4, gets the generic message. A status of 0 or below counts as success.
	 */
	public void done(final String orderNo, String receiptPath, final int status) {
		guiThread.post(new Runnable() {

			@Override
			public void run() {
				progressDialog.dismiss();
				realOrderNo = orderNo;

				if (status > 0) {
					String message = "Error has occurred. Please try again";
					switch (status) {
					case 1:
						message = "Payment is decliened.";
						break;
					case 2:
					case 3:
						message = "Payment problem";
						break;
					}
					Utility.messageBox("Response", message,
							getActivity());
				} else {
					// A coupon order is not finished here; redeem runs first and setRedeemResponse
					// finishes it.
					if(order.getCouponId() == 0)
					{
						showRedeemSuccess();
					}
					else
						redeem(orderNo);
				}
			}
		});
	}

	/**
	 * Dismisses the dialog opened by sendRequest and shows a long toast.
	 */
	public void showOrderError() {
		guiThread.post(new Runnable() {

			@Override
			public void run() {
				progressDialog.dismiss();

				Toast.makeText(getActivity(),
						getResources().getString(R.string.order_error),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Builds the local order header row from the order totals and the receiver details. The
	 * receiver details come from billing or delivery, as isSameAsBilling selects.
	 */
	private void insertOrderMain(String now, String orderNo) {
		ContentValues values = new ContentValues();
		values.put("c_order_no", orderNo);
		values.put("i_customer_id", 0);
		values.put("i_restaurant_id", GeneralSettings.RESTAURANT_ID);
		values.put("d_order_date", now);
		values.put("n_sub_total", order.getSubTotal());
		values.put("n_tax_percent", order.getTaxPercent());
		values.put("n_tax_amt", order.getTaxAmt());
		values.put("n_tip_percent", 0);
		values.put("n_tip_amt", 0);
		values.put("n_charge_amt", order.getTotalCharge());
		values.put("n_customer_total", order.getTotal());
		values.put("n_service_percent", 0);
		values.put("n_service_amt", 0);
		values.put("n_transaction_fee", 0);
		values.put("n_restaurant_total", order.getTotal());
		values.put("b_is_delivered", isDelivery);
		values.put("d_delivery_date", orderInfo.getReceiveDate());
		values.put("b_is_faxed", 0);
		values.put("b_is_card_completed", 0);
		values.put("c_receipt_no", "RecvNo");
		values.put("c_rcv_del_date", orderInfo.getReceiveDate());
		values.put("c_rcv_del_time", orderInfo.getReceiveTime());
		values.put("c_rcv_name", getReceiveName());
		values.put("c_rcv_tel", getReceiveTelephoneNo());
		values.put("c_rcv_type", orderInfo.getReceiveType());
		values.put("c_rcv_addr", getReceiveAddress());
		values.put("c_rcv_suite", "0");
		values.put("c_rcv_zip", getReceiveZipCode());
		values.put("c_rcv_comment", orderInfo.getComment());
		values.put("c_rcv_email", getReceiveEmail());
		values.put("c_input_type", "A");
		values.put("c_unique_id", "0");
		// ContentValues keeps the last value put for a key, so n_tip_amt ends up as
		// order.getTipAmt(), not the 0 put earlier.
		values.put("n_tip_amt", order.getTipAmt());
		values.put("CouponID", order.getCouponId());
		values.put("Coupon_Desc", order.getCouponDesc());
		getActivity().getContentResolver().insert(
				RestaurantContentProvider.ORDER_MAIN_URI, values);
	}

	/**
	 * Updates each existing order item row, addressed by its id, with the order number and a
	 * 1-based sequence; the third item gets i_seq 3.
	 */
	private void insertOrderItems(String orderNo) {
		ContentResolver resolver = getActivity().getContentResolver();
		for (int i = 0; i < order.size(); i++) {
			OrderItem oi = order.getItem(i);

			ContentValues values = new ContentValues();
			values.put("c_order_no", orderNo);
			values.put("i_seq", i + 1);
			Uri uri = Uri.parse(RestaurantContentProvider.ORDER_ITEM_URI + "/"
					+ oi.getId());
			resolver.update(uri, values, null, null);
		}
	}
	
	/**
	 * Uses only the location field for coordinates, with 0,0 when it is null, and a fixed "In App"
	 * code and redeemer. The finally block shuts the executor down after the submit, and also
	 * after the early return from the catch block.
	 */
	private void redeem(String orderNo) {
		double latitude = 0;
		double longitude = 0;
		String redeemer = "In App";
		String redeemCode = "In App";
		
		progressDialog = ProgressDialog.show(
				getActivity(),
				"",
				getResources().getString(
						R.string.processing_please_wait), true, false);

		if (wsFuture != null)
			wsFuture.cancel(true);
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		
		Log.d("KrungSiam", String.format("Latitude: %f, Longitude: %f", latitude, longitude));
		try {
			RedeemTask t = new RedeemTask(this, 
					GeneralSettings.RESTAURANT_ID, 
					order.getCouponId(), 
					Login.getUniqueID(Utility.getSharedPreferences(getActivity())),
					redeemCode,
					latitude,
					longitude,
					redeemer,
					orderNo);
			wsFuture = wsExecutor.submit(t);
		} catch(RejectedExecutionException e)
		{
			Log.d("KrungSiam", "RejectedExecutionException", e);
			return;
		}
		finally {
			wsExecutor.shutdown();
		}
	}
	
	/**
	 * Marks the coupon as failed with id -1 and appends the message to the description, so a
	 * description D with message M becomes "D (M)". The changed order is what showRedeemSuccess
	 * later stores and passes on.
	 */
	private void showRedeemError(String msg)
	{
		order.setCouponId(-1);
		order.setCouponDesc(String.format("%s (%s)",order.getCouponDesc(),msg));
		Utility.messageBox("Redeeming Coupon Failed", msg, getActivity());
	}
	
	private void showRedeemError(int stringId)
	{
		showRedeemError(getResources().getString(stringId));
	}
	
	/**
	 * The redeem task uses this to report an error. Unlike setRedeemResponse, this path does not
	 * call showRedeemSuccess, so no local order row is written and no summary is shown.
	 */
	@Override
	public void showRedeemError()
	{
		guiThread.post(new Runnable() {

			@Override
			public void run() {
				progressDialog.dismiss();
				showRedeemError(R.string.redeem_error);
			}
		});
	}
	/**
	 * Relies on realOrderNo having been set by done. It inserts the header and item rows, clears
	 * the saved confirm and order info, and then replaces this screen with SummaryFragment on the
	 * current tab.
	 */
	private void showRedeemSuccess()
	{
		String now = dateTimeFormat.format(Calendar.getInstance().getTime());
		insertOrderMain(now, realOrderNo);
		insertOrderItems(realOrderNo);

		ConfirmInfo.clearSharedPreferences(Utility
				.getSharedPreferences(getActivity()));
		OrderInfo.clearSharedPreferences(Utility
				.getSharedPreferences(getActivity()));

		SummaryFragment fragment = new SummaryFragment();
		Bundle args = new Bundle();
		args.putString("com.caldetro.krungsiam.order_no", realOrderNo);
		args.putString("com.caldetro.krungsiam.order_time", now);
		args.putString("com.caldetro.krungsiam.order_name", getReceiveName());
		args.putParcelable("com.caldetro.krungsiam.order", order);
		fragment.setArguments(args);
		Utility.messageBox("Response", "Your order has been placed", getActivity());

		mActivity.pushFragments(((TabHost) getActivity().findViewById(android.R.id.tabhost)).getCurrentTabTag(), fragment, true, true);
	}

	/**
	 * A failed redeem still calls showRedeemSuccess after showRedeemError, so the stored row and
	 * the summary carry CouponID -1 and the annotated description.
	 */
	@Override
	public void setRedeemResponse(final boolean isRedeemed, final String redeemMsg)
	{
		guiThread.post(new Runnable() {

			@Override
			public void run() {
				progressDialog.dismiss();
				
				if(isRedeemed)
					showRedeemSuccess();
				else
				{
					showRedeemError(redeemMsg);
					// Redeem fail, but still complete order
					showRedeemSuccess();
				}
			}
		});
	}

	private String getReceiveDetail(String billingDetail, String deliveryDetail) {
		return (isSameAsBilling) ? billingDetail : deliveryDetail;
	}

	/**
	 * Joins the two chosen parts with one space, so "first" and "last" give "first last".
	 */
	private String getReceiveDetail(String billingDetail1,
			String billingDetail2, String deliveryDetail1, String deliveryDetail2) {
		return (isSameAsBilling) ? (billingDetail1 + " " + billingDetail2)
				: (deliveryDetail1 + " " + deliveryDetail2);
	}

	private String getReceiveName() {
		return getReceiveDetail(billingInfo.getFirstName(),
				billingInfo.getLastName(), deliveryInfo.getFirstName(),
				deliveryInfo.getLastName());
	}

	private String getReceiveTelephoneNo() {
		return getReceiveDetail(billingInfo.getTelephoneNo(),
				deliveryInfo.getTelephoneNo());
	}

	private String getReceiveAddress() {
		return getReceiveDetail(billingInfo.getAddress1(),
				billingInfo.getAddress2(), deliveryInfo.getAddress1(),
				deliveryInfo.getAddress2());
	}

	private String getReceiveZipCode() {
		return getReceiveDetail(billingInfo.getZipCode(),
				deliveryInfo.getZipCode());
	}

	private String getReceiveEmail() {
		return getReceiveDetail(billingInfo.getEmail(), deliveryInfo.getEmail());
	}
}
