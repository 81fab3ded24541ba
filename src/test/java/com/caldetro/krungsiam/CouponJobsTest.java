package com.caldetro.krungsiam;

import static com.caldetro.krungsiam.AppTestSupport.loggedIn;
import static com.caldetro.krungsiam.AppTestSupport.openTab;
import static com.caldetro.krungsiam.AppTestSupport.shown;
import static com.caldetro.krungsiam.AppTestSupport.text;
import static com.caldetro.krungsiam.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetro.krungsiam.base.AppMainTabActivity;
import com.caldetro.krungsiam.datasource.CouponDataSource;
import com.caldetro.krungsiam.fragment.CouponFragment;
import com.caldetro.krungsiam.fragment.CouponInstructionFragment;
import com.caldetro.krungsiam.fragment.CouponItemForTakeOutFragment;
import com.caldetro.krungsiam.fragment.CouponItemFragment;
import com.caldetro.krungsiam.fragment.CreditFragment;
import com.caldetro.krungsiam.fragment.GiftFragment;
import com.caldetro.krungsiam.fragment.GiftItemFragment;
import com.caldetro.krungsiam.fragment.GiftRedeemFragment;
import com.caldetro.krungsiam.fragment.GuestFragment;
import com.caldetro.krungsiam.fragment.HomeFragment;
import com.caldetro.krungsiam.fragment.MoreFragment;
import com.caldetro.krungsiam.fragment.RedeemFragment;
import com.caldetro.krungsiam.fragment.StaffLoginFragment;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.standin.StandInServer;
import com.caldetro.krungsiam.util.Utility;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Coupons, coupon redeem, guest gate, gift certificates and staff login. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetDataSources();
		StandInServer.start();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	private static SharedPreferences prefs() {
		return Utility.getSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Sets the field's text directly, with no key events.
	 */
	private static void type(AppMainTabActivity tabs, int id, String s) {
		((EditText) tabs.findViewById(id)).setText(s);
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Builds a fresh view for position i from the adapter, with no recycled view, so the result
	 * does not depend on what is on screen.
	 */
	private static String row(ListView list, int i, int id) {
		return text(list.getAdapter().getView(i, null, list), id);
	}

	private static ListView list(AppMainTabActivity tabs, int id) {
		// shown idles the looper so the fragment's views exist before the lookup. The wait then
		// requires a non-empty adapter.
		shown(tabs);
		ListView list = (ListView) tabs.findViewById(id);
		waitFor("list", () -> list.getAdapter() != null && !list.getAdapter().isEmpty());
		return list;
	}

	private static void tap(ListView list, int i) {
		// i is passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static void menu(AppMainTabActivity tabs, int id) {
		// clickMenuItem runs the activity's options-menu handler for this id.
		shadowOf(tabs).clickMenuItem(id);
	}

	private static void waitForImage(AppMainTabActivity tabs, int id) {
		waitFor("picture", () -> ((ImageView) tabs.findViewById(id)).getDrawable() != null);
	}

	@Test
	public void guestSeesTheGuestScreenOnCouponAndGift() {
		AppMainTabActivity tabs = openTab(2);
		assertTrue(shown(tabs) instanceof GuestFragment);
		// Without a stored login, tab 2 shows GuestFragment and a toast. Its back button is hidden
		// when Guest is the tab's own screen.
		assertEquals(str(R.string.please_register_access_feature), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, tabs.findViewById(R.id.guest_back).getVisibility());

		tabs.setCurrentTab(4);
		shown(tabs);
		tabs.findViewById(R.id.btn_gift).performClick();
		assertTrue(shown(tabs) instanceof GuestFragment);
		// Two toasts in all: one from tab 2 and one from the Gift button. Reached from More, the
		// guest screen shows a back button that returns to More.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(str(R.string.please_register_access_feature), ShadowToast.getTextOfLatestToast());
		tabs.findViewById(R.id.guest_back).performClick();
		assertTrue(shown(tabs) instanceof MoreFragment);
	}

	@Test
	public void staffLoginFromCredit() {
		AppMainTabActivity tabs = openTab(4);
		tabs.findViewById(R.id.btn_credit).performClick();
		assertTrue(shown(tabs) instanceof CreditFragment);
		// The staff login item stays hidden until the platform action bar, found through the
		// "action_bar" id in the android package, is long-pressed. That long press also sets the
		// stored staff login flag.
		assertFalse(shadowOf(tabs).getOptionsMenu().findItem(R.id.menu_staff_login).isVisible());
		tabs.findViewById(tabs.getResources().getIdentifier("action_bar", "id", "android")).performLongClick();
		assertTrue(shadowOf(tabs).getOptionsMenu().findItem(R.id.menu_staff_login).isVisible());
		assertTrue(Login.getStaffLoginFlag(prefs()));

		menu(tabs, R.id.menu_staff_login);
		assertTrue(shown(tabs) instanceof StaffLoginFragment);
		View screen = tabs.getWindow().getDecorView();
		// Refused before any request: no "processing" dialog opens.
		type(tabs, R.id.staff_id, "staff01");
		tabs.findViewById(R.id.staff_login).performClick();
		// A filled id with an empty password gives login_empty, and a five-character password
		// gives password_min_length. Neither reaches the server.
		assertEquals(str(R.string.login_empty), text(screen, R.id.login_result));
		type(tabs, R.id.staff_password, "short");
		tabs.findViewById(R.id.staff_login).performClick();
		assertEquals(str(R.string.password_min_length), text(screen, R.id.login_result));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		type(tabs, R.id.staff_password, "wrongpass1");
		tabs.findViewById(R.id.staff_login).performClick();
		// The server's refusal text appears in login_result, and the stored login stays false.
		waitFor("login answer", () -> text(screen, R.id.login_result).equals("Incorrect ID or password"));
		assertFalse(Login.isLogin(prefs()));

		type(tabs, R.id.staff_password, "siamstaff1");
		tabs.findViewById(R.id.staff_login).performClick();
		// A correct password returns to Credit and stores the login together with the staff id as
		// the unique id.
		waitFor("back on Credit", () -> shown(tabs) instanceof CreditFragment);
		assertTrue(Login.isLogin(prefs()));
		assertEquals("staff01", Login.getUniqueID(prefs()));
		// The kept flag shows the item again on the rebuilt menu.
		assertTrue(shadowOf(tabs).getOptionsMenu().findItem(R.id.menu_staff_login).isVisible());
	}

	@Test
	public void couponListPicturesAndInstruction() {
		loggedIn();
		AppMainTabActivity tabs = openTab(2);
		assertTrue(shown(tabs) instanceof CouponFragment);
		ListView list = list(tabs, R.id.coupon_list);
		// Six rows: a dine-in header, two dine-in coupons, a take-out header and two take-out
		// coupons.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Dine-in Coupons", row(list, 0, R.id.option_header_title));
		assertEquals("Free Thai iced tea with any entree", row(list, 1, R.id.menu_det_1));
		assertEquals("10% off dine-in dinner", row(list, 2, R.id.menu_det_1));
		assertEquals("Take-out/ Delivery Coupons", row(list, 3, R.id.option_header_title));
		assertEquals("$5 off orders over $30", row(list, 4, R.id.menu_det_1));
		assertEquals("$3 off Pad Thai", row(list, 5, R.id.menu_det_1));
		CouponDataSource stored = CouponDataSource.defaultCoupon(tabs);
		stored.reopenReader();
		// The loaded coupons are also stored in the local database, with ids 1 to 4.
		assertEquals(Arrays.asList(1, 2, 3, 4), stored.getAllCouponId());

		tap(list, 1);
		assertTrue(shown(tabs) instanceof CouponItemFragment);
		// The title's count matches StandInServer.remaining(1), which the redeem test sees drop
		// from 3 to 2.
		assertEquals("3 Remaining", tabs.getTitle().toString());
		waitForImage(tabs, R.id.coupon);
		menu(tabs, R.id.menu_back_redeem);

		// Both back items lead to the coupon list, since the next list() calls wait for it to
		// fill.
		tap(list(tabs, R.id.coupon_list), 4);
		assertTrue(shown(tabs) instanceof CouponItemForTakeOutFragment);
		waitForImage(tabs, R.id.coupon);
		menu(tabs, R.id.menu_back_to_more);

		list(tabs, R.id.coupon_list);
		menu(tabs, R.id.menu_coupon_instruction);
		assertTrue(shown(tabs) instanceof CouponInstructionFragment);
		assertEquals(str(R.string.coupon_instruction), text(tabs.getWindow().getDecorView(), R.id.instruction_text));
	}

	@Test
	public void noCouponRow() throws Exception {
		loggedIn();
		// An empty coupon array yields a single header row that carries the no-coupon text.
		StandInServer.data().put("coupons", new JSONArray());
		AppMainTabActivity tabs = openTab(2);
		ListView list = list(tabs, R.id.coupon_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("No coupon available at this time", row(list, 0, R.id.option_header_title));
	}

	/** Coupon and gift lists that land after their screen was left are dropped. */
	@Test
	public void listsLeftBeforeTheyLoad() throws Exception {
		loggedIn();
		AppMainTabActivity tabs;
		synchronized (StandInServer.class) { // the server answers once both screens were left
			tabs = openTab(2);
			tabs.setCurrentTab(4);
			ShadowLooper.idleMainLooper();
			tabs.findViewById(R.id.btn_gift).performClick();
			ShadowLooper.idleMainLooper();
			tabs.setCurrentTab(0);
			ShadowLooper.idleMainLooper();
		}
		// Once the lock is released, the late answers arrive during the 300 ms sleep and idling
		// delivers them. The test passes only if they leave Home on screen.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertTrue(shown(tabs) instanceof HomeFragment);
	}

	@Test
	public void redeemDineInCoupon() throws Exception {
		loggedIn();
		AppMainTabActivity tabs = openTab(2);
		tap(list(tabs, R.id.coupon_list), 1);
		waitForImage(tabs, R.id.coupon);
		menu(tabs, R.id.menu_redeem);
		assertTrue(shown(tabs) instanceof RedeemFragment);
		TextView result = (TextView) tabs.findViewById(R.id.redeem_result);
		tabs.findViewById(R.id.redeem).performClick();
		// Empty redeemer and code fields are refused locally with redeem_empty.
		assertEquals(str(R.string.redeem_empty), result.getText().toString());

		type(tabs, R.id.redeemer, "Ann Lee");
		type(tabs, R.id.redeem_code, "WRONG");
		tabs.findViewById(R.id.redeem).performClick();
		waitFor("refusal", () -> result.getText().toString().equals("Incorrect redeem code"));
		// A refused code leaves coupon 1 with 3 uses on the server.
		assertEquals(3, StandInServer.remaining(1));

		type(tabs, R.id.redeem_code, "TEA123");
		tabs.findViewById(R.id.redeem).performClick();
		waitFor("back on the list", () -> shown(tabs) instanceof CouponFragment);
		// The success text is still in the redeem view after the return, and the server count goes
		// from 3 to 2.
		assertEquals(str(R.string.redeem_success), result.getText().toString());
		assertEquals(2, StandInServer.remaining(1));
	}

	@Test
	public void giftListPictureAndRedeem() {
		loggedIn();
		AppMainTabActivity tabs = openTab(4);
		tabs.findViewById(R.id.btn_gift).performClick();
		assertTrue(shown(tabs) instanceof GiftFragment);
		ListView list = list(tabs, R.id.gift_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("$25 Gift Certificate", row(list, 0, R.id.menu_det_1));
		assertEquals("$50 Gift Certificate", row(list, 1, R.id.menu_det_1));

		tap(list, 0);
		assertTrue(shown(tabs) instanceof GiftItemFragment);
		waitForImage(tabs, R.id.giftImageView);
		LocationManager lm = tabs.getSystemService(LocationManager.class);
		// Counting listeners before the redeem screen opens lets the check at the end show that
		// the redeem screen removed any location listener it added.
		int listening = shadowOf(lm).getLocationUpdateListeners().size();
		menu(tabs, R.id.menu_giftredeem);
		assertTrue(shown(tabs) instanceof GiftRedeemFragment);
		TextView result = (TextView) tabs.findViewById(R.id.redeem_result);
		tabs.findViewById(R.id.redeem).performClick();
		assertEquals(str(R.string.redeem_empty), result.getText().toString());

		type(tabs, R.id.redeemer, "Ann Lee");
		type(tabs, R.id.redeem_code, "GIFT50");
		tabs.findViewById(R.id.redeem).performClick();
		// "GIFT50" is refused for the $25 certificate, and "GIFT25" is accepted.
		waitFor("refusal", () -> result.getText().toString().equals("Incorrect redeem code"));

		type(tabs, R.id.redeem_code, "GIFT25");
		tabs.findViewById(R.id.redeem).performClick();
		waitFor("back on the gift list", () -> shown(tabs) instanceof GiftFragment);
		assertEquals(str(R.string.redeem_success), result.getText().toString());
		// The certificate is used up, so the list now holds the other one only.
		ListView after = (ListView) tabs.findViewById(R.id.gift_list);
		// The list is rebuilt from a fresh server answer, so the wait is for an adapter holding
		// exactly one certificate.
		waitFor("new list", () -> after.getAdapter() != null && after.getAdapter().getCount() == 1);
		assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());

		// With every location provider off the redeem screen still opens.
		for (String provider : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(provider, false);
		tap(after, 0);
		waitForImage(tabs, R.id.giftImageView);
		menu(tabs, R.id.menu_giftredeem);
		assertTrue(shown(tabs) instanceof GiftRedeemFragment);
	}
}
