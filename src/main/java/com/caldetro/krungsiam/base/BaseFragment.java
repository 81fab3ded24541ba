/*
 * Gives subclasses typed access to the tab host captured in onAttach, which they use to push and
 * pop fragments. Subclasses that call mActivity directly therefore need an AppMainTabActivity
 * host.
 */
package com.caldetro.krungsiam.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. mActivity is the tab host when the fragment sits in an
 * AppMainTabActivity; under HomeActivity it stays null.
 */
public class BaseFragment extends Fragment {

    protected AppMainTabActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves the field unchanged, null on a new fragment.
        if (activity instanceof AppMainTabActivity) {
            mActivity = (AppMainTabActivity) activity;
        }
    }

    /**
     * Pops the current tab's stack. Returns false when there is no tab host to pop.
     */
    public boolean onBackPressed() {
        if (mActivity == null) {
            return false;
        }
        mActivity.popFragments();
        return true;
    }
}
