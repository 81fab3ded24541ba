/*
 * Inflates the guest layout and decides the back button's visibility from the arguments once, when
 * the view is created.
 */
package com.caldetro.krungsiam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;

/**
 * Asks a guest to register. The back button shows only when the arguments ask for it
 * (KEY_IS_BACKBUTTONSHOWN, as MoreFragment sets it); tabs open it without arguments.
 */
public class GuestFragment extends BaseFragment {

	/**
	 * Private, so any caller that sets the flag has to use this same string value.
	 */
	private static final String KEY_IS_BACKBUTTONSHOWN = "com.caldetro.krungsiam.is_backbuttonshown";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.guest, container, false);
		Bundle args = getArguments();
		Button back = (Button) view.findViewById(R.id.guest_back);
		// Missing arguments and a missing key both count as false, so the button stays hidden.
		if (args != null && args.getBoolean(KEY_IS_BACKBUTTONSHOWN, false)) {
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.popFragments();
				}
			});
		} else {
			// GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
			back.setVisibility(View.GONE);
		}
		return view;
	}
}
