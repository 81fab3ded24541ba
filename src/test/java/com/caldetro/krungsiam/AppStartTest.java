package com.caldetro.krungsiam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.caldetro.krungsiam.base.AppMainTabActivity;
import com.caldetro.krungsiam.fragment.GuestFragment;
import com.caldetro.krungsiam.fragment.HistoryFragment;
import com.caldetro.krungsiam.fragment.HomeFragment;
import com.caldetro.krungsiam.fragment.MenuFragment;
import com.caldetro.krungsiam.fragment.MoreFragment;
import com.caldetro.krungsiam.model.ConfirmInfo;
import com.caldetro.krungsiam.standin.StandInServer;
import com.caldetro.krungsiam.util.Utility;
import com.google.android.gcm.GCMRegistrar;
import com.innovattic.font.TypefaceManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void startServer() throws Exception {
		AppTestSupport.resetDataSources();
		StandInServer.start();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void launchShowsButtonsRegistersFontsAndSendsGcmIdOnALaterLaunch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Guest", ((Button) main.findViewById(R.id.guest)).getText().toString());
		assertEquals("Branch", ((Button) main.findViewById(R.id.branch)).getText().toString());
		assertEquals("Privacy", ((Button) main.findViewById(R.id.privacy)).getText().toString());
		for (String family : new String[] { "OpenSans", "Oswald", "Oswald-Light" })
			assertNotNull(family, TypefaceManager.getTypeface(family));
		String id = GCMRegistrar.getRegistrationId(main);
		assertNotEquals("", id);
		// The first launch gets a non-empty id but leaves it marked as not yet sent.
		assertFalse(GCMRegistrar.isRegisteredOnServer(main));

		// A later launch finds the id not yet sent and sends it to the push app server.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The send runs in the background and posts its result to the main looper, so the test
		// polls instead of asserting at once.
		AppTestSupport.waitFor("id registered on the server", () -> GCMRegistrar.isRegisteredOnServer(again));
		// The server must hold exactly this one id, so a repeated send would show up as a second
		// entry.
		assertEquals(Arrays.asList(id), StandInServer.devices());
		assertEquals(id, GCMRegistrar.getRegistrationId(again));
	}

	@Test
	public void failedServerRegistrationDropsTheGcmId() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the server down, the second launch's send fails. The id is then checked through the
		// first activity, since GCMRegistrar's stored state is read through any context of the
		// app.
		StandInServer.stop();
		Robolectric.buildActivity(MainActivity.class).setup();
		AppTestSupport.waitFor("id dropped", () -> GCMRegistrar.getRegistrationId(main).isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(main));
	}

	@Test
	public void guestOpensTheFiveTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SharedPreferences prefs = Utility.getSharedPreferences(main);
		// A saved ConfirmInfo with coupon id 4 lets the test check that pressing Guest removes the
		// "confirm_coupon_id" key.
		ConfirmInfo kept = new ConfirmInfo(prefs);
		kept.couponId = 4;
		kept.save(prefs);
		main.findViewById(R.id.guest).performClick();
		assertFalse(prefs.contains("confirm_coupon_id"));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AppMainTabActivity.class.getName(), next.getComponent().getClassName());

		AppMainTabActivity tabs = Robolectric.buildActivity(AppMainTabActivity.class, next).setup().get();
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		assertEquals(5, host.getTabWidget().getTabCount());
		Class<?>[] expected = { HomeFragment.class, MenuFragment.class, GuestFragment.class,
				HistoryFragment.class, MoreFragment.class };
		// shown idles the main looper, so each tab's fragment transaction is committed before its
		// type is checked.
		for (int i = 0; i < 5; i++) {
			tabs.setCurrentTab(i);
			assertTrue(expected[i].getSimpleName() + " at " + i, expected[i].isInstance(AppTestSupport.shown(tabs)));
		}
	}

	@Test
	public void privacyOpensThePrivacyText() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.privacy).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());

		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
		TextView text = (TextView) privacy.findViewById(R.id.privacy_text);
		assertEquals(privacy.getString(R.string.privacy_text), text.getText().toString());
		// The prefix check keeps an empty string resource from passing through the equality alone.
		assertTrue(text.getText().toString().startsWith("Privacy policy"));
	}

	@Test
	public void pushMessageShowsTheMessageAlert() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The intent carries the GCM receive action and a "message" extra. startCommand hands it
		// to the service as a delivered push would.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Lunch special today");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		AppTestSupport.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Message", shadowOf(alert).getTitle().toString());
		assertEquals("Lunch special today", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void homeActivityShowsEachTabsRootScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		FragmentManager fm = home.getSupportFragmentManager();
		TabHost host = (TabHost) home.findViewById(android.R.id.tabhost);
		assertEquals(5, host.getTabWidget().getTabCount());
		// HomeActivity keeps each tab's fragment in its own container, so each fragment is looked
		// up by that tab's id and not by one shared container. Coupon and History both expect
		// GuestFragment here.
		int[] places = { R.id.tab_home, R.id.tab_menu, R.id.tab_coupon, R.id.tab_history, R.id.tab_more };
		Class<?>[] expected = { HomeFragment.class, MenuFragment.class, GuestFragment.class,
				GuestFragment.class, MoreFragment.class };
		String[] titles = { "Home", "Menu", "Coupon List", "History", "More" };
		// The loop clicks from the last tab down to the first. Tab 0 starts out selected, so
		// clicking it first would not change tabs.
		for (int i = 4; i >= 0; i--) {
			host.getTabWidget().getChildTabViewAt(i).performClick();
			// Idling lets the fragment and title changes posted by the tab click run before the
			// assertions.
			ShadowLooper.idleMainLooper();
			assertEquals(i, host.getCurrentTab());
			assertTrue(expected[i].getSimpleName() + " at " + i, expected[i].isInstance(fm.findFragmentById(places[i])));
			assertEquals(titles[i], home.getTitle().toString());
		}
	}

	/**
	 * Lets ViewAnimator run its own code, as on a device: Robolectric's shadow keeps its own displayed
	 * child, which ImageSwitcher.getNextView never sees, so every picture went to the hidden view.
	 */
	@Implements(ViewAnimator.class)
	public static class ViewAnimatorAsOnDevice extends ShadowViewGroup {
	}

	@Test
	@Config(shadows = ViewAnimatorAsOnDevice.class)
	public void swipesChangeThePicture() {
		PictureActivity activity = Robolectric.buildActivity(PictureActivity.class).setup().get();
		ImageSwitcher images = (ImageSwitcher) activity.findViewById(R.id.images);
		// Pictures go ic_home, ic_action_share and so on, with default_menu last. A swipe from
		// x=300 to x=100 moves left, and one from 100 to 300 moves right.
		assertEquals(R.drawable.ic_home, shown(images));
		swipe(images, 300, 100); // left: next picture
		assertEquals(R.drawable.ic_action_share, shown(images));
		swipe(images, 100, 300); // right: back
		assertEquals(R.drawable.ic_home, shown(images));
		swipe(images, 100, 300); // right again wraps to the last
		assertEquals(R.drawable.default_menu, shown(images));
	}

	/**
	 * Only a down at fromX and an up at toX 100 ms later are sent, both at y=200, with no move
	 * events between them. Idling then runs any posted switch work.
	 */
	private static void swipe(ImageSwitcher view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the resource id that the displayed child's drawable was created from, through its
	 * shadow.
	 */
	private static int shown(ImageSwitcher images) {
		return shadowOf(((ImageView) images.getCurrentView()).getDrawable()).getCreatedFromResId();
	}
}
