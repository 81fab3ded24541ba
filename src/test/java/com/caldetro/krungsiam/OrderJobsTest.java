/*
 * Walks the ordering flow on the Menu and History tabs against StandInServer: the cart on the
 * Confirm screen, billing form checks, card payment, the receipt and order history, plus screens
 * left while a background answer is still pending. Each test drives one AppMainTabActivity held in
 * tabs. The private helpers chain into a script: add puts an item in the cart, checkout opens
 * Confirm, form fills billing and taps Payment, pay submits the card, and order runs the whole
 * path to the receipt. Every helper waits for the expected fragment with shownAs before touching
 * views, because screens and server answers arrive asynchronously.
 */
package com.caldetro.krungsiam;

import static com.caldetro.krungsiam.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import com.caldetro.krungsiam.base.AppMainTabActivity;
import com.caldetro.krungsiam.contentprovider.RestaurantContentProvider;
import com.caldetro.krungsiam.datasource.*;
import com.caldetro.krungsiam.fragment.*;
import com.caldetro.krungsiam.standin.StandInServer;

import java.time.LocalDate;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Cart, order form, card payment, receipt and history, from the Menu tab on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
	/**
	 * The cart table as texts joins it: five header cells, then row 1 with the item, its chosen
	 * option, quantity 2 and line price 25.90, which is 12.95 each.
	 */
	private static final String PAD_THAI_X2 = "No.|Item|Qty|Price|1|Pad Thai|Chicken|2|25.90|";
	/**
	 * Set by each test, from openTab or its own controller; every helper reads the shown screen
	 * through it.
	 */
	private AppMainTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		AppTestSupport.resetDataSources();
		// The GPS fix is set before any screen opens, so location-based steps have a position.
		gpsFix(40.75, -73.99);
		// Opening hours span the whole day for periods 1 and 2, so every item can be ordered
		// whatever the clock says; a test that needs otherwise calls hours again.
		hours("00.00", "23.59", "1", "2");
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	@Test
	public void checkoutListsTheCartWithTotals() throws Exception {
		// Valid from today on: offered on its first day too.
		StandInServer.data().getJSONArray("coupons").getJSONObject(3).put("EffBegDate", LocalDate.now() + " 00:00:00");
		tabs = openTab(1);
		coupons();
		checkout();
		// An empty cart shows only its message and hides Next, so an empty order cannot go on.
		assertEquals("Your cart is empty|", texts(page()));
		assertFalse(item(R.id.menu_next).isVisible());
		tap(R.id.menu_back);
		add(1, 0, 2); // Pad Thai with the first required choice, Chicken
		checkout();
		// Tax of 8.875% on 25.90 is 2.2986, shown as 2.30; 25.90 + 0.50 + 2.30 + 0.00 = 28.70.
		assertEquals(PAD_THAI_X2, texts(view(R.id.confirm_table)));
		assertEquals("Sub Total:|$25.90|Packaging:|$0.50|Tax 8.875%:|$2.30|Gratuity:|$0.00|Total:|$28.70|",
				texts(view(R.id.confirm_total_table)));
		// Delivery adds a 3.00 fee row and the typed tip fills Gratuity: 25.90 + 3.00 + 0.50 +
		// 2.30 + 3.00 = 34.70.
		view(R.id.radio_delivery).performClick();
		((TextView) view(R.id.confirm_tip)).setText("3");
		view(R.id.confirm_coupon).performClick();
		shadowOf(alert("Coupon|")).clickOnItem(1);
		assertEquals("$3 off Pad Thai", text(page(), R.id.confirm_coupon));
		assertEquals("Sub Total:|$25.90|Delivery Fee:|$3.00|Packaging:|$0.50|Tax 8.875%:|$2.30|Gratuity:|$3.00|Total:|$34.70|",
				texts(view(R.id.confirm_total_table)));

		// Tapping a cart row reopens the item; edit raises its quantity from 2 to 3 and saves,
		// making the line price 3 × 12.95 = 38.85.
		row(0).performClick();
		edit(3, "Item saved");
		confirm();
		assertTrue(texts(view(R.id.confirm_table)).endsWith("|Pad Thai|Chicken|3|38.85|"));
		// Deleting the only row empties the cart again.
		row(0).performClick();
		delete();
		assertEquals("Your cart is empty|", texts(page()));
	}

	@Test
	public void orderFormChecksFieldsAddressAndHours() throws Exception {
		hours("00.00", "23.59", "1"); // lunch only, all day: curries (dinner, period 2) are never served
		tabs = openTab(1);
		// Pad Thai, then Green Curry, one each, so the curry is cart row 1.
		add(1, 0, 1);
		add(2, 0, 1); // Green Curry
		checkout();
		tap(R.id.menu_next);
		shownAs(OrderFragment.class);
		// Fields are checked one at a time, first name first: each press closes one message and
		// the next form call corrects the next field.
		tap(R.id.menu_payment);
		press("Please enter your First Name");
		// The phone must be dashed like 555-555-0100 and the email needs a dotted domain; the
		// items' serving times are checked only once all fields pass.
		form("10118", "5555550100", "ann@example.com");
		press("Telephone No. format is incorrect.(Ex. 555-555-0100)");
		form("10118", "555-555-0100", "ann@example");
		press("Email is incorrect format");
		form("10118", "555-555-0100", "ann@example.com");
		// With the curry unavailable the form stays shown; going back, deleting cart row 1 and
		// resubmitting reaches card payment.
		press("Item Green Curry is(are) not available at that time");
		tap(R.id.menu_back);
		confirm();
		row(1).performClick();
		delete();
		tap(R.id.menu_next);
		form("10118", "555-555-0100", "ann@example.com");
		shownAs(AuthorizePaymentFragment.class);

		// Back twice returns through the form to Confirm with the cart kept, where delivery is
		// then chosen.
		tap(R.id.menu_back);
		shownAs(OrderFragment.class);
		tap(R.id.menu_back);
		confirm();
		view(R.id.radio_delivery).performClick();
		tap(R.id.menu_next);
		// For delivery the zip is checked: 10601 lies beyond the 5-mile radius, 99999 cannot be
		// located, and 10001 passes. The earlier pickup order with 10118 got no such check.
		form("10601", "555-555-0100", "ann@example.com");
		press("over 5.0 miles delivery area radius");
		form("99999", "555-555-0100", "ann@example.com");
		press("We cannot find out where is your location");
		form("10001", "555-555-0100", "ann@example.com");
		shownAs(AuthorizePaymentFragment.class);
	}

	/** The form follows the location only while shown, and opens with every provider off. */
	@Test
	public void orderFormFollowsTheLocationOnlyWhileShown() throws Exception {
		tabs = openTab(1);
		add(1, 0, 1);
		checkout();
		LocationManager lm = tabs.getSystemService(LocationManager.class);
		// The count is taken before the form opens, since other screens may already be listening.
		int listening = shadowOf(lm).getLocationUpdateListeners().size();
		tap(R.id.menu_next);
		shownAs(OrderFragment.class);
		// Showing the form adds exactly one location listener, and leaving it for Confirm removes
		// it.
		assertEquals(listening + 1, shadowOf(lm).getLocationUpdateListeners().size());
		tap(R.id.menu_back);
		confirm();
		assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());
		// With every provider off the form must still open; shownAs fails the test if it never
		// appears.
		for (String provider : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(provider, false);
		tap(R.id.menu_next);
		shownAs(OrderFragment.class);
	}

	/** The processing dialog cancelled and the form left, the address check that lands later goes nowhere. */
	@Test
	public void orderFormLeftWhileItsAddressIsChecked() throws Exception {
		tabs = openTab(1);
		add(1, 0, 1);
		checkout();
		tap(R.id.menu_next);
		// Holding the StandInServer class lock keeps the address answer back while the dialog is
		// cancelled and Home is shown.
		synchronized (StandInServer.class) { // the server answers once the form was left
			form("10001", "555-555-0100", "ann@example.com");
			ShadowDialog.getLatestDialog().cancel();
			tabs.setCurrentTab(0);
			ShadowLooper.idleMainLooper();
		}
		// After the lock is released, 300 ms lets the late answer arrive; Home must still be shown
		// afterwards.
		Thread.sleep(300);
		shownAs(HomeFragment.class);
	}

	/** Advance: Payment asks again for a time whose picker was cancelled; a time chosen outlives a recreation. */
	@Test
	public void advanceOrderTime() throws Exception {
		// Built with its own controller rather than openTab so the activity can be recreated
		// later; tab 1 is Menu.
		ActivityController<AppMainTabActivity> order = Robolectric.buildActivity(AppMainTabActivity.class).setup();
		tabs = order.get();
		tabs.setCurrentTab(1);
		add(1, 0, 1);
		checkout();
		tap(R.id.menu_next);
		shownAs(OrderFragment.class);
		// Advance opens a date picker at once; cancelling it leaves no time chosen, so Payment
		// opens the date picker again.
		view(R.id.radioAdvance).performClick();
		picker(DatePickerDialog.class).cancel();
		form("10001", "555-555-0100", "ann@example.com");
		picker(DatePickerDialog.class).getButton(Dialog.BUTTON_POSITIVE).performClick();
		picker(TimePickerDialog.class).getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertEquals(View.VISIBLE, view(R.id.delivery_time).getVisibility());
		// recreate destroys and rebuilds the activity, so tabs is fetched again; after that the
		// Home tab is shown.
		order.recreate();
		tabs = order.get();
		shownAs(HomeFragment.class);
	}

	private static <T extends AlertDialog> T picker(Class<T> type) {
		// Only a showing dialog of that type counts, so an earlier picker that was closed is not
		// taken.
		waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	@Test
	public void cardPaymentPlacesTheOrder() throws Exception {
		tabs = openTab(1);
		add(1, 0, 2);
		checkout();
		tap(R.id.menu_next);
		form("10118", "555-555-0100", "ann@example.com");
		shownAs(AuthorizePaymentFragment.class);
		// Submitting with every card field empty reports the holder name first.
		tap(R.id.menu_submit);
		press("Please enter your Holder Name");
		// This number differs from the accepted one only in its last digit and is rejected as
		// malformed; expiry 01/20 gets past the format check but is declined, and 12/99 goes
		// through.
		pay("4111111111111112", "12/99");
		press("Credit card is incorrect format");
		pay("4111111111111111", "01/20");
		press("Payment is decliened.");
		pay("4111111111111111", "12/99");
		press("Your order has been placed");
		shownAs(SummaryFragment.class);
		String no = text(page(), R.id.receipt_no);
		// The receipt number is six digits followed by -101-001 for the first order, and matches
		// the number the server recorded.
		assertTrue(no, no.matches("\\d{6}-101-001"));
		assertEquals(no, StandInServer.orders().get(0).getString("OrderNo"));
		String[] byNo = { no };
		// try-with-resources closes both cursors. The local copy holds total 28.70 (pickup with no
		// tip: 25.90 + 0.50 + 2.30), the name joined from first and last, and one item row.
		try (Cursor order = tabs.getContentResolver().query(RestaurantContentProvider.ORDER_MAIN_URI,
				new String[] { "n_customer_total", "c_rcv_name" }, "c_order_no = ?", byNo, null);
				Cursor items = tabs.getContentResolver().query(RestaurantContentProvider.ORDER_ITEM_URI,
						ConfirmFragment.ORDER_PROJECTION, "c_order_no = ?", byNo, null)) {
			assertTrue(order.moveToFirst());
			assertEquals(28.70, order.getDouble(0), 0.001);
			assertEquals("Ann Lee", order.getString(1));
			assertEquals(1, items.getCount());
		}
	}

	@Test
	public void couponIsRedeemedInAppOrMarkedFailed() throws Exception {
		tabs = openTab(1);
		coupons();
		// Used up at the restaurant since the app stored it.
		StandInServer.data().getJSONArray("coupons").getJSONObject(3).put("IsLimited", true).put("Remaining", 0);
		add(1, 0, 1);
		// The order is still placed; then an alert reports the refused coupon and the receipt's
		// coupon table marks it failed.
		order(false, null, true);
		press("This coupon has been fully redeemed");
		assertEquals("Redeeming Coupon Failed : $3 off Pad Thai (This coupon has been fully redeemed)|",
				texts(view(R.id.order_coupon_table)));
	}

	@Test
	public void receiptShowsTheOrder() throws Exception {
		// Two uses are left before the order; redeeming in the app leaves one.
		StandInServer.data().getJSONArray("coupons").getJSONObject(3).put("IsLimited", true).put("Remaining", 2);
		tabs = openTab(1);
		coupons();
		add(1, 0, 2);
		// Delivery, tip 2 and the coupon: 25.90 + 3.00 + 0.50 + 2.30 + 2.00 = 33.70.
		order(true, "2", true);
		assertEquals(StandInServer.orders().get(0).getString("OrderNo"), text(page(), R.id.receipt_no));
		assertTrue(text(page(), R.id.receipt_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Ann Lee", text(page(), R.id.ordered_by));
		assertEquals(PAD_THAI_X2, texts(view(R.id.order_table)));
		assertEquals("Used coupon: $3 off Pad Thai|", texts(view(R.id.order_coupon_table)));
		assertEquals(1, StandInServer.remaining(4)); // redeemed "In App"
		// The totals table fills after the rest of the receipt, so the test waits for it.
		waitFor("totals", () -> texts(view(R.id.order_total_table)).length() > 0);
		assertEquals("Sub Total:|$25.90|Delivery Fee:|$3.00|Packaging:|$0.50|Tax 8.875%:|$2.30|Gratuity:|$2.00|Total:|$33.70|",
				texts(view(R.id.order_total_table)));
		tap(R.id.menu_back_to_menu);
		menuList(tabs);
	}

	@Test
	public void historyListsReopensAndReusesOrders() throws Exception {
		tabs = openTab(3);
		shownAs(HistoryFragment.class);
		// With no orders stored, noHistoryText becomes visible and the page shows only that
		// message.
		waitFor("no history", () -> view(R.id.noHistoryText).getVisibility() == View.VISIBLE);
		assertEquals("No order history|", texts(page()));
		tabs.setCurrentTab(1);
		add(1, 0, 2);
		order(false, null, false);
		String no = text(page(), R.id.receipt_no);
		tap(R.id.menu_back_to_menu);
		add(0, 0, 1); // Spring Rolls: the cart that reuse replaces
		tabs.setCurrentTab(3);
		ViewGroup table = (ViewGroup) shownAs(HistoryFragment.class).getView().findViewById(R.id.history_table);
		waitFor("one order", () -> table.getChildCount() == 4); // header, then each row with a separator
		// Ten older orders are written straight to the local provider, dated 1 to 10 January 2020
		// at noon, with no item rows.
		for (int day = 1; day <= 10; day++) {
			ContentValues v = new ContentValues();
			v.put("c_order_no", "old-" + day);
			v.put("i_restaurant_id", 101);
			v.put("d_order_date", String.format("2020-01-%02d 12:00:00", day));
			tabs.getContentResolver().insert(RestaurantContentProvider.ORDER_MAIN_URI, v);
		}
		// 22 children are the header, its separator and ten rows with separators, so of eleven
		// orders only the ten newest show, newest first.
		tap(R.id.menu_refresh);
		waitFor("ten orders", () -> table.getChildCount() == 22);
		// Child 2 is the order just placed and child 4 is old-10, in MM/dd/yyyy HH:mm form.
		// "old-1|" with its bar cannot match old-10, so it proves the oldest order was dropped.
		assertTrue(texts(table.getChildAt(2)).contains(no));
		assertTrue(texts(table.getChildAt(4)).contains("01/10/2020 12:00|old-10|"));
		assertFalse(texts(table).contains("old-1|"));

		table.getChildAt(2).performClick();
		shownAs(SummaryFragment.class);
		assertEquals(PAD_THAI_X2, texts(view(R.id.order_table)));
		// Reuse asks first; confirming replaces the Spring Rolls cart with the old order's two Pad
		// Thai.
		tap(R.id.menu_reuse_order);
		press("Are you sure to reuse this order instead?");
		confirm();
		assertEquals(PAD_THAI_X2, texts(view(R.id.confirm_table)));
		// The reused order runs on the History tab: Back from the card returns to its order form,
		// and the Menu tab keeps its menu.
		tap(R.id.menu_next);
		form("10001", "555-555-0100", "ann@example.com");
		shownAs(AuthorizePaymentFragment.class);
		// Back from the card returns to the filled-in form, which the test fills again before
		// paying.
		tap(R.id.menu_back);
		form("10001", "555-555-0100", "ann@example.com");
		pay("4111111111111111", "12/99");
		press("Your order has been placed");
		shownAs(SummaryFragment.class);
		tabs.setCurrentTab(1);
		menuList(tabs);
	}

	/** History left before its list loads: the late list is not handed to the gone screen. */
	@Test
	public void historyLeftBeforeItsListLoads() throws Exception {
		tabs = openTab(3);
		// Switching to More at once; idling, sleeping 300 ms for the load, then idling again runs
		// the late result on the main thread while More is shown.
		tabs.setCurrentTab(4);
		ShadowLooper.idleMainLooper();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		shownAs(MoreFragment.class);
	}

	/** Logged in, the Coupon tab stores the server's coupons; then back to the Menu tab. */
	private void coupons() {
		// The menu list is awaited before logging in; tab 2 is Coupon.
		menuList(tabs);
		loggedIn();
		tabs.setCurrentTab(2);
		// Coupon 4 turning up in CouponDataSource shows that the server's list was stored.
		waitFor("coupons", () -> CouponDataSource.defaultCoupon(tabs).getCoupon(4) != null);
		tabs.setCurrentTab(1);
	}

	/** Menu: taps the item, sets the quantity and adds it. */
	private void add(int group, int child, int quantity) {
		openItem(tabs, group, child);
		edit(quantity, "Item added");
		menuList(tabs);
	}

	private void edit(int quantity, String done) {
		options(tabs);
		// Taps increase until the quantity reaches the target; the loop never lowers it, so a
		// target below the current quantity keeps the current one.
		while (Integer.parseInt(text(page(), R.id.menu_quantity)) < quantity)
			view(R.id.btn_increase_quantity).performClick();
		view(R.id.menu_add_item).performClick();
		// The confirmation is closed with its negative button, and idling lets the screen change
		// finish.
		alert(done).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void delete() {
		shownAs(NewMenuItemFragment.class);
		tap(R.id.menu_delete);
		press("Delete this item?");
		confirm();
	}

	private void checkout() {
		tap(R.id.menu_checkout);
		confirm();
	}

	private void confirm() {
		shownAs(ConfirmFragment.class);
		assertEquals("Confirm Order", tabs.getTitle().toString());
	}

	/** The cart's row at that index: the table starts with a header, and each row has a separator. */
	private View row(int index) {
		return ((ViewGroup) view(R.id.confirm_table)).getChildAt(2 + 2 * index);
	}

	/** Confirm (delivery, tip, first coupon offered) → Next → order form → card → receipt. */
	private void order(boolean delivery, String tip, boolean withCoupon) {
		checkout();
		if (delivery)
			view(R.id.radio_delivery).performClick();
		if (tip != null)
			((TextView) view(R.id.confirm_tip)).setText(tip);
		if (withCoupon) {
			view(R.id.confirm_coupon).performClick();
			shadowOf(alert("Coupon|")).clickOnItem(1);
		}
		tap(R.id.menu_next);
		form("10001", "555-555-0100", "ann@example.com");
		pay("4111111111111111", "12/99");
		press("Your order has been placed");
		shownAs(SummaryFragment.class);
	}

	/** Fills the billing fields and taps Payment. */
	private void form(String zip, String phone, String email) {
		shownAs(OrderFragment.class);
		fill(new int[] { R.id.b_first_name, R.id.b_last_name, R.id.b_address_1, R.id.b_city, R.id.b_state,
				R.id.b_zip_code, R.id.b_telephone_no, R.id.b_email }, "Ann", "Lee", "350 5th Ave", "New York", "NY", zip, phone, email);
		tap(R.id.menu_payment);
	}

	private void pay(String card, String expiry) {
		shownAs(AuthorizePaymentFragment.class);
		fill(new int[] { R.id.holder_name, R.id.credit_card_no, R.id.mm_yy, R.id.cvc }, "Ann Lee", card, expiry, "123");
		tap(R.id.menu_submit);
	}

	private void fill(int[] ids, String... values) {
		// Ids and values pair up by position, so there must be at least as many values as ids.
		for (int i = 0; i < ids.length; i++)
			((TextView) view(ids[i])).setText(values[i]);
	}

	private <T extends Fragment> T shownAs(Class<T> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(shown(tabs)));
		return type.cast(shown(tabs));
	}

	private View page() {
		return shown(tabs).getView();
	}

	private View view(int id) {
		return page().findViewById(id);
	}

	private MenuItem item(int id) {
		// Idling first lets a screen change rebuild the options menu before the item is looked up.
		ShadowLooper.idleMainLooper();
		return shadowOf(tabs).getOptionsMenu().findItem(id);
	}

	/** Taps an action bar item of the screen shown. */
	private void tap(int id) {
		MenuItem item = item(id);
		// A hidden action fails the test rather than being fired anyway.
		assertTrue(item.isVisible());
		// Selection goes through the activity as a real tap does, so the shown fragment handles
		// it.
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Presses OK (or Yes) on that alert. */
	private void press(String text) {
		alert(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button started before the next step.
		ShadowLooper.idleMainLooper();
	}

	/** The visible texts under the view, each followed by "|". */
	private static String texts(View v) {
		// Hidden views add nothing, so hidden rows and tables are left out. A Button is a
		// TextView, so button labels such as the coupon's appear too.
		if (v == null || v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		String s = "";
		// Children are joined in layout order, so a table reads header first, then row by row.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
