package com.caldetro.krungsiam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetro.krungsiam.base.AppMainTabActivity;
import com.caldetro.krungsiam.datasource.BusinessHourDataSource;
import com.caldetro.krungsiam.datasource.CouponDataSource;
import com.caldetro.krungsiam.datasource.HourDataSource;
import com.caldetro.krungsiam.datasource.OrderItemDataSource;
import com.caldetro.krungsiam.datasource.WSDBUpdateDataSource;
import com.caldetro.krungsiam.fragment.MenuFragment;
import com.caldetro.krungsiam.fragment.NewMenuItemFragment;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.standin.StandInServer;
import com.caldetro.krungsiam.util.DBUtility;
import com.caldetro.krungsiam.util.MapUtility;
import com.caldetro.krungsiam.util.Utility;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the job tests share: the tab screen, and waiting for the app's background web-service calls. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/**
	 * Forgets the app's shared data sources: each keeps the context, and so the database, of the
	 * first test that used it, while every test gets a new application and database.
	 */
	public static void resetDataSources() throws Exception {
		// For each listed class, every declared field whose type is that class itself is set to
		// null. Calling set(null, null) works only on static fields, so each such field must be
		// static.
		for (Class<?> type : new Class<?>[] { DBUtility.class, MapUtility.class, CouponDataSource.class,
				WSDBUpdateDataSource.class, OrderItemDataSource.class, HourDataSource.class,
				BusinessHourDataSource.class }) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds; background tasks post their answers there. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Example: if the condition first holds on the third round, the method returns after about
		// two 20 ms sleeps, or roughly 40 ms. After 15 seconds without success the test fails with
		// "timed out waiting for " plus the description.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Idling before each check applies answers that background tasks have already posted.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and polling goes on. Each later sleep then throws
				// at once, so the loop spins without pausing until it succeeds or the deadline
				// passes.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Opens the app's tab screen, as Guest does, and selects the tab at that position. */
	public static AppMainTabActivity openTab(int position) {
		AppMainTabActivity activity = Robolectric.buildActivity(AppMainTabActivity.class).setup().get();
		activity.setCurrentTab(position);
		// Idling commits the fragment for the selected tab before the activity is returned.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The fragment the tab screen shows now. */
	public static Fragment shown(AppMainTabActivity activity) {
		ShadowLooper.idleMainLooper();
		// R.id.realtabcontent is the container where the tab screen puts its current fragment.
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** Waits for a showing alert whose "title|message" holds the text. */
	public static AlertDialog alert(String text) {
		// The one-element array lets the lambda record its match. When several showing alerts
		// match, the last one in the shown-dialog list wins. Joining title and message with "|"
		// lets the text match either part, or a span across both.
		AlertDialog[] found = new AlertDialog[1];
		waitFor(text, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing()
						&& (shadowOf(d).getTitle() + "|" + shadowOf((AlertDialog) d).getMessage()).contains(text))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Service hours from open to close for these periods, every day, as the server will send them. */
	public static void hours(String open, String close, String... periods) throws Exception {
		JSONArray rows = new JSONArray();
		// This writes seven rows per period. For example, hours("0.00", "23.59", "1") gives 7 rows
		// for restaurant 101, with days "1" to "7" as strings, and replaces the server's
		// "HourObjs".
		for (int day = 1; day <= 7; day++)
			for (String period : periods)
				rows.put(new JSONObject().put("i_restaurant_id", 101).put("c_date", "" + day).put("c_period", period)
						.put("c_open", open).put("c_close", close).put("i_service", 0));
		StandInServer.data().put("HourObjs", rows);
	}

	/** The Menu tab's list once its update is done (a modal "Updating data" dialog until then). */
	public static ExpandableListView menuList(AppMainTabActivity tabs) {
		// The wait requires at least one group, so an adapter that is still empty during the
		// update does not count as loaded.
		waitFor("menu list", () -> shown(tabs) instanceof MenuFragment && list(tabs).getExpandableListAdapter() != null
				&& list(tabs).getExpandableListAdapter().getGroupCount() > 0);
		return list(tabs);
	}

	private static ExpandableListView list(AppMainTabActivity tabs) {
		return (ExpandableListView) shown(tabs).getView().findViewById(R.id.menu_list);
	}

	/** Taps the menu's item at that place; returns the item screen's option list. */
	public static ListView openItem(AppMainTabActivity tabs, int group, int child) {
		ExpandableListView list = menuList(tabs);
		list.expandGroup(group);
		// The group is expanded first, because a child only has a flat list position while its
		// group is open. The child index is passed as the click's id.
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, child);
		return options(tabs);
	}

	/** The item screen's option list once loaded. */
	public static ListView options(AppMainTabActivity tabs) {
		waitFor("item options", () -> shown(tabs) instanceof NewMenuItemFragment
				&& ((ListView) shown(tabs).getView().findViewById(R.id.option_listview)).getAdapter() != null);
		return (ListView) shown(tabs).getView().findViewById(R.id.option_listview);
	}

	/** The state StaffLoginFragment stores on the server's yes. */
	public static void loggedIn() {
		// Stores a logged-in state for "staff01" straight into the app's shared preferences, with
		// no server call.
		new Login(true, "staff01", "Login successful").setSharedPreferences(Utility.getSharedPreferences(RuntimeEnvironment.getApplication()));
	}

	/** As on a device: GPS on, with a fix there. */
	public static void gpsFix(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// GPS is enabled before the location is simulated, so listeners registered for that
		// provider receive the fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
	}
}
