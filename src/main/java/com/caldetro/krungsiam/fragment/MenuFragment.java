/*
 * Shows the restaurant menu as an expandable list of categories and items, after first bringing
 * the local database up to date from a web service. Each start opens a progress dialog and submits
 * an update task, built with the stored database timestamp, to a single-thread executor. When
 * setWSDBUpdateResponse or getNoData is called with the outcome, it posts to the main-thread
 * handler, closes the dialog and starts the cursor loader. setWSDBUpdateResponse also stores the
 * rows and the new timestamp first. Loaded rows fill the static RestaurantMenu, which the adapter
 * reads by position. The options menu can filter the list to one category or go on to checkout.
 */
package com.caldetro.krungsiam.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.contentprovider.RestaurantContentProvider;
import com.caldetro.krungsiam.datasource.HourDataSource;
import com.caldetro.krungsiam.datasource.WSDBUpdateDataSource;
import com.caldetro.krungsiam.model.Hour;
import com.caldetro.krungsiam.model.RestaurantMenuItem;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.ImageLoader;
import com.caldetro.krungsiam.util.Utility;
import com.caldetro.krungsiam.webservice.HourTask;
import com.caldetro.krungsiam.webservice.WSDBUpdateTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

@SuppressWarnings("deprecation")
public class MenuFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The progress dialog shown while an update is pending; the result callbacks close it.
	 */
	private ProgressDialog dialog;
	/**
	 * Created in getWSDBUpdate on the thread that runs onStart, so every Runnable posted to it
	 * runs on that thread, where views and the loader may be touched.
	 */
	private Handler guiThread;
	/**
	 * Recreated by every getWSDBUpdate call and shut down in onStop.
	 */
	private ExecutorService wsExecutor;
	/**
	 * The pending database update, kept so a later start can cancel it.
	 */
	private Future<?> wsFuture;
	private Future<?> wsFutureHour;
	
	/**
	 * Rebuilt by each startLoaderMenuDetail together with menu, so it always wraps the current
	 * menu instance.
	 */
	private MyExpandableListAdapter adapter;
	private ExpandableListView elView;
	/**
	 * Static, so every MenuFragment instance reads the same menu; each load of the list starts it
	 * anew, so it holds just what the local database holds.
	 */
	private static RestaurantMenu menu = new RestaurantMenu();
	/**
	 * The query columns; "rowid _id" supplies the _id column that cursor-based loaders expect, and
	 * onLoadFinished looks the others up by their bare names.
	 */
	protected static final String[] MENU_PROJECTION = new String[] {
		"b_menus_items.rowid _id",
		"b_menus.i_menu_id", "c_menu_name",
		"b_menus_items.i_item_no",
		"c_item_name", "c_item_description",
		"n_price",
		"b_menus_items.c_item_option",
		"b_menus.i_active_period" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this flag, onCreateOptionsMenu and onOptionsItemSelected are never called for
		// this fragment.
		setHasOptionsMenu(true);

		return inflater.inflate(R.layout.menu, container, false);
	}

	@Override
	public void onStart() {

		super.onStart();

		this.getActivity().setTitle("Menu");
		
		// Runs on every start, so each return to this screen asks the server for changes since the
		// stored timestamp.
		getWSDBUpdate();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// shutdown() stops new submissions but lets a running update finish; a later onStart makes
		// a new executor.
		wsExecutor.shutdown();
	}

	private void startLoaderMenuDetail() {
		
		elView = (ExpandableListView) getView()
		.findViewById(R.id.menu_list);

		// Destroying loader 0 before initLoader forces a fresh query. initLoader alone would reuse
		// an existing loader with this id and its old cursor. The id is on the activity's loader
		// manager, so it is shared at activity level.
		getActivity().getSupportLoaderManager().destroyLoader(0);
		getActivity().getSupportLoaderManager().initLoader(0, null, this);

		// The new loader delivers its rows later on the main thread, so they go into this fresh
		// menu and not the previous one.
		menu = new RestaurantMenu();
		adapter = new MyExpandableListAdapter(menu);
		elView.setAdapter(adapter);

		// Returning true marks the click as handled by opening the chosen item.
		elView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				openMenuItem(groupPosition, childPosition);
				return true;
			}
		});
	}
	
	/**
	 * Shows the progress dialog, then queues one update request that carries the last stored
	 * timestamp, so the server can send only newer data.
	 */
	private void getWSDBUpdate() {
		
		// A start while an update is pending replaces its dialog, which is closed here.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = ProgressDialog.show(getActivity(), "",
				"Updating data, Please wait..", true);
		
		Log.i("KrungSiam", "MenuFragment - getWSDBUpdate");
		
		guiThread = new Handler();
		// A new single-thread executor on each call, shut down by onStop; getHours submits to it
		// too, so it must run after this and its task queues behind the update.
		wsExecutor = Executors.newSingleThreadExecutor();

		// Cancels the previous start's update, interrupting it if it is running, so at most one
		// update is pending.
		if (wsFuture != null) {
			wsFuture.cancel(true);
		}

		try {
			// A RejectedExecutionException from submit is only logged; the dialog then stays open
			// until another start.
			String dbTimeStamp = WSDBUpdateDataSource.defaultWSDBUpdate(getActivity())
					.getDBTimeStamp();

			WSDBUpdateTask wsDBUpdateTask = new WSDBUpdateTask(
					this, GeneralSettings.RESTAURANT_ID, dbTimeStamp);

			wsFuture = wsExecutor.submit(wsDBUpdateTask);
		} catch (RejectedExecutionException e) {
			Log.d("KrungSiam", "RejectedExecutionException", e);
		}
	}
	
	/**
	 * Queues the hours request behind any update on the same single thread, cancelling an earlier
	 * hours request first.
	 */
	private void getHours() {
		
		if (wsFutureHour != null) {
			wsFutureHour.cancel(true);
		}
		
		try {
			HourTask hourTask = new HourTask(this, GeneralSettings.RESTAURANT_ID);
			wsFutureHour = wsExecutor.submit(hourTask);
		} catch (RejectedExecutionException e) {
			Log.d("KrungSiam", "RejectedExecutionException", e);
		}
	}
	
	/**
	 * Stores the fetched hours and reports whether the current moment falls in business hours; an
	 * empty array changes nothing and shows nothing.
	 */
	public void setHourResponse(final Hour[] hours) {
		
		guiThread.post(new Runnable() {
	        
			public void run() {
	        	
	        	if (hours.length > 0) {
	        		
	        		Log.d("KrungSiam", String.format("MenuFragment - Hours = %d", hours.length));
	        		HourDataSource.defaultHour(getActivity()).insertHours(hours);
					int restaurantId = Integer.valueOf(GeneralSettings.RESTAURANT_ID);
					DateTime orderTime = new DateTime();
					// The availability text is shown as it is returned, in a message box with an
					// empty title.
					String result = HourDataSource.defaultHour(getActivity()).isAvailableBusinessHoursTime(restaurantId, orderTime);
					showMessageBox("", result);
	        	}
	        }
		}); 
	}
	
	/**
	 * Posts again even when called from the handler, so the box appears on a later pass of the
	 * message loop.
	 */
	private void showMessageBox(final String title, final String msg) { 
		
		guiThread.post(new Runnable() {
			
	        public void run() {
				
	        	Utility.messageBox(title, msg, getActivity());
			}
		});
	}
	
	/**
	 * Called when there is nothing new to store; it only closes the dialog and loads the local
	 * data.
	 */
	public void getNoData() {
		
		guiThread.post(new Runnable() {
	        
			public void run() {
	        	
	        	// A screen left while updating (its activity gone) has nothing to show this on.
	        	if (!isAdded()) {
	        		return;
	        	}
	        	dialog.dismiss();
	        	Log.d("KrungSiam", "MenuFragment - getNoData");
	        	startLoaderMenuDetail();
	        }
		});
	}
	
	/**
	 * Receives the update's tables as JSON arrays, plus the server's new timestamp in yyyyMMdd
	 * form.
	 */
	public void setWSDBUpdateResponse(final JSONArray menus, final JSONArray menuItems, final JSONArray optionGroups,
			final JSONArray options, final JSONArray itemPrices, final JSONArray businessHour,
    		final JSONArray charges, final JSONArray settings, final String newTimeStamp) {
		
		guiThread.post(new Runnable() {
	        
			public void run() {
	        	
	        	// The data is written first and the timestamp after it, so the stored timestamp
	        	// only moves forward once the rows are in. A screen left meanwhile stores nothing,
	        	// and the next visit asks again.
	        	if (!isAdded()) {
	        		return;
	        	}
	        	dialog.dismiss();
	        	
	        	// json to sqlite
				WSDBUpdateDataSource.defaultWSDBUpdate(getActivity()).insertWSDBUpdate(menus,
						menuItems, optionGroups, options, itemPrices, businessHour, charges, settings);
				
				// store last time stamp
				WSDBUpdateDataSource.defaultWSDBUpdate(getActivity()).setDBTimeStamp(newTimeStamp);
				
				// display time stamp update
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd");
				// Parsing happens after the timestamp is stored, so a value that does not match
				// yyyyMMdd throws here with the data already saved and no toast shown.
				DateTime newTimeStampDate = fmt.parseDateTime(newTimeStamp);
				// The same date is shown as month/day/year: yyyyMMdd input becomes MM/dd/yyyy.
				fmt = DateTimeFormat.forPattern("MM/dd/yyyy");
				String newTimeString = newTimeStampDate.toString(fmt);
				String message = "Data Updated! - Last update : " + newTimeString;
				displayLongToast(message);
				
				Log.d("KrungSiam", "MenuFragment - setWSDBUpdateResponse");
				startLoaderMenuDetail();
	        }
		});
	}
	
	private void displayLongToast(String message) {
		
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Queries the menu URI with no selection or sort order, so rows arrive in the provider's
	 * order, and that order sets group and child order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		return new CursorLoader(getActivity(),
				RestaurantContentProvider.MENU_URI, MENU_PROJECTION, null,
				null, null);
	}

	/**
	 * Adds each row to the existing menu; only startLoaderMenuDetail resets it, so a second
	 * delivery to the same menu appends the rows again.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		int i_menu_id_idx = data.getColumnIndex("i_menu_id");
		int c_menu_name_idx = data.getColumnIndex("c_menu_name");
		int i_item_no_idx = data.getColumnIndex("i_item_no");
		int c_item_name_idx = data.getColumnIndex("c_item_name");
		int c_item_description_idx = data.getColumnIndex("c_item_description");
		int n_price_idx = data.getColumnIndex("n_price");
		int c_item_option_idx = data.getColumnIndex("c_item_option");
		int i_active_period_idx = data.getColumnIndex("i_active_period");
		
		// An empty cursor leaves the menu empty and the list shows no groups.
		for(data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {

			// RestaurantMenu
			menu.add(data.getInt(i_menu_id_idx),
					data.getString(c_menu_name_idx), 
					data.getInt(i_item_no_idx),
					data.getString(c_item_name_idx), 
					data.getString(c_item_description_idx), 
					data.getDouble(n_price_idx), 
					data.getString(c_item_option_idx),
					data.getString(i_active_period_idx));
		}

		// The adapter holds this same menu, so a notify is enough to redraw with the new rows.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Hands the chosen item to NewMenuItemFragment in add mode and pushes it onto the stack tagged
	 * "Menu".
	 */
	private void openMenuItem(int groupPosition, int childPosition) {
		
		NewMenuItemFragment menuItemFragment = new NewMenuItemFragment();
		
		Bundle args = new Bundle();
		// MODE_ADD and the chosen item are passed to NewMenuItemFragment through its arguments.
		args.putInt("com.caldetro.krungsiam.menuitemmode", NewMenuItemFragment.MODE_ADD);
		args.putParcelable("com.caldetro.krungsiam.restaurantmenuitem", menu.getItem(groupPosition, childPosition));
		menuItemFragment.setArguments(args);
		
		mActivity.pushFragments("Menu", menuItemFragment, true, true);
	}

	/**
	 * Maps list positions to the menu's categories and items. Groups are categories and children
	 * are items, both in the order they were first loaded.
	 */
	class MyExpandableListAdapter extends BaseExpandableListAdapter {

		RestaurantMenu menu;
		private LayoutInflater inflater = null;
		public ImageLoader imageLoader; 

		public MyExpandableListAdapter(RestaurantMenu menu) {
			this.menu = menu;
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(getActivity().getApplicationContext());
		}

		public void setMenu(RestaurantMenu menu) {
			this.menu = menu;
		}

		public Object getChild(int groupPosition, int childPosition) {
			
			return menu.getItem(groupPosition, childPosition);
		}

		/**
		 * Ids are the positions themselves, so with hasStableIds true an id names a position
		 * rather than a particular item.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			
			return menu.getItemCount(groupPosition);
		}

		/**
		 * Reuses a recycled row and its holder when possible, fills in name, description and
		 * formatted price, then loads a thumbnail.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.menu_child_row, null);
				ChildViewHolder childViewHolder = new ChildViewHolder();
				childViewHolder.menuTitleText = (TextView) view.findViewById(R.id.menu_title);
				childViewHolder.menuDetailText = (TextView) view.findViewById(R.id.menu_detail);
				childViewHolder.menuPriceText = (TextView) view.findViewById(R.id.menu_price);
				childViewHolder.thumbImage = (ImageView) view.findViewById(R.id.menu_thumb_image);
				view.setTag(childViewHolder);
			}

			RestaurantMenuItem menuItem = (RestaurantMenuItem) getChild(
					groupPosition, childPosition);

			if (menuItem != null) {

				final ChildViewHolder childViewHolder = (ChildViewHolder) view
						.getTag();

				childViewHolder.menuTitleText.setText(menuItem.getName());
				childViewHolder.menuDetailText.setText(menuItem.getDescription());
				childViewHolder.menuPriceText.setText(String.format("%s", menuItem.getFormattedPrice()));
				
				// The file name is built from the restaurant id, category number and item number,
				// the numbers zero-padded to three digits: category 5, item 12 gives
				// "-005-012.jpg".
				String url = String.format("http://web01.menuhost.example/menuthumbnail/%s-%03d-%03d.jpg", 
				GeneralSettings.RESTAURANT_ID, menuItem.getCategoryNo(), menuItem.getItemNo());
				
				// load image thumbnail from Glide
				Glide.with(getActivity().getApplicationContext())
                .load(url)
                .listener(new RequestListener<String, GlideDrawable>() {
                	 
	                // A failed load hides the thumbnail. Returning false here and in
	                // onResourceReady leaves Glide to finish its usual handling of the target.
	                @Override
	                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
	                    childViewHolder.thumbImage.setVisibility(View.GONE);
	                    return false;
	                }
	 
	                @Override
	                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
	                    childViewHolder.thumbImage.setVisibility(View.VISIBLE);
	                    return false;
	                }
	            })
                .into(childViewHolder.thumbImage);				
			}

			return view;
		}

		public Object getGroup(int groupPosition) {
			return menu.getCategory(groupPosition);
		}

		public int getGroupCount() {
			return menu.getCategoryCount();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Shows the category name on a background that alternates by position: even groups use the
		 * first colour pair, odd groups the second.
		 */
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			
			View view = convertView;
			
			if(view == null) {
				
				inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.menu_cat, null);
				GroupViewHolder groupViewHolder =  new GroupViewHolder();
				groupViewHolder.groupText = (TextView)view.findViewById(R.id.menu_cat);
				view.setTag(groupViewHolder);
			}
			
			GroupViewHolder holder = (GroupViewHolder) view.getTag();			
			holder.groupText.setText(getGroup(groupPosition).toString());
			
			if (groupPosition % 2 == 0) {
				holder.groupText.setBackgroundResource(R.color.menu_cat_bg1);
				holder.groupText.setTextColor(getResources().getColor(
						R.color.menu_cat_text1));
			} else {
				holder.groupText.setBackgroundResource(R.color.menu_cat_bg2);
				holder.groupText.setTextColor(getResources().getColor(
						R.color.menu_cat_text2));
			}
			
			return holder.groupText;
		}
		
		/**
		 * Reports stable ids; getGroupId and getChildId return plain positions.
		 */
		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Keeps the loaded menu as lookups keyed by category number and item number, plus lists that
	 * keep first-seen order so positions can be turned into those keys. selCat 0 means all
	 * categories. A value n above 0 shows only the nth category in catNoList, matching the index
	 * of the getCategories array.
	 */
	private static class RestaurantMenu {

		private SparseArray<String> cats = null;
		private SparseArray<SparseArray<RestaurantMenuItem>> items = null;
		private ArrayList<Integer> catNoList = null;
		private SparseArray<ArrayList<Integer>> itemNoList = null;
		private int selCat = 0;

		public RestaurantMenu() {

			cats = new SparseArray<String>();
			items = new SparseArray<SparseArray<RestaurantMenuItem>>();
			catNoList = new ArrayList<Integer>();
			itemNoList = new SparseArray<ArrayList<Integer>>();
		}

		public boolean isEmpty() {

			return cats == null || items == null
					|| (cats.size() == 0 && items.size() == 0);
		}

		/**
		 * Records a category number the first time it is seen and files the item under its
		 * category. A repeated item number replaces the stored item, but its number is appended to
		 * the order list again.
		 */
		public void add(int catNo, String cat, int itemNo, String name,
				String desc, double price, String option, String activePeriod) {

			// category order
			Integer catNoTemp = new Integer(catNo);
			if (!catNoList.contains(catNoTemp)) {
				catNoList.add(catNoTemp);
			}

			cats.put(catNo, cat);

			SparseArray<RestaurantMenuItem> map = items.get(catNo);
			if (map == null) {
				map = new SparseArray<RestaurantMenuItem>();
				items.put(catNo, map);
			}
			map.put(itemNo, new RestaurantMenuItem(catNo, cat, itemNo, name,
					desc, price, option, activePeriod));
			
			// item order
			ArrayList<Integer> catItemNoList = itemNoList.get(catNo);
			if (catItemNoList == null) {
				catItemNoList = new ArrayList<Integer>();
				itemNoList.put(catNo, catItemNoList);
			}

			catItemNoList.add(new Integer(itemNo));
		}

		/**
		 * Takes the index picked in the getCategories dialog, where 0 is "(ALL)".
		 */
		public void selectCategory(int selCat) {
			this.selCat = selCat;
		}

		/**
		 * Index 0 is "(ALL)" and index i+1 is the ith category in load order: categories loaded as
		 * 10 then 20 give {"(ALL)", name of 10, name of 20}.
		 */
		public String[] getCategories() {
			String[] array = new String[cats.size() + 1];
			array[0] = "(ALL)";
			for (int i = 0; i < cats.size(); i++) {
				array[i + 1] = cats.get(catNoList.get(i));
			}

			return array;
		}

		/**
		 * When one category is selected there is a single group, whatever groupPosition the list
		 * asks for.
		 */
		public int getCategoryCount() {
			return selCat > 0 ? 1 : cats.size();
		}

		private int getCatNo(int groupPosition) {

			// With categories 10 and 20 and selCat 2 this returns catNoList.get(1), which is 20,
			// for any position; with selCat 0, position 1 also gives 20.
			return selCat > 0 ? catNoList.get(selCat - 1) : catNoList.get(groupPosition);
		}

		public String getCategory(int groupPosition) {
			return cats.get(getCatNo(groupPosition));
		}

		public int getItemCount(int groupPosition) {

			return items.get(getCatNo(groupPosition)).size();
		}

		public RestaurantMenuItem getItem(int groupPosition, int childPosition) {
			
			// Goes from the child position to the item number through the category's order list,
			// then to the item itself.
			int realItemNo = itemNoList.get(getCatNo(groupPosition)).get(childPosition);
			return items.get(getCatNo(groupPosition)).get(realItemNo);
		}

		public String toString() {

			StringBuilder b = new StringBuilder();
			for (int i = 0; i < cats.size(); i++) {
				b.append(cats.get(i));
				b.append(" ");
			}
			return b.toString();
		}
	}
	
	static class ChildViewHolder {
		
		protected TextView menuTitleText;
		protected TextView menuDetailText;
		protected TextView menuPriceText;
		protected ImageView thumbImage;
	}
	
	static class GroupViewHolder {
	    protected TextView groupText;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu, menu);
	}

	/**
	 * Both options fall through to the superclass result, not a fixed true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menu_category:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Menu Category");
			builder.setItems(menu.getCategories(),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {

							// The category filter changes the group count, so the adapter must be
							// notified before groups are expanded.
							menu.selectCategory(item);
							adapter.notifyDataSetChanged();
							// A single selected category is the only group, so it is opened at
							// once.
							if (item > 0) {
								elView.expandGroup(0);
							}
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			break;

		case R.id.menu_checkout:
			checkout();
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	private void checkout() {

		mActivity.pushFragments("Menu", new ConfirmFragment(), true, true);
	}
}
