/*
 * Shows one gift's image and offers to redeem it. onStart reads the gift's id, description and
 * image path from the arguments GiftFragment set, then starts DownloadImageTask. The task shows a
 * cancellable progress dialog, fetches and decodes the image on a worker thread, and then shows
 * either the bitmap or a toast. The redeem menu item passes the id and description on to
 * GiftRedeemFragment.
 */
package com.caldetro.krungsiam.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GiftItemFragment extends BaseFragment {

	private int giftId;
	private String description;
	private ImageView giftImageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.gift_item, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		Bundle args = this.getArguments();
		// If no id was passed, 0 is used.
		giftId = args.getInt(GiftFragment.KEY_GIFT_ID, 0);
		description = args.getString(GiftFragment.KEY_GIFT_DESCRIPTION);
		String couponPath = args.getString(GiftFragment.KEY_GIFT_PATH);

		giftImageView = (ImageView) getView().findViewById(R.id.giftImageView);
		// The path must be a full URL. A null or malformed path makes the URL constructor throw,
		// the exception is caught, and the toast is shown.
		new DownloadImageTask().execute(couponPath);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.gift_redeem, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void redeem() {
		GiftRedeemFragment fragment = new GiftRedeemFragment();

		Bundle args = new Bundle();
		args.putInt(GiftFragment.KEY_GIFT_ID, giftId);
		args.putString(GiftFragment.KEY_GIFT_DESCRIPTION, description);
		fragment.setArguments(args);

		mActivity.pushFragments("More", fragment, true, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only redeem reports the item as handled on its own. Back, and any other item, falls
		// through to the superclass result.
		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.menu_back_giftredeem:
			mActivity.popFragments();
			break;
		case R.id.menu_giftredeem:
			redeem();
			ret = true;
			break;

		default:
			break;
		}
		return ret || super.onOptionsItemSelected(item);
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, around doInBackground on a worker
	 * thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ProgressDialog progressDialog;

		@Override
		protected Bitmap doInBackground(String... imgPaths) {
			// Only the first path is used.
			String imgPath = imgPaths[0];
			Bitmap bm = null;
			try {
				URL aURL = new URL(imgPath);
				URLConnection conn = aURL.openConnection();
				InputStream is = conn.getInputStream();
				bm = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				Log.e("KrungSiam", "Cannot fetch gift image " + imgPath, e);
			}
			return bm;
		}

		@Override
		protected void onPreExecute() {
			// Cancelling the dialog cancels the task with an interrupt and pops this screen. A
			// cancelled AsyncTask calls onCancelled rather than onPostExecute, so no toast
			// follows.
			progressDialog = ProgressDialog.show(GiftItemFragment.this.getActivity(), "",
					GiftItemFragment.this.getResources().getString(R.string.please_wait), true, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							DownloadImageTask.this.cancel(true);
							mActivity.popFragments();
						}
					});
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			progressDialog.dismiss();
			// null means either a failed fetch or a stream that BitmapFactory could not decode.
			if (result == null) {
				Toast.makeText(GiftItemFragment.this.getActivity(), "Cannot fetch gift image ",
						Toast.LENGTH_LONG).show();
				return;
			}
			giftImageView.setImageBitmap(result);
		}
	}
}
