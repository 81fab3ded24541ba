/*
 * Checkout screen for the cart. onStart rebuilds the screen each time it starts. It reloads the
 * saved choices, queries the cart rows into an OrderItem array, then either shows the empty
 * message or draws the item table, restores the controls and only then attaches listeners. Every
 * change to delivery, tip or coupon goes through displayTotal, which recomputes charges, tax and
 * offered coupons, builds a fresh Order, saves the choices and redraws the totals. Next hands over
 * the Order built by the latest displayTotal, so it matches the last change.
 */
package com.caldetro.krungsiam.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.contentprovider.RestaurantContentProvider;
import com.caldetro.krungsiam.datasource.CouponDataSource;
import com.caldetro.krungsiam.model.Charge;
import com.caldetro.krungsiam.model.ConfirmInfo;
import com.caldetro.krungsiam.model.Coupon;
import com.caldetro.krungsiam.model.Order;
import com.caldetro.krungsiam.model.OrderItem;
import com.caldetro.krungsiam.util.DBUtility;
import com.caldetro.krungsiam.util.MainUtils;
import com.caldetro.krungsiam.util.Utility;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The cart (order_item rows with c_order_no 'cart') with pick-up or delivery, its charges, tax,
 * coupon and tip. The choices are kept in ConfirmInfo; Next hands the Order to OrderFragment.
 */
public class ConfirmFragment extends BaseFragment {
	/**
	 * Cart or order rows with their menu item data. HistoryFragment reads the same columns by
	 * name.
	 */
	public static final String[] ORDER_PROJECTION = {
		"order_item.rowid _id",
		"b_menus.i_menu_id",
		"c_menu_name",
		"b_menus_items.i_item_no",
		"c_item_name",
		"c_item_description",
		"n_unit_price",
		"c_item_option",
		"i_quantity",
		"c_selected_item_option",
		"n_item_total_price",
		"c_special_order",
		"b_menus.i_active_period"
	};

