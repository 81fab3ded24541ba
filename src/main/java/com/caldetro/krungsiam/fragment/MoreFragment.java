/*
 * Shows a screen of buttons, each leading to another part of the app. The gift button goes to the
 * gift screen for a logged-in user. Otherwise it opens the guest screen with its back button shown
 * and a toast asking the user to register. The map button starts an activity, and the other
 * buttons push their fragments onto the stack tagged "More".
 */
package com.caldetro.krungsiam.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.caldetro.krungsiam.NewMyMapActivity;
import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.qrcode.ContactDetailFragment;
import com.caldetro.krungsiam.qrcode.QRScannerFragment;
import com.caldetro.krungsiam.util.Utility;

public class MoreFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.more, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Listeners are set on every start, replacing those set before. The buttons are found through
	 * the activity, so the fragment's layout must already be attached by onStart.
	 */
	@Override
	public void onStart() {
		super.onStart();

		getActivity().setTitle("More");

		Button giftButton = (Button) getActivity().findViewById(R.id.btn_gift);
		giftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Login state is read from the shared preferences on each tap, so a login made
				// elsewhere takes effect without recreating this screen.
				if (Login.isLogin(Utility
						.getSharedPreferences(getActivity()))) {
					
					mActivity.pushFragments("More", new GiftFragment(), true,
							true);

				} else {

					GuestFragment guestFragment = new GuestFragment();
					Bundle args = new Bundle();
					// The guest screen reads this flag from its arguments to show its back button.
					args.putBoolean(
							"com.caldetro.krungsiam.is_backbuttonshown",
							true);
					guestFragment.setArguments(args);
					mActivity.pushFragments("More", guestFragment, true, true);

					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.please_register_access_feature),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		Button mapButton = (Button) getActivity().findViewById(R.id.btn_map);
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The map opens as its own activity rather than as a fragment on the "More" stack.
				Intent intent = new Intent(getActivity(),
						NewMyMapActivity.class);
				startActivity(intent);
			}
		});

		Button aboutButton = (Button) getActivity()
				.findViewById(R.id.btn_about);
		aboutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AboutFragment aboutFragment = new AboutFragment();
				mActivity.pushFragments("More", aboutFragment, true, true);
			}
		});

		Button creditButton = (Button) getActivity().findViewById(
				R.id.btn_credit);
		creditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CreditFragment creditFragment = new CreditFragment();
				mActivity.pushFragments("More", creditFragment, true, true);
			}
		});
		
		Button qrScannerButton = (Button) getActivity().findViewById(R.id.btn_qrscanner);
		qrScannerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				QRScannerFragment qrScannerFragment = new QRScannerFragment();
				mActivity.pushFragments("More", qrScannerFragment, true, true);
			}
		});
		
		Button contactButton = (Button) getActivity().findViewById(R.id.btn_contactaccess);
		contactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ContactDetailFragment fragment = new ContactDetailFragment();
				mActivity.pushFragments("More", fragment, true, true);
			}
		});
	}
}
