/*
 * Shows a finished order as a receipt: header fields, one table row per item, an optional coupon
 * line, and a totals block of subtotal, charges, tax, gratuity and grand total. onStart reads
 * every value from the fragment arguments, builds the item and coupon tables at once, and posts
 * the totals table to run later because its rows take their width from the measured item table.
 * The options menu differs when the order is opened from history, and from there the order can be
 * copied back into the cart.
 */
package com.caldetro.krungsiam.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.datasource.CouponDataSource;
import com.caldetro.krungsiam.datasource.OrderItemDataSource;
import com.caldetro.krungsiam.model.Charge;
import com.caldetro.krungsiam.model.Order;
import com.caldetro.krungsiam.model.OrderItem;
import com.caldetro.krungsiam.util.DBUtility;
import com.caldetro.krungsiam.util.MainUtils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Arguments must hold KEY_ORDER as a Parcelable Order; the number, time and name strings are shown
 * as given, and KEY_HISTORY defaults to false.
 */
public class SummaryFragment extends BaseFragment {

	public static final String KEY_ORDER = "com.caldetro.krungsiam.order";
	public static final String KEY_ORDER_NO = "com.caldetro.krungsiam.order_no";
	public static final String KEY_ORDER_TIME = "com.caldetro.krungsiam.order_time";
	public static final String KEY_ORDER_NAME = "com.caldetro.krungsiam.order_name";
	public static final String KEY_HISTORY = "com.caldetro.krungsiam.history";

	private TableLayout orderItemTable;
	private Handler guiThread;
	private Order order;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.summary, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// getArguments() is dereferenced without a check, so the fragment must be created with an
		// arguments Bundle.
		Bundle value = getArguments();
		guiThread = new Handler();
		getActivity().setTitle(value.getBoolean(KEY_HISTORY, false) ? "History" : "Summary");
		
		TextView receiptNo = (TextView) getView().findViewById(R.id.receipt_no);
		receiptNo.setText(value.getString(KEY_ORDER_NO));
		
		TextView receiptDate = (TextView) getView().findViewById(R.id.receipt_date);
		receiptDate.setText(value.getString(KEY_ORDER_TIME));
		
		TextView orderedBy = (TextView) getView().findViewById(R.id.ordered_by);
		orderedBy.setText(value.getString(KEY_ORDER_NAME));
		
		orderItemTable = (TableLayout) getView().findViewById(R.id.order_table);
		// onStart runs again each time the fragment restarts, so the tables are cleared first or
		// the rows would pile up.
		orderItemTable.removeAllViews();
		MainUtils.addTableHeader(getActivity(), orderItemTable);
		MainUtils.addTableSeparator(getActivity(), orderItemTable);
		
		order = value.getParcelable(KEY_ORDER);
		// Rows are numbered from 1, so the item at index 0 is shown as row 1.
		for(int i = 0; i < order.size(); i++) {	
			OrderItem item = order.getItem(i);
			MainUtils.addTableRow(getActivity(), orderItemTable, i + 1, item.getName(), 
					item.getSelOptName(getActivity()), item.getQuantity(), item.getTotalPrice());
			MainUtils.addTableSeparator(getActivity(), orderItemTable);
		}
		
		// append coupon field 
		if(order.getCouponId() != 0) {		
			TableLayout orderCouponTable = (TableLayout) getView().findViewById(R.id.order_coupon_table);
			orderCouponTable.removeAllViews();
			addCouponTableRow(getActivity(), order.getCouponId(), orderCouponTable);
			MainUtils.addTableSeparator(getActivity(), orderCouponTable);
		}

