/*
 * Lists the restaurant's coupons, loaded by a CouponTask on a background executor, and opens a
 * detail screen for a tapped coupon. onStart creates the main-thread Handler and a fresh executor,
 * then getCoupons shows a progress dialog and submits the task, which is given this fragment. The
 * public callbacks setCouponResponse and getNoData can be called from any thread: they post to the
 * Handler, dismiss the dialog, update CouponDataSource and rebuild or leave the list. Coupons are
 * flattened into CouponContainer rows: named header rows with no coupon, and coupon rows with an
 * empty name. Both the adapter and the click handler read these rows by position from the same
 * list.
 */
package com.caldetro.krungsiam.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.datasource.CouponDataSource;
import com.caldetro.krungsiam.model.Coupon;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.Utility;
import com.caldetro.krungsiam.webservice.CouponTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class CouponFragment extends BaseFragment {

	/**
	 * Bundle argument keys that the detail fragments read back with the same constants.
	 */
	public final static String KEY_COUPON_ID = "com.caldetro.krungsiam.couponid";
	public final static String KEY_COUPON_DESCRIPTION = "com.caldetro.krungsiam.coupondescription";
	public final static String KEY_COUPON_PATH = "com.caldetro.krungsiam.couponpath";
	public final static String KEY_COUPON_REMAINING = "com.caldetro.krungsiam.couponremaining";

	private ListView couponList;
	/**
	 * Null until the first response is posted; the click listener indexes it with the same
	 * positions the adapter shows.
	 */
	private List<CouponContainer> couponContainerList;

	private ExecutorService wsExecutor;
	private Future<?> wsFuture;
	/**
	 * Created in onStart on the main thread, so runnables posted from the task's thread run on the
	 * UI thread.
	 */
	private Handler guiThread;
	/**
	 * Shown by getCoupons and dismissed by whichever response callback runs first.
	 */
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.coupon, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.coupon, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_coupon_instruction:
			mActivity.pushFragments("Coupon",
					new CouponInstructionFragment(), true, true);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// shutdown rejects new submissions but lets an already running CouponTask finish; the next
		// onStart builds a new executor.
		wsExecutor.shutdown();
	}

	public void onStart() {
		super.onStart();

		getActivity().setTitle("Coupon List");
		guiThread = new Handler();
		// A new single-thread executor is made on every onStart, so requests submitted to it run
		// one at a time; onStop shuts it down.
		wsExecutor = Executors.newSingleThreadExecutor();
		// Must follow the executor's creation, because getCoupons submits to wsExecutor.
		getCoupons();

		couponList = (ListView) getView().findViewById(R.id.coupon_list);
		couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				CouponContainer couponContainer = couponContainerList
						.get(position);
				Coupon coupon = couponContainer.getCoupon();

				// Header rows carry no coupon
				if (coupon == null) {
					return;
				}

				// Uses the same split as getCouponContainer: for example, value 0 with minimum 50
				// opens the take-out screen, while value 0 with minimum 0 opens
				// CouponItemFragment.
				if (coupon.getCouponValue() > 0 || coupon.getMinimumValue() > 0) {
					CouponItemForTakeOutFragment couponItemForTakeOutFragment = new CouponItemForTakeOutFragment();
					Bundle args = new Bundle();
					args.putInt(KEY_COUPON_ID, coupon.getCouponId());
					args.putString(KEY_COUPON_DESCRIPTION,
							coupon.getDescription());
					args.putString(KEY_COUPON_PATH, coupon.getCouponPath());
					args.putInt(KEY_COUPON_REMAINING, coupon.getRemaining());
					couponItemForTakeOutFragment.setArguments(args);
					mActivity.pushFragments("Coupon",
							couponItemForTakeOutFragment, true, true);
				} else {
					CouponItemFragment couponItemFragment = new CouponItemFragment();
					Bundle args = new Bundle();
					args.putInt(KEY_COUPON_ID, coupon.getCouponId());
					args.putString(KEY_COUPON_DESCRIPTION,
							coupon.getDescription());
					args.putString(KEY_COUPON_PATH, coupon.getCouponPath());
					args.putInt(KEY_COUPON_REMAINING, coupon.getRemaining());
					couponItemFragment.setArguments(args);
					mActivity.pushFragments("Coupon",
							couponItemFragment, true, true);
				}

			}

		});
	}

	private void getCoupons() {
		// The indeterminate dialog is shown before the task starts, so the UI is blocked until a
		// callback dismisses it.
		dialog = ProgressDialog.show(getActivity(), "",
				"Loading coupon, Please wait..", true);
		// Interrupt running task (if any)
		if (wsFuture != null) {
			// cancel(true) interrupts the thread if the earlier task is still running; a finished
			// future is unaffected.
			wsFuture.cancel(true);
		}
		try {
			CouponTask couponTask = new CouponTask(CouponFragment.this,
					GeneralSettings.RESTAURANT_ID,
					Login.getUniqueID(Utility.getSharedPreferences(getActivity())));
			// If the executor is already shut down, submit throws RejectedExecutionException; the
			// exception is only logged, and no task is started.
			wsFuture = wsExecutor.submit(couponTask);
		} catch (RejectedExecutionException e) {
			Log.d("KrungSiam", "RejectedExecutionException", e);
		}
	}

	/**
	 * Posted to the main thread: it clears every stored coupon and shows a toast, but it does not
	 * touch the list adapter.
	 */
	public void getNoData() {
		guiThread.post(new Runnable() {
			public void run() {
				// A screen left while loading (its activity gone) has nothing to show this on.
				if (!isAdded()) {
					return;
				}
				dialog.dismiss();
				CouponDataSource.defaultCoupon(getActivity())
						.deleteAllCouponDirectly();
				Toast.makeText(getActivity(),
						"No Coupon available at this time", Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * coupons must be non-null because its length is read. A non-empty array is first stored in
	 * CouponDataSource and then shown. An empty array shows a single message row instead, and it
	 * leaves stored coupons as they are.
	 */
	public void setCouponResponse(final Coupon[] coupons) {
		guiThread.post(new Runnable() {
			public void run() {
				if (!isAdded()) {
					return;
				}
				dialog.dismiss();

				if (coupons.length > 0) {
					CouponDataSource.defaultCoupon(getActivity()).insertCoupons(
							coupons);
					couponContainerList = getCouponContainer(coupons);
					couponList.setAdapter(new NewCouponListAdapter(getActivity(),
							couponContainerList));
				} else {
					couponContainerList = getNoCouponContainer();
					couponList.setAdapter(new NewCouponListAdapter(getActivity(),
							couponContainerList));
				}

			}
		});
	}

	/**
	 * The single row has a name and no coupon, so it is drawn as a header and ignored by the click
	 * handler.
	 */
	private List<CouponContainer> getNoCouponContainer() {
		List<CouponContainer> couponMapContainerList = new ArrayList<CouponContainer>();
		CouponContainer cc = new CouponContainer("No coupon available at this time", null);
		couponMapContainerList.add(cc);
		return couponMapContainerList;
	}

	/**
	 * Splits the coupons into two groups, each with a header that appears only if the group is
	 * non-empty, and keeps the input order within each group. For example, A(0,0), B(10,0), C(0,0)
	 * gives [Dine-in header, A, C, Take-out header, B].
	 */
	private List<CouponContainer> getCouponContainer(Coupon[] coupons) {

		List<CouponContainer> couponMapContainerList = new ArrayList<CouponContainer>();
		List<Coupon> dineInCouponList = new ArrayList<Coupon>();
		List<Coupon> inAppCouponList = new ArrayList<Coupon>();

		for (Coupon coupon : coupons) {
			if (coupon.getCouponValue() == 0 && coupon.getMinimumValue() == 0) {
				dineInCouponList.add(coupon);
			} else {
				inAppCouponList.add(coupon);
			}
		}

		if (dineInCouponList.size() > 0) {
			CouponContainer ccHeader = new CouponContainer(
					"Dine-in Coupons", null);
			couponMapContainerList.add(ccHeader);

			for (Coupon c : dineInCouponList) {
				CouponContainer cc = new CouponContainer("", c);
				couponMapContainerList.add(cc);
			}
		}

		if (inAppCouponList.size() > 0) {
			CouponContainer ccHeader = new CouponContainer(
					"Take-out/ Delivery Coupons", null);
			couponMapContainerList.add(ccHeader);
			for (Coupon c : inAppCouponList) {
				CouponContainer cc = new CouponContainer("", c);
				couponMapContainerList.add(cc);
			}
		}

		return couponMapContainerList;
	}

	/**
	 * One list row: a non-empty name marks a header, and an empty name with a coupon marks a
	 * coupon row.
	 */
	private class CouponContainer {
		String name;

		Coupon coupon;

		public CouponContainer(String name, Coupon coupon) {
			super();
			this.name = name;
			this.coupon = coupon;
		}

		public String getName() {
			return name;
		}

		public Coupon getCoupon() {
			return coupon;
		}

	}

	/**
	 * Renders CouponContainer rows as either a header or a coupon detail row.
	 */
	private class NewCouponListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<CouponContainer> couponContainerList;

		public NewCouponListAdapter(Context context,
				List<CouponContainer> couponContainerList) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.couponContainerList = couponContainerList;
		}

		@Override
		public int getCount() {
			// A null list yields zero rows rather than throwing.
			return (couponContainerList == null) ? 0 : couponContainerList
					.size();
		}

		@Override
		public Object getItem(int position) {
			return couponContainerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id; rows have no stable identity of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			System.out.println("getView " + position + " " + convertView);
			CouponContainer couponContainer = couponContainerList.get(position);
			View rowView;

			// A row's kind is chosen by name length, so a coupon row's name must be empty but not
			// null. A header shows its name, and a coupon row shows the description and validity.
			if (couponContainer.getName().length() > 0) {
				rowView = inflater.inflate(R.layout.option_header_row, null);
				TextView tv = (TextView) rowView
						.findViewById(R.id.option_header_title);
				tv.setText(couponContainer.getName());
			} else {
				Coupon coupon = couponContainer.getCoupon();
				rowView = inflater.inflate(R.layout.menu_det, parent, false);

				TextView menuDet1 = (TextView) rowView
						.findViewById(R.id.menu_det_1);
				menuDet1.setText(coupon.getDescription());

				TextView menuDet2 = (TextView) rowView
						.findViewById(R.id.menu_det_2);
				menuDet2.setText(coupon.getValidity());
			}

			return rowView;
		}

	}

}
