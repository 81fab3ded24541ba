package com.caldetro.krungsiam;

import static com.caldetro.krungsiam.AppTestSupport.alert;
import static com.caldetro.krungsiam.AppTestSupport.hours;
import static com.caldetro.krungsiam.AppTestSupport.menuList;
import static com.caldetro.krungsiam.AppTestSupport.openItem;
import static com.caldetro.krungsiam.AppTestSupport.openTab;
import static com.caldetro.krungsiam.AppTestSupport.options;
import static com.caldetro.krungsiam.AppTestSupport.shown;
import static com.caldetro.krungsiam.AppTestSupport.text;
import static com.caldetro.krungsiam.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caldetro.krungsiam.base.AppMainTabActivity;
import com.caldetro.krungsiam.contentprovider.DataBaseHelper;
import com.caldetro.krungsiam.fragment.AboutFragment;
import com.caldetro.krungsiam.standin.StandInServer;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Home notice, opening hours, menu update and list, category filter, item screen and cart, item picture and About's hours, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	@Before
	public void startServer() throws Exception {
		StandInServer.start();
		AppTestSupport.resetDataSources();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	private static SQLiteDatabase db() {
		// Each call opens a new helper and a writable database. one() closes the one it opens.
		return new DataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/** The first column of the query's first row. */
	private static String one(String sql) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, null);
		// The query must return at least one row. On an empty cursor moveToFirst returns false and
		// getString throws.
		c.moveToFirst();
		String value = c.getString(0);
		db.close();
		return value;
	}

	private static void select(AppMainTabActivity tabs, int position) {
		tabs.setCurrentTab(position);
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the toast of the menu update of that date. */
	private static void updated(String date) {
		// The toast date comes from the settings value. The seeded data gives "03/01/2025", and a
		// settings_value of "20250401" gives "04/01/2025".
		waitFor(date, () -> ("Data Updated! - Last update : " + date).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static View row(ListView options, int position) {
		return options.getAdapter().getView(position, null, options);
	}

	private static String group(ExpandableListView list, int position) {
		// Group views are TextViews themselves, so the group name is read without an id lookup.
		return ((TextView) list.getExpandableListAdapter().getGroupView(position, false, null, list)).getText().toString();
	}

	@Test
	public void homeShowsTheNoticeAndLogsOut() throws Exception {
		AppMainTabActivity tabs = openTab(0);
		TextView tweet = (TextView) tabs.findViewById(R.id.tweet);
		// The notice loads in the background, so the test waits for text before comparing it.
		waitFor("notice", () -> tweet.getText().length() > 0);
		assertEquals("Lunch special: free Thai iced tea with any curry\nOpen Monday to Saturday", tweet.getText().toString());
		tabs.findViewById(R.id.logout).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

		// An end date of "2020-01-31" is already past, so the next Home hides the notice.
		StandInServer.data().getJSONObject("notification").put("end", "2020-01-31");
		TextView ended = (TextView) openTab(0).findViewById(R.id.tweet);
		waitFor("hidden notice", () -> ended.getVisibility() == View.GONE);
	}

	/** Each start of Home takes a worker for the notice; each stop lets it go. */
	@Test
	public void homeLetsItsWorkerGoWhenStopped() {
		ActivityController<AppMainTabActivity> home = Robolectric.buildActivity(AppMainTabActivity.class).setup();
		TextView tweet = (TextView) home.get().findViewById(R.id.tweet);
		waitFor("notice", () -> tweet.getText().length() > 0);
		// The snapshot excludes older threads. After five stop and start cycles, at most one new
		// thread named as an Executors pool thread may remain, namely the current start's worker.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		for (int i = 0; i < 5; i++)
			home.pause().stop().restart().start().resume();
		waitFor("stopped workers gone", () -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().matches("pool-\\d+-thread-\\d+")).count() <= 1);
	}

	@Test
	public void menuTabStoresTheHoursAndSaysOpenOrClosed() throws Exception {
		// Every day is open from 0.00 to 23.59 in period "1", so any test time counts as open.
		// Seven rows land in b_hours.
		hours("0.00", "23.59", "1");
		AppMainTabActivity tabs = openTab(1);
		alert("We are open.\nPick-up : Available \nDelivery : Available \n");
		assertEquals("7", one("SELECT count(*) FROM b_hours WHERE c_open = '0.00' AND c_close = '23.59'"));

		// A closing time before the opening time covers no time of day.
		hours("23.59", "0.00", "1");
		// Leaving Menu and selecting it again makes Menu fetch and check the hours again.
		select(tabs, 0);
		select(tabs, 1);
		alert("We are currently closed.\nAdvance order is still available");
	}

	@Test
	public void menuTabUpdatesTheDatabaseThenListsFromIt() {
		AppMainTabActivity tabs = openTab(1);
		updated("03/01/2025");
		ExpandableListView list = menuList(tabs);
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Appetizers", group(list, 0));
		// Group 1, "Noodles & Rice", has three dishes, and Pad Thai comes first at $12.95.
		assertEquals(3, list.getExpandableListAdapter().getChildrenCount(1));
		View padThai = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
		assertEquals("Pad Thai", text(padThai, R.id.menu_title));
		assertEquals("$12.95", text(padThai, R.id.menu_price));

		// Second visit: the server has nothing newer (Result 0), so the list is the local database's.
		db().execSQL("UPDATE b_item_price SET n_price = 7.25 WHERE i_menu_id = 2 AND i_item_no = 1");
		select(tabs, 0);
		select(tabs, 1);
		ExpandableListView again = menuList(tabs);
		waitFor("local price", () -> "$7.25".equals(text(again.getExpandableListAdapter().getChildView(1, 0, false, null, again), R.id.menu_price)));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** An update that lands after Menu was left is dropped; one pending when Menu starts again leaves no dialog up. */
	@Test
	public void menuUpdateOutlastingItsScreen() throws Exception {
		ActivityController<AppMainTabActivity> menu = Robolectric.buildActivity(AppMainTabActivity.class).setup();
		AppMainTabActivity tabs = menu.get();
		// Holding the server's lock keeps the update from answering until Menu has been left for
		// More.
		synchronized (StandInServer.class) { // the server answers once Menu was left
			select(tabs, 1);
			select(tabs, 4);
		}
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		// This time the answer lands after Menu starts again through a full pause, stop, restart,
		// start and resume. The final loop checks that no progress dialog owned by the activity is
		// still showing.
		synchronized (StandInServer.class) { // and once Menu started again
			select(tabs, 1);
			menu.pause().stop().restart().start().resume();
		}
		updated("03/01/2025");
		menuList(tabs);
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.getOwnerActivity() == tabs && d.isShowing());
	}

	/** A newer update without a dish: the next Menu visit no longer lists it. */
	@Test
	public void menuDropsTheDishAnUpdateRemoved() throws Exception {
		AppMainTabActivity tabs = openTab(1);
		updated("03/01/2025");
		assertEquals(3, menuList(tabs).getExpandableListAdapter().getChildrenCount(1));
		// A higher settings value makes the server's data newer, so the next visit updates.
		// Removing index 3 drops Pad Thai, leaving two dishes with Pad See Ew first.
		StandInServer.data().getJSONArray("SettingsObjs").getJSONObject(0).put("settings_value", "20250401");
		StandInServer.data().getJSONArray("MenuItemObjs").remove(3); // Pad Thai
		select(tabs, 0);
		select(tabs, 1);
		updated("04/01/2025");
		ExpandableListView list = menuList(tabs);
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
		assertEquals("Pad See Ew", text(list.getExpandableListAdapter().getChildView(1, 0, false, null, list), R.id.menu_title));
	}

	@Test
	public void categoryShowsOneCategoryOrAll() {
		AppMainTabActivity tabs = openTab(1);
		updated("03/01/2025");
		ExpandableListView list = menuList(tabs);
		shadowOf(tabs).clickMenuItem(R.id.menu_category);
		ShadowAlertDialog categories = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Index 0 is "(ALL)", so item 3 picks Curries, and item 0 brings back all four groups.
		assertArrayEquals(new String[] { "(ALL)", "Appetizers", "Noodles & Rice", "Curries", "Drinks" }, categories.getItems());
		categories.clickOnItem(3);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Curries", group(list, 0));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

		shadowOf(tabs).clickMenuItem(R.id.menu_category);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void itemDetailAddsTheChosenItemToTheCart() {
		AppMainTabActivity tabs = openTab(1);
		updated("03/01/2025");
		ListView options = openItem(tabs, 1, 0);
		View screen = tabs.getWindow().getDecorView();
		assertEquals("$12.95", text(screen, R.id.menu_total_price));
		// Required Choices, Protein, Extras, Fried Egg, Extra Peanuts, Extra Vegetables, Item Details, instructions
		assertEquals(8, options.getAdapter().getCount());
		View protein = row(options, 1);
		assertEquals("Chicken - $0.00", text(protein, R.id.option_required_description));

		protein.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Protein choice 3 raises the base $12.95 by $3.00 to $15.95. Checking Fried Egg adds
		// $1.50, for $17.45.
		assertEquals("$15.95", text(screen, R.id.menu_total_price));
		row(options, 3).findViewById(R.id.option_additional_checkbox).performClick();
		assertEquals("$17.45", text(screen, R.id.menu_total_price));
		row(options, 7).performClick();
		AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(instructions).getView()).setText("No peanuts");
		instructions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Quantity stops at 10 going up and at 1 going down. One increase then gives 2 × $17.45 =
		// $34.90.
		for (int i = 0; i < 12; i++)
			tabs.findViewById(R.id.btn_increase_quantity).performClick();
		assertEquals("10", text(screen, R.id.menu_quantity));
		for (int i = 0; i < 12; i++)
			tabs.findViewById(R.id.btn_decrease_quantity).performClick();
		assertEquals("1", text(screen, R.id.menu_quantity));
		tabs.findViewById(R.id.btn_increase_quantity).performClick();
		assertEquals("$34.90", text(screen, R.id.menu_total_price));

		tabs.findViewById(R.id.menu_add_item).performClick();
		alert("Item added");
		// The cart row holds quantity 2, menu 2, item 1, options "4,8", the special order and the
		// total 34.9, all joined with "|".
		assertEquals("2|2|1|4,8|No peanuts|34.9", one("SELECT i_quantity || '|' || i_menu_id || '|' || i_item_no || '|' || "
				+ "c_selected_item_option || '|' || c_special_order || '|' || n_item_total_price FROM order_item WHERE c_order_no = 'cart'"));
	}

	/** Shown again after another tab, the item screen keeps the choices made on it. */
	@Test
	public void itemScreenShownAgainKeepsItsChoices() {
		AppMainTabActivity tabs = openTab(1);
		updated("03/01/2025");
		ListView options = openItem(tabs, 1, 0);
		row(options, 1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		row(options, 3).findViewById(R.id.option_additional_checkbox).performClick();
		select(tabs, 0);
		select(tabs, 1);
		options = options(tabs);
		View screen = tabs.getWindow().getDecorView();
		// After the tab switch, the screen keeps protein choice 3 and Fried Egg ($17.45).
		// Unchecking the egg subtracts $1.50, for $15.95.
		assertEquals("$17.45", text(screen, R.id.menu_total_price));
		CheckBox egg = (CheckBox) row(options, 3).findViewById(R.id.option_additional_checkbox);
		assertTrue(egg.isChecked());
		egg.performClick();
		assertEquals("$15.95", text(screen, R.id.menu_total_price));
	}

	@Test
	public void cartItemWithoutANewRequiredChoiceIsRefused() throws Exception {
		AppMainTabActivity tabs = openTab(1);
		updated("03/01/2025");
		openItem(tabs, 1, 0);
		tabs.findViewById(R.id.menu_add_item).performClick();
		AlertDialog added = alert("Item added");
		// Meanwhile the restaurant's menu changes: Pad Thai also asks for a spice level.
		StandInServer.data().getJSONArray("SettingsObjs").getJSONObject(0).put("settings_value", "20250401");
		StandInServer.data().getJSONArray("MenuItemObjs").getJSONObject(3).put("c_item_option", "1,2,5,6,8");
		// The negative button closes the "Item added" alert, and Menu then picks up the newer
		// update.
		added.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		updated("04/01/2025");
		menuList(tabs);

		// Checkout opens the confirm screen. Clicking child 2 of confirm_table reopens the cart
		// item, whose new required choice row shows no selection, so adding it again is refused.
		shadowOf(tabs).clickMenuItem(R.id.menu_checkout);
		ShadowLooper.idleMainLooper();
		((ViewGroup) tabs.findViewById(R.id.confirm_table)).getChildAt(2).performClick();
		assertEquals("Make your selection", text(row(options(tabs), 2), R.id.option_required_description));
		tabs.findViewById(R.id.menu_add_item).performClick();
		alert("Please select item option of 'Spice Level' before save order");
	}

	@Test
	public void pictureShowsTheServersPictureOrTheDefault() {
		AppMainTabActivity tabs = openTab(1);
		updated("03/01/2025");
		openItem(tabs, 1, 0);
		shadowOf(tabs).clickMenuItem(R.id.menu_picture);
		AlertDialog picture = alert("Pad Thai");
		// The server's picture for Pad Thai is 320 pixels wide.
		assertEquals(320, ((BitmapDrawable) ((ImageView) picture.findViewById(R.id.menu_image)).getDrawable()).getBitmap().getWidth());
		picture.dismiss();

		shadowOf(tabs).clickMenuItem(R.id.menu_back);
		ShadowLooper.idleMainLooper();
		openItem(tabs, 3, 1);
		shadowOf(tabs).clickMenuItem(R.id.menu_picture);
		AlertDialog none = alert("No picture for this item");
		Bitmap shown = ((BitmapDrawable) ((ImageView) none.findViewById(R.id.menu_image)).getDrawable()).getBitmap();
		// The item at group 3, child 1 has no picture, so the dialog shows default_menu. sameAs
		// compares the two bitmaps pixel by pixel.
		assertTrue(shown.sameAs(BitmapFactory.decodeResource(tabs.getResources(), R.drawable.default_menu)));
	}

	@Test
	public void aboutListsTheBusinessHoursFromTheServer() {
		AppMainTabActivity tabs = openTab(1);
		updated("03/01/2025");
		// The menu update runs to completion before About is opened.
		menuList(tabs);
		select(tabs, 4);
		tabs.findViewById(R.id.btn_about).performClick();
		assertTrue(shown(tabs) instanceof AboutFragment);
		View screen = tabs.getWindow().getDecorView();
		// Each line lists the day's periods joined by ", ". A day with no periods reads "Closed".
		assertEquals("Mon: 11.00am-2.30pm, 5.00pm-10.00pm", text(screen, R.id.txt_monday));
		assertEquals("Fri: 11.00am-2.30pm, 5.00pm-10.30pm", text(screen, R.id.txt_friday));
		assertEquals("Sat: 12.00pm-3.00pm, 5.00pm-10.30pm", text(screen, R.id.txt_saturday));
		assertEquals("Sun: Closed", text(screen, R.id.txt_sunday));
	}

	/** A recycled check box row must act on its new item: scrolling keeps the chosen extras. */
	@Test
	public void scrollingTheOptionsKeepsTheChosenExtras() throws Exception {
		JSONArray extras = StandInServer.data().getJSONArray("OptionObjs");
		// Option 7 is copied four times as ids 11 to 14, named "Extra 11" to "Extra 14". Pad Thai
		// then gets nine options, enough for the list to scroll and recycle rows.
		for (int id = 11; id <= 14; id++)
			extras.put(new JSONObject(extras.getJSONObject(7).toString()).put("opt_id", id).put("opt_name", "Extra " + id));
		StandInServer.data().getJSONArray("MenuItemObjs").getJSONObject(3).put("c_item_option", "1,8,9,10,11,12,13,14");
		AppMainTabActivity tabs = openTab(1);
		updated("03/01/2025");
		ListView options = openItem(tabs, 1, 0);
		// Selecting position 3 puts the Fried Egg row at the top, as child 0.
		options.setSelection(3);
		ShadowLooper.idleMainLooper();
		assertEquals("Fried Egg", text(options.getChildAt(0), R.id.option_additional_title));
		options.getChildAt(0).findViewById(R.id.option_additional_checkbox).performClick();
		for (int i = 0; i < 10; i++) {
			// Ten 40-pixel scrolls recycle the checked row. The total must stay at $12.95 + $1.50
			// = $14.45, so a reused check box may not change another item's state.
			options.scrollListBy(40);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("$14.45", text(tabs.getWindow().getDecorView(), R.id.menu_total_price));
	}
}
