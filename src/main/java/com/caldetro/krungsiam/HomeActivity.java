/*
 * Shows the home layout full screen and routes the back key through its fragments. A fragment
 * tagged "Summary" handles it first, then one tagged "RedeemCoupon". The activity's default back
 * behaviour runs only when neither is present and no fragment sits in R.id.tabs_fragment.
 */
package com.caldetro.krungsiam;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.caldetro.krungsiam.fragment.RedeemFragment;
import com.caldetro.krungsiam.fragment.SummaryFragment;
import com.caldetro.krungsiam.fragment.TabsFragment;

public class HomeActivity extends FragmentActivity {

	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.home);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		TabsFragment tabsFragment = (TabsFragment) fm.findFragmentById(R.id.tabs_fragment);
		
		SummaryFragment sumFragment = (SummaryFragment) fm.findFragmentByTag("Summary");
		RedeemFragment redeemFragment = (RedeemFragment) fm.findFragmentByTag("RedeemCoupon");
		
	    // Order matters: when both tagged fragments exist, only Summary receives the press. With
	    // only the tabs fragment present, no branch runs and the press is consumed silently.
	    if (sumFragment != null) {
	    	sumFragment.onBackPressed();
	    } 
	    else if (redeemFragment != null) {
	    	redeemFragment.onBackPressed();
	    }
	    else if (tabsFragment == null) { 
			super.onBackPressed();
		}
	}
}
