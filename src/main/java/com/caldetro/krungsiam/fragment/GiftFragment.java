/*
 * Shows the list of gifts, which is fetched on a background thread, and opens one gift when its
 * row is tapped. onStart creates a Handler and a single-thread executor, shows a progress dialog
 * and submits a GiftTask that is given this fragment. setGiftResponse and getNoData post their
 * work to that Handler, so they can be called from the worker; they close the dialog and then
 * either fill the list or show a toast. A tapped row's id, description, path and amount go in a
 * Bundle to a GiftItemFragment. onStop shuts the executor down, and the next onStart creates a new
 * one.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.model.Gift;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.Utility;
import com.caldetro.krungsiam.webservice.GiftTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class GiftFragment extends BaseFragment {
	private ListView giftList;
	private Handler guiThread;
	private ExecutorService wsExecutor;
	private Future<?> wsFuture;
	private ProgressDialog dialog;

	/**
	 * Only setGiftResponse assigns this array, and the item click indexes it by row position, so
	 * row N is always gifts[N].
	 */
	private Gift[] gifts;

	/**
	 * These argument keys are read back by GiftItemFragment and GiftRedeemFragment.
	 */
	public static final String KEY_GIFT_ID = "com.caldetro.krungsiam.giftid";
	public static final String KEY_GIFT_DESCRIPTION = "com.caldetro.krungsiam.giftdescription";
	public static final String KEY_GIFT_PATH = "com.caldetro.krungsiam.giftpath";
	public static final String KEY_GIFT_AMOUNT = "com.caldetro.krungsiam.giftamount";

	private static class GiftListAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final Gift[] gifts;

		public GiftListAdapter(Context context, Gift[] gifts) {
			// The backing array is all nulls and only its length counts: three gifts give three
			// rows. getView reads each row's text from the gifts array by position.
			super(context, R.layout.menu_det, new String[gifts.length]);
			this.context = context;
			this.gifts = gifts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is ignored.
			View rowView = inflater.inflate(R.layout.menu_det, parent, false);
			TextView textViewDesc = (TextView) rowView.findViewById(R.id.menu_det_1);
			textViewDesc.setText(gifts[position].getDescription());
			TextView textViewValidity = (TextView) rowView.findViewById(R.id.menu_det_2);
			textViewValidity.setText(gifts[position].getValidity());
			return rowView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.gift, container, false);
	}

	@Override
	public void onStop() {
		super.onStop();
		// shutdown lets a task that is already running finish, but any later submit is rejected.
		// This is why onStart builds a new executor each time.
		wsExecutor.shutdown();
	}

	@Override
	public void onStart() {
		super.onStart();

		getActivity().setTitle("Gift List");
		// A Handler created here, on the main thread, runs posted work on the main thread.
		guiThread = new Handler();
		wsExecutor = Executors.newSingleThreadExecutor();
		// Calling this before giftList is looked up is fine: results arrive through a post, which
		// runs only after onStart returns, and by then giftList is set.
		getGifts();

		giftList = (ListView) getView().findViewById(R.id.gift_list);
		giftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Gift gift = gifts[position];
				GiftItemFragment fragment = new GiftItemFragment();
				Bundle args = new Bundle();
				args.putInt(KEY_GIFT_ID, gift.getCouponId());
				args.putString(KEY_GIFT_DESCRIPTION, gift.getDescription());
				args.putString(KEY_GIFT_PATH, gift.getCouponPath());
				args.putDouble(KEY_GIFT_AMOUNT, gift.getAmount());
				fragment.setArguments(args);

				mActivity.pushFragments("More", fragment, true, true);
			}
		});
	}

	private void getGifts() {
		dialog = ProgressDialog
				.show(getActivity(), "", "Loading gift, Please wait..", true);

		// wsFuture outlives onStop, so a task still pending from an earlier start is interrupted
		// before a new one is sent.
		if (wsFuture != null) {
			wsFuture.cancel(true);
		}
		try {
			// The task gets the restaurant id and the unique ID stored in shared preferences. It
			// also gets this fragment, so it can call back into setGiftResponse or getNoData.
			GiftTask task = new GiftTask(this, GeneralSettings.RESTAURANT_ID, Login.getUniqueID(Utility
					.getSharedPreferences(getActivity())));
			wsFuture = wsExecutor.submit(task);
		} catch (RejectedExecutionException e) {
			// The rejection is only logged, and no request is made.
			Log.d("KrungSiam", "RejectedExecutionException", e);
		}
	}

	public void getNoData() {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				// A screen left while loading (its activity gone) has nothing to show this on.
				if (!isAdded()) {
					return;
				}
				dialog.dismiss();
				Toast.makeText(GiftFragment.this.getActivity(), "No Gift Certificates available at this time",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	public void setGiftResponse(final Gift[] gifts) {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				dialog.dismiss();
				// The array is replaced before the adapter is set, so clicks on the new rows index
				// the matching gifts.
				GiftFragment.this.gifts = gifts;
				giftList.setAdapter(new GiftListAdapter(GiftFragment.this.getActivity(), gifts));
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.more, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_back_to_more:
			// After popping, the result of the superclass method is still returned, whichever item
			// was chosen.
			mActivity.popFragments();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
