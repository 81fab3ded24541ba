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

	private static void type(AppMainTabActivity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String row(ListView list, int i, int id) {
		return text(list.getAdapter().getView(i, null, list), id);
	}

	private static ListView list(AppMainTabActivity a, int id) {
		shown(a);
		ListView list = (ListView) a.findViewById(id);
		waitFor("list", () -> list.getAdapter() != null && !list.getAdapter().isEmpty());
		return list;
	}

	private static void tap(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static void menu(AppMainTabActivity a, int id) {
		shadowOf(a).clickMenuItem(id);
	}

	private static void waitForImage(AppMainTabActivity a, int id) {
		waitFor("picture", () -> ((ImageView) a.findViewById(id)).getDrawable() != null);
	}

	@Test
	public void guestSeesTheGuestScreenOnCouponAndGift() {
		AppMainTabActivity a = openTab(2);
		assertTrue(shown(a) instanceof GuestFragment);
		assertEquals(str(R.string.please_register_access_feature), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.guest_back).getVisibility());

		a.setCurrentTab(4);
		shown(a);
		a.findViewById(R.id.btn_gift).performClick();
		assertTrue(shown(a) instanceof GuestFragment);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(str(R.string.please_register_access_feature), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.guest_back).performClick();
		assertTrue(shown(a) instanceof MoreFragment);
	}

	@Test
	public void staffLoginFromCredit() {
		AppMainTabActivity a = openTab(4);
		a.findViewById(R.id.btn_credit).performClick();
		assertTrue(shown(a) instanceof CreditFragment);
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.menu_staff_login).isVisible());
		a.findViewById(a.getResources().getIdentifier("action_bar", "id", "android")).performLongClick();
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.menu_staff_login).isVisible());
		assertTrue(Login.getStaffLoginFlag(prefs()));

		menu(a, R.id.menu_staff_login);
		assertTrue(shown(a) instanceof StaffLoginFragment);
		View screen = a.getWindow().getDecorView();
		// Refused before any request: no "processing" dialog opens.
		type(a, R.id.staff_id, "staff01");
		a.findViewById(R.id.staff_login).performClick();
		assertEquals(str(R.string.login_empty), text(screen, R.id.login_result));
		type(a, R.id.staff_password, "short");
		a.findViewById(R.id.staff_login).performClick();
		assertEquals(str(R.string.password_min_length), text(screen, R.id.login_result));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		type(a, R.id.staff_password, "wrongpass1");
		a.findViewById(R.id.staff_login).performClick();
		waitFor("login answer", () -> text(screen, R.id.login_result).equals("Incorrect ID or password"));
		assertFalse(Login.isLogin(prefs()));

		type(a, R.id.staff_password, "siamstaff1");
		a.findViewById(R.id.staff_login).performClick();
		waitFor("back on Credit", () -> shown(a) instanceof CreditFragment);
		assertTrue(Login.isLogin(prefs()));
		assertEquals("staff01", Login.getUniqueID(prefs()));
		// The kept flag shows the item again on the rebuilt menu.
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.menu_staff_login).isVisible());
	}

	@Test
	public void couponListPicturesAndInstruction() {
		loggedIn();
		AppMainTabActivity a = openTab(2);
		assertTrue(shown(a) instanceof CouponFragment);
		ListView list = list(a, R.id.coupon_list);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Dine-in Coupons", row(list, 0, R.id.option_header_title));
		assertEquals("Free Thai iced tea with any entree", row(list, 1, R.id.menu_det_1));
		assertEquals("10% off dine-in dinner", row(list, 2, R.id.menu_det_1));
		assertEquals("Take-out/ Delivery Coupons", row(list, 3, R.id.option_header_title));
		assertEquals("$5 off orders over $30", row(list, 4, R.id.menu_det_1));
		assertEquals("$3 off Pad Thai", row(list, 5, R.id.menu_det_1));
		CouponDataSource stored = CouponDataSource.defaultCoupon(a);
		stored.reopenReader();
		assertEquals(Arrays.asList(1, 2, 3, 4), stored.getAllCouponId());

		tap(list, 1);
		assertTrue(shown(a) instanceof CouponItemFragment);
		assertEquals("3 Remaining", a.getTitle().toString());
		waitForImage(a, R.id.coupon);
		menu(a, R.id.menu_back_redeem);

		tap(list(a, R.id.coupon_list), 4);
		assertTrue(shown(a) instanceof CouponItemForTakeOutFragment);
		waitForImage(a, R.id.coupon);
		menu(a, R.id.menu_back_to_more);

		list(a, R.id.coupon_list);
		menu(a, R.id.menu_coupon_instruction);
		assertTrue(shown(a) instanceof CouponInstructionFragment);
		assertEquals(str(R.string.coupon_instruction), text(a.getWindow().getDecorView(), R.id.instruction_text));
	}

	@Test
	public void noCouponRow() throws Exception {
		loggedIn();
		StandInServer.data().put("coupons", new JSONArray());
		AppMainTabActivity a = openTab(2);
		ListView list = list(a, R.id.coupon_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("No coupon available at this time", row(list, 0, R.id.option_header_title));
	}

	/** Coupon and gift lists that land after their screen was left are dropped. */
	@Test
	public void listsLeftBeforeTheyLoad() throws Exception {
		loggedIn();
		AppMainTabActivity a;
		synchronized (StandInServer.class) { // the server answers once both screens were left
			a = openTab(2);
			a.setCurrentTab(4);
			ShadowLooper.idleMainLooper();
			a.findViewById(R.id.btn_gift).performClick();
			ShadowLooper.idleMainLooper();
			a.setCurrentTab(0);
			ShadowLooper.idleMainLooper();
		}
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertTrue(shown(a) instanceof HomeFragment);
	}

	@Test
	public void redeemDineInCoupon() throws Exception {
		loggedIn();
		AppMainTabActivity a = openTab(2);
		tap(list(a, R.id.coupon_list), 1);
		waitForImage(a, R.id.coupon);
		menu(a, R.id.menu_redeem);
		assertTrue(shown(a) instanceof RedeemFragment);
		TextView result = (TextView) a.findViewById(R.id.redeem_result);
		a.findViewById(R.id.redeem).performClick();
		assertEquals(str(R.string.redeem_empty), result.getText().toString());

		type(a, R.id.redeemer, "Ann Lee");
		type(a, R.id.redeem_code, "WRONG");
		a.findViewById(R.id.redeem).performClick();
		waitFor("refusal", () -> result.getText().toString().equals("Incorrect redeem code"));
		assertEquals(3, StandInServer.remaining(1));

		type(a, R.id.redeem_code, "TEA123");
		a.findViewById(R.id.redeem).performClick();
		waitFor("back on the list", () -> shown(a) instanceof CouponFragment);
		assertEquals(str(R.string.redeem_success), result.getText().toString());
		assertEquals(2, StandInServer.remaining(1));
	}

	@Test
	public void giftListPictureAndRedeem() {
		loggedIn();
		AppMainTabActivity a = openTab(4);
		a.findViewById(R.id.btn_gift).performClick();
		assertTrue(shown(a) instanceof GiftFragment);
		ListView list = list(a, R.id.gift_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("$25 Gift Certificate", row(list, 0, R.id.menu_det_1));
		assertEquals("$50 Gift Certificate", row(list, 1, R.id.menu_det_1));

		tap(list, 0);
		assertTrue(shown(a) instanceof GiftItemFragment);
		waitForImage(a, R.id.giftImageView);
		LocationManager lm = a.getSystemService(LocationManager.class);
		int listening = shadowOf(lm).getLocationUpdateListeners().size();
		menu(a, R.id.menu_giftredeem);
		assertTrue(shown(a) instanceof GiftRedeemFragment);
		TextView result = (TextView) a.findViewById(R.id.redeem_result);
		a.findViewById(R.id.redeem).performClick();
		assertEquals(str(R.string.redeem_empty), result.getText().toString());

		type(a, R.id.redeemer, "Ann Lee");
		type(a, R.id.redeem_code, "GIFT50");
		a.findViewById(R.id.redeem).performClick();
		waitFor("refusal", () -> result.getText().toString().equals("Incorrect redeem code"));

		type(a, R.id.redeem_code, "GIFT25");
		a.findViewById(R.id.redeem).performClick();
		waitFor("back on the gift list", () -> shown(a) instanceof GiftFragment);
		assertEquals(str(R.string.redeem_success), result.getText().toString());
		// The certificate is used up, so the list now holds the other one only.
		ListView after = (ListView) a.findViewById(R.id.gift_list);
		waitFor("new list", () -> after.getAdapter() != null && after.getAdapter().getCount() == 1);
		assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());

		// With every location provider off the redeem screen still opens.
		for (String provider : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(provider, false);
		tap(after, 0);
		waitForImage(a, R.id.giftImageView);
		menu(a, R.id.menu_giftredeem);
		assertTrue(shown(a) instanceof GiftRedeemFragment);
	}
}
