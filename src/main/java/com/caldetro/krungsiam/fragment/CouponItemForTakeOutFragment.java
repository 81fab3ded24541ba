/*
 * Shows a take-out coupon's image. onStart reads the image path from the arguments set by
 * CouponFragment and starts an AsyncTask. The task shows a progress dialog, loads a Bitmap through
 * Glide on a background thread, and then sets it on the ImageView or shows a toast if the load
 * failed. The menu's back item pops this fragment.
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

public class CouponItemForTakeOutFragment extends BaseFragment {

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

		String path = b.getString(CouponFragment.KEY_COUPON_PATH);

		coupon = (ImageView) getView().findViewById(R.id.coupon);
		// A new task is started on each onStart, so returning to this screen reloads the image.
		new DownloadImageTask().execute(path);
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
			mActivity.popFragments();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ProgressDialog progressDialog;

		protected Bitmap doInBackground(String... urls) {
			Log.d("KrungSiam", "CouponItemForTakeOutFragment - URL = " + urls[0]);
			Bitmap result = null;
			try {
				// get() blocks this background thread until Glide finishes. Any failure is logged
				// and leaves result null.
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

			// The dialog is indeterminate and has cancelable set to false, so the user cannot
			// dismiss it. Its cancel listener cancels the task and pops this fragment.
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
			// Runs on the main thread after a load that was not cancelled. A null result, meaning
			// a failed load, produces a toast instead of an image.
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
