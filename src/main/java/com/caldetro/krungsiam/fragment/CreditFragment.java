/*
 * Shows the credit screen with a hidden staff-login menu item. A long press on the action bar
 * reveals the item and stores a staff-login flag in shared preferences. onCreateOptionsMenu reads
 * that flag later and keeps the item visible once the flag is set. Choosing the item pushes
 * StaffLoginFragment onto the "More" stack.
 */
package com.caldetro.krungsiam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.util.Utility;

public class CreditFragment extends BaseFragment {

	/**
	 * Set in onCreateOptionsMenu; the long-press handler needs it to find the staff-login item.
	 */
	Menu myMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		getActivity().setTitle("Credit");

		// The title view has no id since Android 5; a long press on it reaches the action bar
		int actionBarId = getResources().getIdentifier("action_bar", "id",
				"android");
		getActivity().findViewById(actionBarId).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Returning true consumes the long press; the handler returns false when
						// the fragment has no activity.
						boolean isVisible = true;
						if (getActivity() != null) {
							MenuItem menu_staff_login = myMenu
									.findItem(R.id.menu_staff_login);
							menu_staff_login.setVisible(true);
							// Persisting the flag keeps the item visible when the menu is created
							// again.
							Login.setSharedPreferencesForStaffLogin(
									Utility.getSharedPreferences(getActivity()),
									true);
						} else {
							isVisible = false;
						}
						return isVisible;
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.credit, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		myMenu = menu;
		inflater.inflate(R.menu.credit, menu);

		// hide staff login unless the staffLogin flag is set
		boolean staffLoginFlag = Login
				.getStaffLoginFlag(Utility.getSharedPreferences(getActivity()));
		// The item stays visible by default from the menu resource, so it is hidden only when the
		// flag is unset.
		if (!staffLoginFlag) {
			MenuItem menu_staff_login = menu
					.findItem(R.id.menu_staff_login);
			menu_staff_login.setVisible(false);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back_to_more:
			mActivity.popFragments();
			break;
		case R.id.menu_staff_login:
			staffLogin();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void staffLogin() {
		StaffLoginFragment staffLoginFragment = new StaffLoginFragment();
		mActivity.pushFragments("More", staffLoginFragment,
				true, true);
	}

}
