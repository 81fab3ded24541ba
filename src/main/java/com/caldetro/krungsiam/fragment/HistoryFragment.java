/*
 * Lists the newest orders, at most ten, for the restaurant in GeneralSettings.RESTAURANT_ID, and
 * opens the details of the order that is tapped. Loader 0 queries ORDER_MAIN_URI through a
 * CursorLoader sorted by d_order_date descending, and onLoadFinished rebuilds the table from that
 * cursor. Each row copies its order's values into final locals, and its click listener then
 * queries ORDER_ITEM_URI for that order number. The listener builds an Order from the items and
 * pushes a SummaryFragment carrying it. Both onStart and the refresh menu item destroy loader 0
 * and then init it again, so the query always runs fresh.
 */
package com.caldetro.krungsiam.fragment;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.contentprovider.RestaurantContentProvider;
import com.caldetro.krungsiam.model.Order;
import com.caldetro.krungsiam.model.OrderItem;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.MainUtils;

public class HistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Column names are fixed here for onLoadFinished, which looks them up by name, so a renamed
	 * alias must change in both places; rowid is exposed as _id, and strftime turns d_order_date
	 * into text such as "03/05/2014 18:30" under the alias order_date.
	 */
	private static final String[] ORDER_MAIN_PROJECTION = {
		"rowid _id",
		"c_order_no",
		"strftime('%m/%d/%Y %H:%M', d_order_date) as order_date",
		"n_customer_total",
		"c_rcv_name",
		"n_sub_total",
		"n_tax_percent",
		"n_tax_amt",
		"n_delivery_charge",
		"n_tip_amt",
		"CouponID",
		"b_is_delivered",
		"Coupon_Desc"
	};
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Without this flag the fragment never gets onCreateOptionsMenu, and the refresh item
    	// would not appear.
    	setHasOptionsMenu(true);
        return inflater.inflate(R.layout.history, container, false);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle("Order History");
        // initLoader keeps an existing loader with the same id and its cached cursor, so
        // destroying it first makes every start run a new query.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// parseInt throws NumberFormatException if the setting is not a whole number, and %d only
    	// accepts that int; for example "12" gives the selection "i_restaurant_id = 12 ".
    	int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
		String selection = String.format("i_restaurant_id = %d ", restaurantID);
		return new CursorLoader(getActivity(), RestaurantContentProvider.ORDER_MAIN_URI, 
				ORDER_MAIN_PROJECTION, selection, null, "d_order_date DESC");
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		// Get view for noHistoryText first
        TextView noHistoryTextView = (TextView) getView().findViewById(R.id.noHistoryText);
        
        // If there are no rows, only the "no history" text is shown and the table is left as it
        // was.
        if (cursor.getCount() > 0) {
        	noHistoryTextView.setVisibility(View.GONE);
        	// Indexes are looked up once, before the loop; getColumnIndex returns -1 for a name
        	// missing from the projection.
        	final int order_date_idx = cursor.getColumnIndex("order_date");
        	final int c_order_no_idx = cursor.getColumnIndex("c_order_no");
        	final int n_customer_total_idx = cursor.getColumnIndex("n_customer_total");
        	final int c_rcv_name_idx = cursor.getColumnIndex("c_rcv_name");
        	final int n_sub_total_idx = cursor.getColumnIndex("n_sub_total");
        	final int n_tax_precent_idx = cursor.getColumnIndex("n_tax_percent");
        	final int n_tax_amt_idx = cursor.getColumnIndex("n_tax_amt");
        	final int n_delivery_charge_idx = cursor.getColumnIndex("n_delivery_charge");
        	final int n_tip_amt_idx = cursor.getColumnIndex("n_tip_amt");
        	final int couponid_idx = cursor.getColumnIndex("CouponID");
        	final int b_delivery_idx = cursor.getColumnIndex("b_is_delivered");
        	final int coupon_desc_idx = cursor.getColumnIndex("Coupon_Desc");
        	
        	                
            TableLayout table = (TableLayout) this.getView().findViewById(R.id.history_table);
    		// Rows from the previous load are removed first, so a reload or refresh does not
    		// append duplicates under the old ones.
    		table.removeAllViewsInLayout();

            int textSizeValue = this.getActivity().getResources().getDimensionPixelSize(R.dimen.confirm_text_size);
            Log.d("KrungSiam", "HistoryFragment - textSizeValue: " + textSizeValue);
    		// Add table header
    		addHeader(table, textSizeValue);
    		MainUtils.addTableSeparator(getActivity(), table);
            
        	// A delivered cursor can arrive already moved, so it is rewound to before the first
        	// row; the first moveToNext then lands on row 0.
        	cursor.moveToPosition(-1);
        	
        	// moveToNext is tested before the counter, so the loop ends on the last row or after
        	// ten rows, whichever comes first; with the descending sort these are the ten newest
        	// orders.
        	for (int i = 0; cursor.moveToNext() && i < 10; i++)
            {
                // Create a new table row.

                TableRow tableRow = new TableRow(getActivity());
                tableRow.setPadding(0, 10, 0, 10);
                table.addView(tableRow);
                
                // Values are read into final locals now because the click listener runs later,
                // when the cursor has moved on or been replaced.
                final String orderDate = cursor.getString(order_date_idx);
                TextView tv = new TextView(getActivity());
    			tv.setText(orderDate);
    			tv.setPadding(3, 0, 20, 0);
    			tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizeValue);
    			tv.setTextColor(getResources().getColor(R.color.label_text));
    			tableRow.addView(tv);
    			
    			final String orderNo = cursor.getString(c_order_no_idx);
    			tv = new TextView(getActivity());
    			tv.setText(orderNo);
    			tv.setPadding(0, 0, 10, 0);
    			tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizeValue);
    			tv.setTextColor(getResources().getColor(R.color.label_text));
    			tableRow.addView(tv);

    			final double total = cursor.getDouble(n_customer_total_idx);
    			
    			// The price column shows the customer total plus the tip, e.g. 25.00 + 3.50 shows
    			// 28.50; the Order built on click gets total and tipAmt as separate values.
    			double grandTotal = total + cursor.getDouble(n_tip_amt_idx);
    			tv = new TextView(getActivity());
    			tv.setText(MainUtils.toString(grandTotal));
    			tv.setPadding(0, 0, 10, 0);
    			tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizeValue);
    			tv.setTextColor(getResources().getColor(R.color.label_text));
    			tableRow.addView(tv);
                
                final String rcvName = cursor.getString(c_rcv_name_idx);
    			final double subTotal = cursor.getDouble(n_sub_total_idx);    			
    			final double taxPercent = cursor.getDouble(n_tax_precent_idx);
    			final double taxAmt = cursor.getDouble(n_tax_amt_idx);
    			final double deliveryCharge = cursor.getDouble(n_delivery_charge_idx);
    			final double tipAmt = cursor.getDouble(n_tip_amt_idx);
    			final int couponId = cursor.getInt(couponid_idx);
    			final int isDelivery = cursor.getInt(b_delivery_idx);
    			final String couponDesc = cursor.getString(coupon_desc_idx);
    			
    			// Tapping any row opens that order's summary, using only the values captured for
    			// that row.
    			tableRow.setOnClickListener(new View.OnClickListener() {
    				@Override
					public void onClick(View v) {
    					
    					// This query runs on the main thread at click time and binds orderNo as a
    					// selection argument; a null sort leaves item order to the provider.
    					Cursor c = HistoryFragment.this.getActivity().getContentResolver().query(RestaurantContentProvider.ORDER_ITEM_URI, ConfirmFragment.ORDER_PROJECTION, 
    							"c_order_no = ?", 
    	            	        new String[]{orderNo},
    	            	        null); // with no order

                    	final int id_idx = c.getColumnIndex("_id");                    
                    	final int i_menu_id_idx = c.getColumnIndex("i_menu_id");
                    	final int c_menu_name_idx = c.getColumnIndex("c_menu_name");
                    	final int i_item_no_idx = c.getColumnIndex("i_item_no");
                    	final int c_item_name_idx = c.getColumnIndex("c_item_name");
                    	final int c_item_description_idx = c.getColumnIndex("c_item_description");
                    	final int n_unit_price_idx = c.getColumnIndex("n_unit_price");
                    	final int c_item_option_idx = c.getColumnIndex("c_item_option");
                    	final int i_quantity_idx = c.getColumnIndex("i_quantity");
                    	final int c_selected_item_option_idx = c.getColumnIndex("c_selected_item_option");
                    	final int n_item_toal_price_idx = c.getColumnIndex("n_item_total_price");
                    	final int c_special_order_idx = c.getColumnIndex("c_special_order");                    	

                        // The array is sized from the row count, so each row fills exactly one
                        // slot, in the order given by itemCount.
                        OrderItem[] items = new OrderItem[c.getCount()];
                        int itemCount = 0;        
                        
                        c.moveToPosition(-1);
                        while (c.moveToNext()) {
                        	OrderItem item = new OrderItem(c.getInt(id_idx), c.getInt(i_menu_id_idx), c.getString(c_menu_name_idx), c.getInt(i_item_no_idx), 
                        			c.getString(c_item_name_idx), c.getString(c_item_description_idx), c.getDouble(n_unit_price_idx), c.getString(c_item_option_idx), c.getInt(i_quantity_idx), 
                        			c.getString(c_selected_item_option_idx), c.getDouble(n_item_toal_price_idx) , c.getString(c_special_order_idx), "");
                        	items[itemCount] = item;
                        	itemCount++;
                        }        
                        // The cursor can be closed here because every value has already been
                        // copied into the OrderItem objects.
                        c.close();
                        
                        // total is passed without the tip, and tipAmt is passed as its own
                        // argument.
                        Order orderMain = new Order(items, subTotal, taxPercent, taxAmt, deliveryCharge, total, tipAmt, couponId, isDelivery, orderNo);                    	
                        orderMain.setCouponDesc(couponDesc);
                        
                        SummaryFragment summaryFragment = new SummaryFragment();
                        Bundle args = new Bundle();
                        // SummaryFragment receives the order number, date text, receiver name and
                        // the parcelable Order under these keys, and the history flag is set to
                        // true.
                        args.putString("com.caldetro.krungsiam.order_no", orderNo);
                        args.putString("com.caldetro.krungsiam.order_time", orderDate);
                        args.putString("com.caldetro.krungsiam.order_name", rcvName);
                        args.putParcelable("com.caldetro.krungsiam.order", orderMain);
                        args.putBoolean("com.caldetro.krungsiam.history", true);
                        summaryFragment.setArguments(args);
                        
                        // The summary is pushed under the "History" key through mActivity.
                        mActivity.pushFragments("History", summaryFragment, true, true);                        
					}                	
				});
            	  
    			// Add separator
    			MainUtils.addTableSeparator(getActivity(), table);
            }
        }
		else
		{
			noHistoryTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds one bold row with three cells, date, order number and price, in the same order and
	 * text size as the data rows so the columns line up.
	 */
	private void addHeader(TableLayout table, int textSizeValue) {
		TableRow tableRow = new TableRow(getActivity());
		table.addView(tableRow);
		
		// Date column header
		tableRow.setPadding(0, 10, 0, 10);
		TextView tv = new TextView(getActivity());
		tv.setText(R.string.date);
		tv.setPadding(3, 0, 20, 0);
		tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizeValue);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextColor(getResources().getColor(R.color.title_text));
		tableRow.addView(tv);
		
		// Order no. column header
		tv = new TextView(getActivity());
		tv.setText(R.string.order_no);
		tv.setPadding(5, 0, 10, 0);

		tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizeValue);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextColor(getResources().getColor(R.color.title_text));
		tableRow.addView(tv);

		// Price column header
		tv = new TextView(getActivity());
		tv.setText(R.string.price);
		tv.setPadding(0, 0, 10, 0);
		tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizeValue);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextColor(getResources().getColor(R.color.title_text));
		tableRow.addView(tv);
	}	

	/**
	 * Rows hold copied strings and numbers, not the cursor, so there is nothing to release when
	 * the loader resets.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	} 
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The history menu is inflated before calling super.
		inflater.inflate(R.menu.history, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Refresh uses the same destroy-then-init step as onStart to force a new query; the
	        // case has no break, so control goes on to the super call and its result is returned.
	        case R.id.menu_refresh:
	            getLoaderManager().destroyLoader(0);
	            getLoaderManager().initLoader(0, null, this);
	    }
	    
	    return super.onOptionsItemSelected(item);

	}
}
