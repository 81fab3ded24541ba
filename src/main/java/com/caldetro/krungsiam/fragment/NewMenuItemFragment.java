/*
 * Shows one menu item, lets the user set a quantity from 1 to 10, pick options and write an
 * instruction, then writes the choice to the order-item content provider. In MODE_ADD it inserts a
 * new row under order number "cart"; in MODE_DEL it updates or deletes the passed order item.
 * onStart runs the option query, and when that finishes it runs the option-group query. Groups are
 * then split into required single-choice groups and optional multi-choice groups, selections are
 * restored or defaulted, and the list and price are rebuilt. Adapter callbacks then update the two
 * selection maps and recompute the price from them.
 */
package com.caldetro.krungsiam.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.adapter.AdditionalOptionItem;
import com.caldetro.krungsiam.adapter.BeOptionItem;
import com.caldetro.krungsiam.adapter.HeaderOptionItem;
import com.caldetro.krungsiam.adapter.InstructionOptionItem;
import com.caldetro.krungsiam.adapter.OptionItemAdapter;
import com.caldetro.krungsiam.adapter.RequiredOptionItem;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.contentprovider.RestaurantContentProvider;
import com.caldetro.krungsiam.model.OrderItem;
import com.caldetro.krungsiam.model.RestaurantMenuItem;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class NewMenuItemFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		OptionItemAdapter.OnInstructionRowOfAdapterListener,
		OptionItemAdapter.OnAdditionalRowOfAdapterListener,
		OptionItemAdapter.OnRequiredRowOfAdapterListener {

	/**
	 * MODE_ADD creates a new cart row. MODE_DEL edits an existing order item, and the code casts
	 * the item to OrderItem in that mode.
	 */
	public static final int MODE_ADD = 1;
	public static final int MODE_DEL = 2;
	/**
	 * Argument keys read in onCreateView; the caller must supply both.
	 */
	public static final String KEY_MODE = "com.caldetro.krungsiam.menuitemmode";
	public static final String KEY_RESTAURANT_MENU_ITEM = "com.caldetro.krungsiam.restaurantmenuitem";

	/**
	 * Loader ids. The option loader always runs first, and the group loader is started only from
	 * its onLoadFinished.
	 */
	public static final int CURSOR_OPTION_ITEM = 0;
	public static final int CURSOR_OPTION_GROUP = 1;
	/**
	 * Placeholder shown in the instruction row. While the field still holds this constant, an
	 * empty instruction is stored.
	 */
	public static final String DEFAULT_INSTRUCTION = "e.g. Please don't put MSG";

	private int mode;
	private RestaurantMenuItem item;
	private TextView menuName;
	private TextView menuDescription;
	private TextView menuPrice;
	private Button menuAddItem;
	private TextView menuQuantity;
	private Button btnIncreaseQuantity;
	private Button btnDecreaseQuantity;
	private ListView optionListView;
	private String instructionMessage = DEFAULT_INSTRUCTION;
	private OptionItemAdapter optionItemAdapter;
	private View imageLayout;
	private ImageView image;

	/**
	 * Progress dialog opened when the option loader is created and dismissed once groups have
	 * loaded.
	 */
	private ProgressDialog dialog;
	/**
	 * Created in onStart on the main thread, so the background image task can post UI work through
	 * it.
	 */
	private Handler guiThread;

	/**
	 * Rows handed to the adapter. The list is cleared and refilled on every rebuild, so the
	 * adapter keeps the same list object.
	 */
	private List<BeOptionItem> optionItems = new ArrayList<BeOptionItem>();

	/**
	 * Group ids from the last group load, partitioned by IsMultiple: 1 goes to optionalGroupArray,
	 * any other value goes to requiredGroupArray.
	 */
	private ArrayList<Integer> requiredGroupArray = new ArrayList<Integer>();
	private ArrayList<Integer> optionalGroupArray = new ArrayList<Integer>();
	/**
	 * At most one chosen option per required group, keyed by group id; optional groups map to
	 * every checked option.
	 */
	private HashMap<Integer, OptionItem> selectedRequiredItemDic = new HashMap<Integer, OptionItem>();
	private HashMap<Integer, ArrayList<OptionItem>> selectedOptionalItemDic = new HashMap<Integer, ArrayList<OptionItem>>();
	/**
	 * availGroups and availOptions stay null until their loads return rows.
	 */
	private HashMap<Integer, OptionGroup> availGroups;
	private ArrayList<OptionItem> availOptions;

	/**
	 * rowid is aliased to _id, the column name Android cursor adapters expect.
	 */
	protected static final String[] OPTION_PROJECTION = { "rowid _id",
			"opt_id", "opt_name", "i_restaurant_id", "d_extra_charge",
			"opt_groupid", "opt_seqnum" };
	/**
	 * Columns carry the alias g, so the provider's group query must define that alias.
	 */
	protected static final String[] OPTION_GROUP_PROJECTION = {
			"g.opt_groupid", "opt_groupDesc", "IsMultiple", "g.i_restaurant_id" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called and add the mode-specific menu.
		setHasOptionsMenu(true);
		getActivity().setTitle("Menu Detail");
		Bundle value = getArguments();
		mode = value.getInt(KEY_MODE);
		// In MODE_DEL this must be an OrderItem, since the edit, save and delete paths cast it.
		item = value.getParcelable(KEY_RESTAURANT_MENU_ITEM);
		return inflater.inflate(R.layout.new_menu_item, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Views are looked up here rather than in onCreateView because getView() returns the
		// inflated layout only after onCreateView returns.
		this.initViews();
		this.bindingListener();
		menuName.setText(item.getName());
		menuDescription.setText(item.getDescription());
		menuPrice.setText(item.getFormattedPrice());
		menuAddItem.setFocusableInTouchMode(true);
		menuAddItem.requestFocus();
		guiThread = new Handler();

		// Destroying first forces a new query each time the fragment starts, instead of replaying
		// a cached cursor, so the full load chain runs again.
		getActivity().getSupportLoaderManager().destroyLoader(CURSOR_OPTION_ITEM);
		getActivity().getSupportLoaderManager().initLoader(CURSOR_OPTION_ITEM, null, this); // Load Option
	}

	private void initViews() {
		menuName = (TextView) getView().findViewById(R.id.menu_name);
		menuDescription = (TextView) getView().findViewById(R.id.menu_description);
		menuPrice = (TextView) getView().findViewById(R.id.menu_total_price);
		menuAddItem = (Button) getView().findViewById(R.id.menu_add_item);
		menuQuantity = (TextView) getView().findViewById(R.id.menu_quantity);
		btnIncreaseQuantity = (Button) getView().findViewById(R.id.btn_increase_quantity);
		btnDecreaseQuantity = (Button) getView().findViewById(R.id.btn_decrease_quantity);
		optionListView = (ListView) getView().findViewById(R.id.option_listview);
	}

	private void bindingListener() {
		btnIncreaseQuantity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The quantity lives only in the text view and is parsed on each click; these two
				// buttons keep it within 1 to 10.
				int quantity = Integer.valueOf(menuQuantity.getText().toString());
				if (quantity < 10) {
					menuQuantity.setText(String.valueOf(++quantity));
					displayTotalPrice(quantity);
				}
			}
		});
		btnDecreaseQuantity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int quantity = Integer.valueOf(menuQuantity.getText().toString());
				if (quantity > 1) {
					menuQuantity.setText(String.valueOf(--quantity));
					displayTotalPrice(quantity);
				}
			}
		});
		menuAddItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addItemOrSave();
			}
		});
	}

	/**
	 * Runs after both loads and before the rows are built. In MODE_DEL it restores the order
	 * item's options, quantity and instruction. Otherwise it gives each required group its
	 * lowest-sequence option as the default.
	 */
	private void updateValueInEditMode() {
		if (mode == MODE_DEL) {
			// Restore the order item's selected options into the required and optional sections
			OrderItem oi = (OrderItem) item;
			String selectedItemOption = oi.getSelectedItemOption();
			if (selectedItemOption.trim().length() > 0 && optionItemAdapter == null) {
				// Saved options are comma-separated option ids such as "3,7,9". Ids with no match
				// among the loaded options are skipped. Only the first load restores them, so a
				// restart keeps the choices made since.
				String[] options = selectedItemOption.split("\\,");
				for (String option : options) {
					// This local item shadows the field item inside the loop.
					OptionItem item = getOptionItemById(option);
					if (item != null) {
						// An option whose group is in neither list is dropped.
						if (requiredGroupArray.contains(item.getGroupIdInteger())) {
							selectedRequiredItemDic.put(item.getGroupIdInteger(), item);
						}
						else if (optionalGroupArray.contains(item.getGroupIdInteger())) {
							ArrayList<OptionItem> itemArray = selectedOptionalItemDic.get(item.getGroupIdInteger());
							if (itemArray == null) {
								itemArray = new ArrayList<OptionItem>();
							}
							if (!(itemArray.contains(item))) {
								itemArray.add(item);
							}
							selectedOptionalItemDic.put(item.getGroupIdInteger(), itemArray);
						}
					}
				}
			}
			// Unlike the options, quantity and instruction are reset from the order item on every
			// load.
			menuQuantity.setText(String.valueOf(oi.getQuantity()));
			instructionMessage = oi.getSpecialOrder();
			menuAddItem.setText(R.string.save);
		}
		else {
			// Buckets the loaded options by required group, e.g. group 2 gets every option whose
			// group id is 2, in load order.
			HashMap<Integer, ArrayList<OptionItem>> optionItemDic = new HashMap<Integer, ArrayList<OptionItem>>();
			for (Integer groupId : requiredGroupArray) {
				ArrayList<OptionItem> itemArray = new ArrayList<OptionItem>();
				for (OptionItem optionItem : availOptions) {
					if (groupId.intValue() == optionItem.getGroupIdInteger().intValue()) {
						itemArray.add(optionItem);
					}
				}
				optionItemDic.put(groupId, itemArray);
			}

			for (Integer groupId : requiredGroupArray) {
				ArrayList<OptionItem> itemArray = optionItemDic.get(groupId);
				if (itemArray.size() > 0 && !selectedRequiredItemDic.containsKey(groupId)) {
					// Ascending by sequence number, so index 0 becomes the default choice. A
					// required group with no options, or already chosen, gets no default.
					Collections.sort(itemArray, new OptionItemSequenceNoComparator());
					selectedRequiredItemDic.put(groupId, itemArray.get(0));
				}
			}
		}
	}

	/**
	 * A piece that is not a plain integer, such as " 7", makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private OptionItem getOptionItemById(String idString) {
		int optId = Integer.valueOf(idString);
		for (OptionItem item : availOptions) {
			if (item.getOptId() == optId) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Example: unit price 8.50 plus 1.25 of options at quantity 2 gives (8.50 + 1.25) * 2 = 19.50,
	 * shown as "$19.50".
	 */
	private void displayTotalPrice(int quantity) {
		String priceString = String.format("$%.2f", getTotalPrice(quantity));
		menuPrice.setText(priceString);
	}

	private double getTotalPrice(int quantity) {
		double totalPricePerUnit = item.getPrice() + getTotalOptionPricePerUnit();
		return totalPricePerUnit * quantity;
	}

	/**
	 * Sums the extra charge of the one option chosen in each required group and of every checked
	 * optional option. Optional groups with an empty list add nothing.
	 */
	private double getTotalOptionPricePerUnit() {
		double requiredItemPrice = 0;
		for (OptionItem item : selectedRequiredItemDic.values()) {
			requiredItemPrice = requiredItemPrice + item.getExtraCharge();
		}
		double optionalItemPrice = 0;
		for (ArrayList<OptionItem> itemArray : selectedOptionalItemDic
				.values()) {
			for (OptionItem optionItem : itemArray) {
				optionalItemPrice = optionalItemPrice + optionItem.getExtraCharge();
			}
		}
		return requiredItemPrice + optionalItemPrice;
	}

	/**
	 * Builds the comma-separated id list that updateValueInEditMode parses back. Example: required
	 * {2: opt 5} and optional {4: [9, 11]} give "5,9,11". Group order follows HashMap iteration.
	 * The last comma is cut, and no selections give "".
	 */
	private String getAllSelectedOptions() {
		String allItemOption = "";
		for (OptionItem item : selectedRequiredItemDic.values()) {
			allItemOption += String.format("%d,", item.getOptId());
		}
		for (ArrayList<OptionItem> itemArray : selectedOptionalItemDic
				.values()) {
			for (OptionItem optionItem : itemArray) {
				allItemOption += String.format("%d,", optionItem.getOptId());
			}
		}
		if (allItemOption.length() > 0) {
			allItemOption = allItemOption.substring(0,allItemOption.length() - 1);
		}
		return allItemOption;
	}

	private void addItemOrSave() {
		// Stops at the first required group with no choice and names it from availGroups; nothing
		// is written in that case.
		for (Integer groupId : requiredGroupArray) {
			if (!selectedRequiredItemDic.containsKey(groupId)) {
				OptionGroup group = availGroups.get(groupId);
				String message = String.format("Please select item option of '%s' before add to order", group.getGroupName());
				if (mode == MODE_DEL) {
					message = String.format("Please select item option of '%s' before save order", group.getGroupName());
				}
				Utility.messageBox("Required Choices", message,getActivity());
				return;
			}
		}
		// After a write, the dialog's OK button pops this fragment.
		if (mode == NewMenuItemFragment.MODE_ADD) {
			addItem();
			messageBox(null, "Item added", getActivity());
		}
		else if (mode == NewMenuItemFragment.MODE_DEL) {
			save();
			messageBox(null, "Item saved", getActivity());
		}
	}

	/**
	 * The only button is OK, and it returns to the previous fragment. A null title shows no title.
	 */
	private void messageBox(String title, String message, Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title).setMessage(message).setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Go back to previous fragment (implicitly)
						mActivity.popFragments();
					}
				}).show();
	}

	private void addUserContentValues(ContentValues values) {
		// The stored total already includes the quantity and option charges, e.g. 19.50 for 2 ×
		// 9.75.
		int quantity = Integer.parseInt(menuQuantity.getText().toString());
		values.put("i_quantity", quantity);
		values.put("n_item_total_price", getTotalPrice(quantity));
		// The comparison uses ==, so only the constant instance itself maps to "". Text the user
		// typed is stored even if it reads the same.
		if (instructionMessage == DEFAULT_INSTRUCTION) {
			values.put("c_special_order", "");
		}
		else {
			values.put("c_special_order", instructionMessage);
		}
		values.put("c_selected_item_option", getAllSelectedOptions());
	}

	/**
	 * Inserts a cart row with a fixed price number of 1. GeneralSettings.RESTAURANT_ID must parse
	 * as an integer or parseInt throws.
	 */
	private void addItem() {
		int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
		ContentValues values = new ContentValues();
		values.put("c_order_no", "cart");
		values.put("i_menu_id", item.getCategoryNo());
		values.put("i_item_no", item.getItemNo());
		values.put("i_price_no", 1);
		values.put("n_unit_price", item.getPrice());
		values.put("i_restaurant_id", restaurantID);
		addUserContentValues(values);
		
		getActivity().getContentResolver().insert(RestaurantContentProvider.ORDER_ITEM_URI, values);
	}

	/**
	 * Updates only the user-editable columns of the row addressed by the order item's id appended
	 * to ORDER_ITEM_URI.
	 */
	private void save() {
		ContentValues values = new ContentValues();
		addUserContentValues(values);
		OrderItem oi = (OrderItem) item;
		Uri uri = Uri.parse(RestaurantContentProvider.ORDER_ITEM_URI + "/" + oi.getId());
		getActivity().getContentResolver().update(uri, values, null, null);
	}

	/**
	 * Deletes the row at the id-suffixed URI and then leaves the screen.
	 */
	private void deleteItem() {
		OrderItem oi = (OrderItem) item;
		Uri uri = Uri.parse(RestaurantContentProvider.ORDER_ITEM_URI + "/" + oi.getId());
		getActivity().getContentResolver().delete(uri, null, null);
		mActivity.popFragments();
	}

	private void confirmDeleteItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so only Yes or No closes the dialog.
		builder.setMessage("Delete this item?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								deleteItem();
								Toast.makeText(getActivity(), "Item deleted", Toast.LENGTH_SHORT).show();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Each mode inflates its own menu; only the MODE_DEL menu is expected to have menu_delete.
		if (mode == MODE_ADD) {
			inflater.inflate(R.menu.menu_item, menu);
		}
		else if (mode == MODE_DEL) {
			inflater.inflate(R.menu.menu_item_del, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back:
			mActivity.popFragments();
			break;
		case R.id.menu_picture:
			openImageDialog();
			break;
		case R.id.menu_delete:
			confirmDeleteItem();
			break;
		}
		// The superclass result is returned for every item, including the handled ones.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The image file name is the restaurant id, then the category and item numbers each
	 * zero-padded to three digits, e.g. category 5 and item 12 give "-005-012.jpg".
	 */
	private void openImageDialog() {
		new DownloadImageTask().execute(String.format(
				"http://web01.menuhost.example/menu/%s-%03d-%03d.jpg",
				GeneralSettings.RESTAURANT_ID, item.getCategoryNo(),
				item.getItemNo()));
	}

	/**
	 * Shows a progress dialog, fetches the image off the main thread, then shows the picture or a
	 * default image in a dialog.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private ProgressDialog progressDialog;

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			try {
				// get() blocks this background thread until Glide finishes or fails.
				bitmap = Glide.with(getActivity().getApplicationContext())
						.load(urls[0]).asBitmap()
						.into(-1, -1).get();
			} catch (final ExecutionException e) {
				Log.e("KrungSiam", e.getMessage());
			} catch (final InterruptedException e) {
				Log.e("KrungSiam", e.getMessage());
			} catch (Exception e) {
				guiThread.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.image_not_available, Toast.LENGTH_SHORT).show();
					}
				});
				Log.e("KrungSiam", "Cannot fetch image " + urls[0]);
			}
			return bitmap;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.please_wait), true, false,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the task; AsyncTask then
							// calls onCancelled instead of onPostExecute.
							cancel(true);
						}
					});
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			progressDialog.dismiss();
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLayout = inflater.inflate(R.layout.image_dialog, null);
			image = (ImageView) imageLayout.findViewById(R.id.menu_image);

			// The title stays this text unless a bitmap arrived, in which case it becomes the
			// item's name.
			String imageName = "No picture for this item";
			if (result == null) {
				Bitmap defaultMenu = BitmapFactory.decodeResource(
						getResources(), R.drawable.default_menu);
				image.setImageBitmap(defaultMenu);
			} else {
				imageName = item.getName();
				image.setImageBitmap(result);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton("Close",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			AlertDialog dialog = builder.create();
			// Zero spacing lets the image fill the dialog's content area.
			dialog.setView(imageLayout, 0, 0, 0, 0);
			dialog.setTitle(imageName);
			dialog.show();
		}
	}

	/**
	 * One option group row. isMultiple equal to 1 marks a multi-choice optional group; any other
	 * value marks a required single-choice group.
	 */
	private class OptionGroup {
		private int groupId;
		private String groupName;
		private int isMultiple;
		private int i_restaurant_id;

		public OptionGroup(int groupId, String groupName, int isMultiple, int i_restaurant_id) {
			super();
			this.groupId = groupId;
			this.groupName = groupName;
			this.isMultiple = isMultiple;
			this.i_restaurant_id = i_restaurant_id;
		}

		public int getGroupId() {
			return groupId;
		}

		public String getGroupName() {
			return groupName;
		}

		public int isMultiple() {
			return isMultiple;
		}

		@Override
		public String toString() {
			return String.format("%d %s %d", groupId, groupName, isMultiple);
		}
	}

	/**
	 * Has no equals override, so contains and remove on the selection lists match by identity.
	 * This is why loaded OptionItem objects are kept and reused.
	 */
	public class OptionItem {
		private int optId;
		private String optName;
		private double extraCharge;
		private int optGroupId;
		private int optSeqnum;
		private int i_restaurant_id;

		public OptionItem(int optId, String optName, double extraCharge,
				int optGroupId, int optSeqnum, int i_restaurant_id) {
			super();
			this.optId = optId;
			this.optName = optName;
			this.extraCharge = extraCharge;
			this.optGroupId = optGroupId;
			this.optSeqnum = optSeqnum;
			this.i_restaurant_id = i_restaurant_id;
		}

		public int getOptId() {
			return optId;
		}

		public String getOptName() {
			return optName;
		}

		public double getExtraCharge() {
			return extraCharge;
		}

		public int getGroupId() {
			return optGroupId;
		}

		/**
		 * Boxed id used as the key in the group lists and selection maps.
		 */
		public Integer getGroupIdInteger() {
			return Integer.valueOf(optGroupId);
		}

		public int getSeqNum() {
			return optSeqnum;
		}

		@Override
		public String toString() {
			return optName;
		}
	}

	/**
	 * Both queries pass item.getOption() as the selection with no arguments. Options come sorted
	 * by sequence number, then id. An unknown id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		switch (id) {
		case CURSOR_OPTION_ITEM:
			dialog = ProgressDialog.show(getActivity(), "", "Loading. Please wait...", true);
			cursorLoader = new CursorLoader(getActivity(),
					RestaurantContentProvider.OPTION_URI, OPTION_PROJECTION,
					item.getOption(), null, "opt_seqnum,opt_id ASC");
			break;
		case CURSOR_OPTION_GROUP:
			cursorLoader = new CursorLoader(getActivity(),
					RestaurantContentProvider.OPTION_GROUP_URI,
					OPTION_GROUP_PROJECTION, item.getOption(), null, "o.opt_groupid");
			break;
		}
		return cursorLoader;
		}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case CURSOR_OPTION_ITEM:
			loadCursorForOptionItem(data);
			// Starts the group query only after options are loaded, so the group load can rely on
			// availOptions.
			getActivity().getSupportLoaderManager().destroyLoader(CURSOR_OPTION_GROUP);
			getActivity().getSupportLoaderManager().initLoader(CURSOR_OPTION_GROUP, null, this); // Load Option group
			break;

		case CURSOR_OPTION_GROUP:
			loadCursorForOptionGroup(data);
			reInitializeListViewAndBindingAdapter();
			// Dismiss dialog
			dialog.dismiss();
			break;
		}
		Log.d("KrungSiam", "Loading option completed");
	}
	
	private void loadCursorForOptionItem(Cursor data) {
		// An empty cursor leaves availOptions as it was, and so does a reload when the screen
		// starts again: the selections hold these objects, and a new list would strand them.
		if (data.getCount() != 0 && availOptions == null) {
			int opt_id_idx = data.getColumnIndex("opt_id");
			int opt_name_idx = data.getColumnIndex("opt_name");
			int d_extra_charge_idx = data.getColumnIndex("d_extra_charge");
			int opt_groupid_idx = data.getColumnIndex("opt_groupid");
			int opt_seqnum_idx = data.getColumnIndex("opt_seqnum");
			int i_restaurant_id_idx = data.getColumnIndex("i_restaurant_id");
			availOptions = new ArrayList<OptionItem>();
			// The count is above zero, so moveToFirst lands on a row and the do-while reads it
			// before advancing.
			data.moveToFirst();
			do {
				int opt_id = data.getInt(opt_id_idx);
				String opt_name = data.getString(opt_name_idx);
				double extra_charge = data.getDouble(d_extra_charge_idx);
				int opt_groupid = data.getInt(opt_groupid_idx);
				int opt_seqnum = data.getInt(opt_seqnum_idx);
				int i_restaurant_id = data.getInt(i_restaurant_id_idx);
				OptionItem optionItem = new OptionItem(opt_id, opt_name, extra_charge, opt_groupid, opt_seqnum, i_restaurant_id);
				availOptions.add(optionItem);
			} while (data.moveToNext());
		}
	}
	
	/**
	 * Each non-empty load rebuilds availGroups and clears both id lists first, so a reload does
	 * not duplicate ids. An empty cursor leaves the previous groups as they were.
	 */
	private void loadCursorForOptionGroup(Cursor data) {
		if (data.getCount() != 0) {
			int group_id_idx = data.getColumnIndex("opt_groupid");
			int group_name_idx = data.getColumnIndex("opt_groupDesc");
			int isMultiple_idx = data.getColumnIndex("IsMultiple");
			int i_restaurant_id_idx = data.getColumnIndex("i_restaurant_id");
			availGroups = new HashMap<Integer, OptionGroup>();
			optionalGroupArray.clear();
			requiredGroupArray.clear();
			data.moveToFirst();
			do {
				int groupId = data.getInt(group_id_idx);
				String groupName = data.getString(group_name_idx);
				int isMultiple = data.getInt(isMultiple_idx);
				int i_restaurant_id = data.getInt(i_restaurant_id_idx);
				OptionGroup optionGroup = new OptionGroup(groupId, groupName, isMultiple, i_restaurant_id);
				availGroups.put(groupId, optionGroup);
				if (optionGroup.isMultiple() == 1) {
					optionalGroupArray.add(optionGroup.getGroupId());
				}
				else {
					requiredGroupArray.add(optionGroup.getGroupId());
				}
			} while (data.moveToNext());
		}
	}
	
	/**
	 * Rows in order: a "Required Choices" header if any required group exists, one row per
	 * required group, then a header plus one check row per option for each optional group, and
	 * finally the instruction header and row. A chosen required option reads as name and charge,
	 * e.g. "Large - $1.50".
	 */
	private void InitializeListViewForOption() {
		optionItems.clear();
		if (requiredGroupArray.size() > 0) {
			HeaderOptionItem requiredHeader = new HeaderOptionItem("Required Choices");
			optionItems.add(requiredHeader);
		}
		for (Integer groupId : requiredGroupArray) {
			OptionGroup optionGroup = availGroups.get(groupId);
			RequiredOptionItem requiredOption = null;
			if (selectedRequiredItemDic.containsKey(groupId)) {
				OptionItem selectedItem = selectedRequiredItemDic.get(groupId);
				String description = String.format("%s - $%.2f", selectedItem.getOptName(), selectedItem.getExtraCharge());
				requiredOption = new RequiredOptionItem(optionGroup.getGroupName(), description);
				requiredOption.setSelectedItem(selectedItem);
			}
			else {
				requiredOption = new RequiredOptionItem(optionGroup.getGroupName(), "Make your selection");
			}
			requiredOption.setItems(getAvailableOptionItemByGroupId(groupId));
			optionItems.add(requiredOption);
		}
		for (Integer groupId : optionalGroupArray) {
			int groupIdInt = groupId.intValue();
			OptionGroup optionGroup = availGroups.get(groupId);
			HeaderOptionItem optionalHeader = new HeaderOptionItem(optionGroup.getGroupName());
			optionItems.add(optionalHeader);
			for (OptionItem item : availOptions) {
				if (groupIdInt == item.getGroupId()) {
					AdditionalOptionItem additionalOption = new AdditionalOptionItem(item.getOptName());
					ArrayList<OptionItem> itemArray = selectedOptionalItemDic.get(groupId);
					if (itemArray != null) {
						if (itemArray.contains(item)) {
							additionalOption.setSelected(true);
						}
					}
					additionalOption.setOptionItem(item);
					optionItems.add(additionalOption);
				}
			}
		}
		HeaderOptionItem instructionHeader = new HeaderOptionItem("Item Details");
		optionItems.add(instructionHeader);
		InstructionOptionItem instructionOption = new InstructionOptionItem("Special Instructions",instructionMessage);
		optionItems.add(instructionOption);
	}
	
	/**
	 * Keeps availOptions order, which is sequence number then id from the query.
	 */
	private ArrayList<OptionItem> getAvailableOptionItemByGroupId(Integer groupId) {
		int groupIdInt = groupId.intValue();
		ArrayList<OptionItem> optionItems = new ArrayList<OptionItem>();
		for (OptionItem item : availOptions) {
			if (groupIdInt == item.getGroupId()) {
				optionItems.add(item);
			}
		}
		return optionItems;
	}

	/**
	 * Nothing to release: every row was copied into OptionItem and OptionGroup objects during
	 * load.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
	
	/**
	 * Orders options by ascending sequence number.
	 */
	public class OptionItemSequenceNoComparator implements Comparator<OptionItem> {

		@Override
		public int compare(OptionItem object1, OptionItem object2) {
			return object1.getSeqNum() - object2.getSeqNum();
		}
	}
	
	/**
	 * Order matters: selections must be settled before rows are built, and the price reads the
	 * quantity that edit mode may have just restored.
	 */
	private void reInitializeListViewAndBindingAdapter() {
		updateValueInEditMode();
		InitializeListViewForOption();
		int quantity = Integer.valueOf(menuQuantity.getText().toString());
		displayTotalPrice(quantity);
		optionItemAdapter = new OptionItemAdapter(optionItems,
				getActivity());
		optionListView.setAdapter(optionItemAdapter);
		optionItemAdapter.setOnInstructionRowOfAdapterClickListener(this);
		optionItemAdapter.setOnAdditionalRowListener(this);
		optionItemAdapter.setOnRequiredRowClickListener(this);
	}

	@Override
	public void onInstructionRowOfAdapterClick(String instructionText) {
		instructionMessage = instructionText;
		optionItemAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCheckdChanged(OptionItem item, boolean isChecked) {
		ArrayList<OptionItem> optionItemArray = selectedOptionalItemDic.get(item.getGroupIdInteger());
		if (optionItemArray == null) {
			optionItemArray = new ArrayList<OptionItem>();
		}
		if (isChecked) {
			if (!(optionItemArray.contains(item))) {
				optionItemArray.add(item);
			}
		}
		else {
			optionItemArray.remove(item);
		}
		selectedOptionalItemDic.put(item.getGroupIdInteger(), optionItemArray);
		int quantity = Integer.valueOf(menuQuantity.getText().toString());
		displayTotalPrice(quantity);
	}

	@Override
	public void onRequiredRowClick(OptionItem selectedItem) {
		selectedRequiredItemDic.put(selectedItem.getGroupIdInteger(), selectedItem);
		optionItemAdapter.notifyDataSetChanged();
		int quantity = Integer.valueOf(menuQuantity.getText().toString());
		displayTotalPrice(quantity);
	}
}
