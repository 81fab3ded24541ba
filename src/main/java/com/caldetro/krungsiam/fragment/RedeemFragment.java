/*
 * Redeem screen that runs its network request off the main thread. onStart reads the coupon id and
 * title from the arguments, binds the views and buttons, and creates a main-thread Handler and a
 * single-thread executor. redeem checks both fields, shows a progress dialog, cancels any earlier
 * request and submits a RedeemTask. The task answers through the IRedeemable callbacks, which post
 * to the Handler so the dialog and texts change on the main thread.
 */
package com.caldetro.krungsiam.fragment;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.model.IRedeemable;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.MapUtility;
import com.caldetro.krungsiam.util.Utility;
import com.caldetro.krungsiam.webservice.RedeemTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Redeems a dine-in coupon: redeemer name and code are sent with the coupon id and the last known
 * location. On success it returns to the coupon list; otherwise the server's message is shown.
 */
public class RedeemFragment extends BaseFragment implements IRedeemable {

	private EditText edtRedeemer;
	private EditText edtRedeemCode;
	private TextView tvRedeemResult;
	private int couponId;
	private ProgressDialog progressDialog;

	/**
	 * Created in onStart on the main thread, so the runnables posted to it run there.
	 */
	private Handler guiThread;
	/**
	 * One worker thread, so requests run one at a time in the order they are submitted.
	 */
	private ExecutorService wsExecutor;
	/**
	 * The last submitted request, kept so a new tap can cancel it.
	 */
	private Future<?> wsFuture;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.redeem_gift, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		Bundle args = getArguments();
		// A missing coupon id yields 0.
		couponId = args.getInt(CouponFragment.KEY_COUPON_ID, 0);
		getActivity().setTitle(args.getString(CouponFragment.KEY_COUPON_DESCRIPTION));

		edtRedeemer = (EditText) getView().findViewById(R.id.redeemer);
		edtRedeemCode = (EditText) getView().findViewById(R.id.redeem_code);
		tvRedeemResult = (TextView) getView().findViewById(R.id.redeem_result);
		getView().findViewById(R.id.redeem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				redeem();
			}
		});
		getView().findViewById(R.id.back_to_coupon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivity.popFragments(0);
			}
		});
		// Both are created anew on every start.
		guiThread = new Handler();
		wsExecutor = Executors.newSingleThreadExecutor();
	}

	private void redeem() {
		String theRedeemer = edtRedeemer.getText().toString();
		String theRedeemCode = edtRedeemCode.getText().toString();

		// Both fields are required; text made only of spaces still passes this check.
		if (theRedeemer.length() == 0 || theRedeemCode.length() == 0) {
			tvRedeemResult.setText(R.string.redeem_empty);
			return;
		}
		// Indeterminate, because true is passed; one of the callbacks dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(
				R.string.processing_please_wait), true);

		if (wsFuture != null) {
			// cancel(true) interrupts the earlier request if it is still running.
			wsFuture.cancel(true);
		}
		// The current location as MapUtility follows it; without one, 0, 0 is sent.
		double lat = 0;
		double lng = 0;
		Location location = MapUtility.defaultUtility().getCurrentLocation();
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
		}
		try {
			RedeemTask task = new RedeemTask(this, GeneralSettings.RESTAURANT_ID, couponId,
					Login.getUniqueID(Utility.getSharedPreferences(getActivity())),
					theRedeemCode, lat, lng, theRedeemer, "");
			// The task runs on the worker thread and reports through showRedeemError or
			// setRedeemResponse.
			wsFuture = wsExecutor.submit(task);
		} catch (RejectedExecutionException e) {
			Log.d("KrungSiam", "RejectedExecutionException", e);
		}
	}

	/**
	 * Called from the task's thread for a failed request.
	 */
	@Override
	public void showRedeemError() {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				// Dismissed first, so the dialog closes before the error text is shown.
				progressDialog.dismiss();
				tvRedeemResult.setText(R.string.redeem_error);
			}
		});
	}

	/**
	 * Called from the task's thread. Success shows the success text and returns to the coupon
	 * list; failure shows the server's message.
	 */
	@Override
	public void setRedeemResponse(final boolean isRedeemed, final String redeemMsg) {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				if (isRedeemed) {
					tvRedeemResult.setText(R.string.redeem_success);
					// The success text is set just before the coupon list is shown again.
					mActivity.popFragments(0);
				} else {
					// The server's message is shown exactly as received.
					tvRedeemResult.setText(redeemMsg);
				}
			}
		});
	}
}