		// The Handler is created on the main thread in onStart, so this runnable runs on the UI
		// thread after onStart returns. By then the item table may have been measured, which
		// addTotalTableRow needs for its row width.
		guiThread.post(new Runnable() {
			public void run() {
				displayOrderTotalTable(order);
			}
		});
	}

	private void displayOrderTotalTable(Order order) {

		// find width of the screen in order to set the width of row
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;	

		// main table order total
		TableLayout orderTotalTable = (TableLayout)getView().findViewById(R.id.order_total_table);
		orderTotalTable.removeAllViews();

		// sub total
		double subTotal = order.getSubTotal();
		addTotalTableRow(getActivity(), orderTotalTable, "Sub Total:", subTotal, screenWidth);

		// list of charges
		List<Charge> charges;
		// A flag of 1 selects the delivery charges; any other value selects the takeout charges.
		if(order.getIsDelivery() == 1)
			charges = DBUtility.defaultDB(getActivity()).getAllChargesForDelivery();
		else
			charges = DBUtility.defaultDB(getActivity()).getAllChargesForTakeout();

		// charges include in pickup or delivery
		for(Charge charge : charges) {
			addTotalTableRow(getActivity(), orderTotalTable, charge.getChargeName() + ":", charge.getChargePrice(), screenWidth);
		}

		// tax amount
		addTotalTableRow(getActivity(), orderTotalTable, "Tax " + new DecimalFormat("0.###").format(order.getTaxPercent()*100.0) + "%:",
				order.getTaxAmt(), screenWidth);
		
		// tip amount
		addTotalTableRow(getActivity(), orderTotalTable, "Gratuity:",
				order.getTipAmt(), screenWidth);

		// grand total
		double grandTotal = order.getTotal() + order.getTipAmt(); // grand total
		addTotalTableRow(getActivity(), orderTotalTable, "Total:",
				grandTotal, screenWidth);
		
	}
	
	/**
	 * Appends one label and amount row to the totals table. The row is as wide as the item table's
	 * measured width and 5 px taller than the order_table_height dimen.
	 */
	private void addTotalTableRow(Context context, 
			TableLayout table, String title, double value, int rowWidth) {

		// create main row on the table with no padding
		TableRow row = new TableRow(context);
		row.setPadding(0, 0, 0, 0);
		table.addView(row);

		// relativelayout includes the total row view (title, value)
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null parent, so the layout has no parent params; the row gets explicit
		// TableRow params below.
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(
				R.layout.confirm_total_list, null);

		RelativeLayout rl = (RelativeLayout) viewGroup
				.findViewById(R.id.rl_confirm_total);

		TextView col_Title = (TextView) viewGroup.findViewById(R.id.col_title);

		row.addView(rl);
		
		// set the size of width and height for the row
		int orderTableWidth = orderItemTable.getMeasuredWidth();
		int orderTableHeight = context.getResources().getDimensionPixelSize(R.dimen.order_table_height) + 5;
		rl.setLayoutParams(new TableRow.LayoutParams(orderTableWidth, orderTableHeight));

		col_Title.setText(title);
		
		TextView col_Value = (TextView) viewGroup.findViewById(R.id.col_value);
		// Always two decimals with a dollar sign: 12.5 becomes "$12.50".
		col_Value.setText(String.format("$%.2f", value));
	}
	
	/**
	 * Builds the single coupon line from the order's coupon description. An id of -1 switches the
	 * text to a failure message; any other non-zero id shows it as used.
	 */
	private void addCouponTableRow(Context context, int couponId, TableLayout orderCouponTable) {
		
		TableRow row = new TableRow(context);
		row.setPadding(20, 10, 0, 10);
		orderCouponTable.addView(row);
		
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		row.addView(ll);
		
		Typeface oswaldTF = Typeface.createFromAsset(context.getAssets(), "fonts/Oswald-Light.ttf");
		int textSize = context.getResources().getDimensionPixelSize(R.dimen.confirm_option_text_size);
		
		CouponDataSource.defaultCoupon(context).getCoupon(couponId);
		
		TextView couponTextView = new TextView(context);
		String message = String.format("Used coupon: %s", order.getCouponDesc());
		if (couponId == -1)
			message = String.format("Redeeming Coupon Failed : %s", order.getCouponDesc());
		couponTextView.setText(message);
		couponTextView.setTextColor(context.getResources().getColor(R.color.label_text));		
		couponTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		couponTextView.setTypeface(oswaldTF);
		// Multi-line is allowed so a long coupon description wraps inside the row.
		couponTextView.setSingleLine(false);
		ll.addView(couponTextView);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Opened from history, the fragment gets a menu with the history actions; otherwise it
		// gets the normal summary menu.
		if(getArguments().getBoolean(KEY_HISTORY, false)){
			inflater.inflate(R.menu.summary_history, menu);
		}
		else{
			inflater.inflate(R.menu.summary, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// The first two cases break and fall through to the superclass call; only "back to
			// menu" returns true directly.
			case R.id.menu_reuse_order:
				confirmReuseOrder();
				break;
			case R.id.menu_back_to_history:
				mActivity.popFragments();
				break;
			case R.id.menu_back_to_menu:
				mActivity.popFragments(0);
				return true;	
		}

		return super.onOptionsItemSelected(item);
	}

	private void confirmReuseOrder() {

		Resources r = getResources();
		// The dialog cannot be dismissed by back or by an outside tap, so the user must pick yes
		// or no; only yes goes on to reuseOrder.
		AlertDialog clearDialog = new AlertDialog.Builder(getActivity())
				.setTitle("Reuse This Order")
				.setMessage("The existing items in the cart will be deleted, Are you sure to reuse this order instead?")
				.setCancelable(false)
				.setPositiveButton(r.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								reuseOrder();
							}
						})
				.setNegativeButton(r.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();

		clearDialog.show();
	}

	/**
	 * The current cart is emptied before this order's items are copied in, so the cart ends up
	 * holding only the reused order. The confirm screen is then pushed onto the History tab's
	 * stack.
	 */
	private void reuseOrder() {

		String orderNo = order.getOrderNo();
		OrderItemDataSource.defaultOrderItem(getActivity()).deleteOrderItem();
		OrderItemDataSource.defaultOrderItem(getActivity()).copyOrderItemToTheCart(orderNo);
		mActivity.pushFragments(TabsFragment.TAB_HISTORY, new ConfirmFragment(), true, true);
	}

}
