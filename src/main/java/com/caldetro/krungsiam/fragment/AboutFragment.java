/*
 * Shows the restaurant's weekly business hours, with an options menu item that returns to the
 * previous screen. onCreate turns on the options menu and sets the title, onCreateView inflates
 * the about layout, and onStart fills the hours each time the fragment becomes visible. Each day's
 * text comes from BusinessHourDataSource.defaultHour, looked up by a day key from "1" to "7". The
 * menu item asks the hosting activity, through mActivity, to pop the fragment stack.
 */
package com.caldetro.krungsiam.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.datasource.BusinessHourDataSource;

public class AboutFragment extends BaseFragment {

	private Handler guiThread;

	private ScrollView scrollView;
	private LinearLayout headerLayout;

	private TextView txtRestaurantName;
	private TextView txtRestaurantAdd1;
	private TextView txtRestaurantAdd2;
	private TextView txtRestaurantPhone;

	private TextView txtMonday;
	private TextView txtTuesday;
	private TextView txtWednesday;
	private TextView txtThursday;
	private TextView txtFriday;
	private TextView txtSaturday;
	private TextView txtSunday;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		getActivity().setTitle("About");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		findViews();
	}

	/**
	 * Returns 28% of the default display's height in pixels, with the fraction dropped by the int
	 * cast; for a 1920-pixel-tall display, 1920 * 0.28 = 537.6 becomes 537.
	 */
	private int getHeaderHeight() {
		DisplayMetrics display = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(display);
		int height = display.heightPixels;
		Log.d("KrungSiam",
				String.format("AboutFragment - getHeaderHeight (real) = %d",
						height));
		height = (int) (height * 0.28);
		Log.d("KrungSiam",
				String.format("AboutFragment - getHeaderHeight (header) = %d",
						height));
		return height;
	}

	/**
	 * Returns 70% of the default display's height in pixels, truncated the same way; 1920 pixels
	 * gives 1344.
	 */
	private int getScrollViewHeight() {
		DisplayMetrics display = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(display);
		int height = display.heightPixels;
		Log.d("KrungSiam",
				String.format(
						"AboutFragment - getScrollViewHeight (real) = %d",
						height));
		height = (int) (height * 0.7);
		Log.d("KrungSiam",
				String.format(
						"AboutFragment - getScrollViewHeight (scrollview) = %d",
						height));
		return height;
	}

	/**
	 * Must run after onCreateView, because getView() returns the inflated layout only then;
	 * onStart meets that order. The keys "1" to "7" go to Monday through Sunday in the order the
	 * fields are assigned. The data source is fetched again for each day.
	 */
	private void findViews() {
		txtMonday = (TextView) getView().findViewById(R.id.txt_monday);
		txtTuesday = (TextView) getView().findViewById(R.id.txt_tuesday);
		txtWednesday = (TextView) getView().findViewById(R.id.txt_wednesday);
		txtThursday = (TextView) getView().findViewById(R.id.txt_thurday);
		txtFriday = (TextView) getView().findViewById(R.id.txt_friday);
		txtSaturday = (TextView) getView().findViewById(R.id.txt_saturday);
		txtSunday = (TextView) getView().findViewById(R.id.txt_sunday);

		txtMonday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("1"));
		txtTuesday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("2"));
		txtWednesday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("3"));
		txtThursday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("4"));
		txtFriday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("5"));
		txtSaturday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("6"));
		txtSunday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("7"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.more, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The back item pops this fragment, and the superclass result is returned in every case.
	 */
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
}