	/**
	 * Starts empty, so items.length is usable before the first loadCart.
	 */
	private OrderItem[] items = new OrderItem[0];
	/**
	 * Rebuilt from preferences on every start and written back after each change.
	 */
	private ConfirmInfo confirmInfo;
	/**
	 * Coupons offered for the current choices, set by displayTotal. chooseCoupon indexes into this
	 * list, so it must be filled before the coupon button can be used.
	 */
	private List<Coupon> coupons;
	/**
	 * Null until displayTotal first runs; with an empty cart it never runs, and Next stays hidden.
	 */
	private Order order;
	private Button couponButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.confirm, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("Confirm Order");
		// A fresh ConfirmInfo picks up the choices saved on earlier visits.
		confirmInfo = new ConfirmInfo(prefs());
		loadCart();
		// The cart size may have changed since the menu was built, so Next's visibility is
		// re-evaluated.
		getActivity().supportInvalidateOptionsMenu();
		boolean isEmpty = items.length == 0;
		getView().findViewById(R.id.confirm_empty).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.confirm_details).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		// With an empty cart the controls are not restored, no listeners are attached and
		// displayTotal never runs.
		if (isEmpty) {
			return;
		}
		displayItemTable();

		// Saved choices are shown before the listeners are set, so showing them saves nothing.
		RadioGroup receiveType = (RadioGroup) getView().findViewById(R.id.confirm_receive_type);
		// isDelivery is an int flag: 1 means delivery, any other value pick-up.
		receiveType.check(confirmInfo.isDelivery == 1 ? R.id.radio_delivery : R.id.radio_pickup);
		EditText tip = (EditText) getView().findViewById(R.id.confirm_tip);
		tip.setText(confirmInfo.tip);
		CheckBox tipCash = (CheckBox) getView().findViewById(R.id.confirm_tip_cash);
		tipCash.setChecked(confirmInfo.isTipCash);
		couponButton = (Button) getView().findViewById(R.id.confirm_coupon);
		// Runs before the coupon listener is attached, so the coupons list exists before the first
		// click.
		displayTotal();

		// Switching pick-up and delivery changes the charge list and the offered coupons, so
		// everything is recomputed.
		receiveType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				confirmInfo.isDelivery = checkedId == R.id.radio_delivery ? 1 : 0;
				displayTotal();
			}
		});
		tip.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Runs on every edit, so the saved tip and the totals follow the field character by
			// character.
			public void afterTextChanged(Editable s) {
				confirmInfo.tip = s.toString();
				displayTotal();
			}
		});
		tipCash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Tip-in-cash changes no total, so the choice is only saved.
				confirmInfo.isTipCash = isChecked;
				confirmInfo.save(prefs());
			}
		});
		couponButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseCoupon();
			}
		});
	}

	private SharedPreferences prefs() {
		return Utility.getSharedPreferences(getActivity());
	}

	private void loadCart() {
		Cursor c = getActivity().getContentResolver().query(RestaurantContentProvider.ORDER_ITEM_URI,
				ORDER_PROJECTION, "c_order_no = ?", new String[] { "cart" }, "order_item.rowid");
		// The array is sized from the cursor count, and the loop fills one slot per row.
		items = new OrderItem[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			// The column indexes follow ORDER_PROJECTION's order, so changing one means changing
			// the other.
			items[i] = new OrderItem(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3),
					c.getString(4), c.getString(5), c.getDouble(6), c.getString(7), c.getInt(8),
					c.getString(9), c.getDouble(10), c.getString(11), c.getString(12));
		}
		c.close();
	}

	/** Receipt-style rows; tapping one opens the item to edit or delete it. */
	private void displayItemTable() {
		TableLayout table = (TableLayout) getView().findViewById(R.id.confirm_table);
		table.removeAllViews();
		MainUtils.addTableHeader(getActivity(), table);
		MainUtils.addTableSeparator(getActivity(), table);
		// i + 1 gives the one-based line number shown in the table.
		for (int i = 0; i < items.length; i++) {
			final OrderItem item = items[i];
			MainUtils.addTableRow(getActivity(), table, i + 1, item.getName(),
					item.getSelOptName(getActivity()), item.getQuantity(), item.getTotalPrice());
			// The row addTableRow just added is the table's last child, so the listener goes on
			// that row.
			table.getChildAt(table.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					NewMenuItemFragment fragment = new NewMenuItemFragment();
					Bundle args = new Bundle();
					// MODE_DEL opens the item so it can be edited or deleted.
					args.putInt(NewMenuItemFragment.KEY_MODE, NewMenuItemFragment.MODE_DEL);
					args.putParcelable(NewMenuItemFragment.KEY_RESTAURANT_MENU_ITEM, item);
					fragment.setArguments(args);
					push(fragment);
				}
			});
			MainUtils.addTableSeparator(getActivity(), table);
		}
	}

	/**
	 * Works out the order for the current choices and shows its totals. The coupons offered depend
	 * on pick-up or delivery and the sub total, so a kept coupon no longer offered falls back to
	 * none.
	 */
	private void displayTotal() {
		DBUtility db = DBUtility.defaultDB(getActivity());
		int isDelivery = confirmInfo.isDelivery;
		double subTotal = 0;
		for (OrderItem item : items) {
			subTotal += item.getTotalPrice();
		}
		// Each listed charge for the chosen mode is added as a flat amount.
		List<Charge> charges = isDelivery == 1 ? db.getAllChargesForDelivery() : db.getAllChargesForTakeout();
		double totalCharge = 0;
		for (Charge charge : charges) {
			totalCharge += charge.getChargePrice();
		}
		double taxPercent = db.getTaxPercent();
		// taxPercent is a fraction, and the tax is rounded to cents. Example: 23.45 × 0.0825 =
		// 1.934625; times 100 gives 193.4625, which rounds to 193, so the tax is 1.93.
		double taxAmt = Math.round(subTotal * taxPercent * 100) / 100.0;
		double tipAmt = 0;
		try {
			tipAmt = Double.parseDouble(confirmInfo.tip);
		} catch (NumberFormatException e) {
			// An empty or unfinished tip counts as no tip.
		}

		CouponDataSource couponDataSource = CouponDataSource.defaultCoupon(getActivity());
		// The offered coupons depend on the mode, the sub total and the cart items.
		coupons = isDelivery == 1 ? couponDataSource.getBothCouponTypeForDelivery(subTotal, items)
				: couponDataSource.getBothCouponTypeForTakeout(subTotal, items);
		String couponDesc = "";
		boolean isOffered = false;
		// The scan does not stop at a match, so if ids repeat, the last match's description is
		// used.
		for (Coupon coupon : coupons) {
			if (coupon.getCouponId() == confirmInfo.couponId) {
				couponDesc = coupon.getDescription();
				isOffered = true;
			}
		}
		if (!isOffered) {
			confirmInfo.couponId = 0;
		}
		// With no coupon the button shows the none string and couponDesc stays empty.
		couponButton.setText(confirmInfo.couponId == 0 ? getResources().getString(R.string.none) : couponDesc);
		// Saved on every recompute, so a cleared coupon is also stored.
		confirmInfo.save(prefs());

		// Sub total, tax and charges are rounded to cents; no coupon discount or tip enters this
		// sum. Example: 23.45 + 1.93 + 2.00 = 27.38.
		double total = Math.round((subTotal + taxAmt + totalCharge) * 100) / 100.0;
		order = new Order(items, subTotal, taxPercent, taxAmt, totalCharge, total, tipAmt,
				confirmInfo.couponId, isDelivery, "");
		order.setCouponDesc(couponDesc);

		TableLayout table = (TableLayout) getView().findViewById(R.id.confirm_total_table);
		table.removeAllViews();
		addTotalRow(table, "Sub Total:", subTotal);
		for (Charge charge : charges) {
			addTotalRow(table, charge.getChargeName() + ":", charge.getChargePrice());
		}
		// The 0.### pattern drops trailing zeros: 0.0825 shows as Tax 8.25%: and 0.08 as Tax 8%:.
		addTotalRow(table, "Tax " + new DecimalFormat("0.###").format(taxPercent * 100.0) + "%:", taxAmt);
		addTotalRow(table, "Gratuity:", tipAmt);
		// The shown total adds the tip to the order total; for example, 27.38 plus a tip of 4
		// shows $31.38.
		addTotalRow(table, "Total:", order.getTotal() + tipAmt);
	}

	/**
	 * Each line is a new TableRow holding an inflated two-column layout; the value is shown with a
	 * dollar sign and two decimals.
	 */
	private void addTotalRow(TableLayout table, String title, double value) {
		TableRow row = new TableRow(getActivity());
		table.addView(row);
		View rl = getActivity().getLayoutInflater().inflate(R.layout.confirm_total_list, row, false);
		((TextView) rl.findViewById(R.id.col_title)).setText(title);
		((TextView) rl.findViewById(R.id.col_value)).setText(String.format("$%.2f", value));
		row.addView(rl);
	}

	private void chooseCoupon() {
		String[] couponNames = CouponDataSource.defaultCoupon(getActivity()).getCouponNames(coupons);
		// Entry 0 is none and entry i + 1 is coupons[i], so a dialog index maps back by
		// subtracting one.
		String[] names = new String[couponNames.length + 1];
		names[0] = getResources().getString(R.string.none);
		System.arraycopy(couponNames, 0, names, 1, couponNames.length);
		// Stays 0, meaning none, when the kept id is not among the offered coupons.
		int checked = 0;
		for (int i = 0; i < coupons.size(); i++) {
			if (coupons.get(i).getCouponId() == confirmInfo.couponId) {
				checked = i + 1;
			}
		}
		new AlertDialog.Builder(getActivity()).setTitle("Coupon")
				.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						confirmInfo.couponId = which == 0 ? 0 : coupons.get(which - 1).getCouponId();
						displayTotal();
						// The dialog closes on the first tap, after the totals are recomputed.
						dialog.dismiss();
					}
				}).show();
	}

	/** Pushes onto the tab this fragment is in (Menu, or History when an order is reused). */
	private void push(Fragment fragment) {
		TabHost tabHost = (TabHost) getActivity().findViewById(android.R.id.tabhost);
		// The current tab's tag names the stack to push onto; mActivity is set only under an
		// AppMainTabActivity.
		mActivity.pushFragments(tabHost.getCurrentTabTag(), fragment, true, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.confirm, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// An empty cart has nothing to order.
		MenuItem next = menu.findItem(R.id.menu_next);
		if (next != null) {
			next.setVisible(items.length > 0);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back:
			mActivity.popFragments();
			break;
		case R.id.menu_next:
			OrderFragment orderFragment = new OrderFragment();
			Bundle args = new Bundle();
			// order comes from the latest displayTotal. Next is visible only for a non-empty cart,
			// and onStart has called displayTotal in that case.
			args.putParcelable(OrderFragment.KEY_ORDER, order);
			args.putBoolean(OrderFragment.KEY_IS_TIP_CASH, confirmInfo.isTipCash);
			orderFragment.setArguments(args);
			push(orderFragment);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
