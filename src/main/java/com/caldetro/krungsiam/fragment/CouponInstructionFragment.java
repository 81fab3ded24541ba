/*
 * Static instruction screen. Building the view sets the activity title and wires the back button
 * to pop the tab stack through mActivity.
 */
package com.caldetro.krungsiam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;

/**
 * Shows how coupons are used; Back returns to the coupon list.
 */
public class CouponInstructionFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle("Instruction");
		View view = inflater.inflate(R.layout.coupon_instruction, container, false);
		view.findViewById(R.id.instruction_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// mActivity is set only when the host is an AppMainTabActivity.
						mActivity.popFragments();
					}
				});
		return view;
	}
}
