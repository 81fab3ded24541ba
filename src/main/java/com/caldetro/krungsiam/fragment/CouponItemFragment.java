/*
 * Shows a dine-in coupon's image and lets the user redeem it. onStart reads the coupon id,
 * description, remaining count and image path from the arguments set by CouponFragment. It sets
 * the title from the remaining count and starts an AsyncTask that loads the image through Glide
 * behind a progress dialog. The redeem menu item passes the id and description on to
 * RedeemFragment, and the back item pops this fragment.
 */
package com.caldetro.krungsiam.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;

import java.util.concurrent.ExecutionException;

public class CouponItemFragment extends BaseFragment {

	/**
	 * Kept from the arguments in onStart so that redeem can forward them.
	 */
	private int couponId;
	private String description;

	private ImageView coupon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.coupon_item, container, false);
	}

	public void onStart() {
		super.onStart();

		Bundle b = getArguments();

		// A missing id or remaining count reads as 0.
		couponId = b.getInt(CouponFragment.KEY_COUPON_ID, 0);
		description = b.getString(CouponFragment.KEY_COUPON_DESCRIPTION);
		int remaining = b.getInt(CouponFragment.KEY_COUPON_REMAINING, 0);
		String title = "";
		// For example, remaining 3 gives "3 Remaining", while 0 or less leaves the title empty.
		if (remaining > 0) {
			title = "" + remaining + " Remaining";
		}
		getActivity().setTitle(title);
		String path = b.getString(CouponFragment.KEY_COUPON_PATH);

		coupon = (ImageView) getView().findViewById(R.id.coupon);
		new DownloadImageTask().execute(path);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.redeem, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Requires onStart to have run first, since it forwards the fields filled there.
	 */
	private void redeem() {
		RedeemFragment redeemFragment = new RedeemFragment();
		Bundle args = new Bundle();
		args.putInt(CouponFragment.KEY_COUPON_ID, couponId);
		args.putString(CouponFragment.KEY_COUPON_DESCRIPTION, description);
		redeemFragment.setArguments(args);
		mActivity.pushFragments("Coupon", redeemFragment, true,
				true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back_redeem:
			mActivity.popFragments();
			break;
		case R.id.menu_redeem:
			redeem();
			// Returns true at once to mark the item handled without calling super.
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ProgressDialog progressDialog;

		protected Bitmap doInBackground(String... urls) {
			Log.d("KrungSiam", "URL = " + urls[0]);
			Bitmap result = null;

			try {
				// get() blocks the worker thread until the load ends; any exception is logged and
				// the method returns null.
				result = Glide.with(getActivity().getApplicationContext())
						.load(urls[0])
						.asBitmap()
						.into(-1, -1)
						.get();
			} catch (ExecutionException ee) {
				Log.e("KrungSiam", ee.getMessage());
			} catch (InterruptedException ie) {
				Log.e("KrungSiam", ie.getMessage());
			} catch (Exception e) {
				Log.e("KrungSiam", "Cannot fetch coupon image " + urls[0], e);
			}

			return result;
		}

		protected void onPreExecute() {

			// Indeterminate and not cancelable by the user; the listener cancels the task and
			// leaves the screen if the dialog is cancelled.
			progressDialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.please_wait), true,
					false, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
							mActivity.popFragments();
						}
					});

		}

		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread. A null bitmap gives a toast, and otherwise the image is
			// shown.
			progressDialog.dismiss();

			if (result == null) {
				Log.d("KrungSiam", "onPostExecute - result is not null");
				Toast.makeText(getActivity(), R.string.image_not_available,
						Toast.LENGTH_SHORT).show();
			} else {
				coupon.setImageBitmap(result);
			}
		}

	}
}
