package com.caldetro.krungsiam;

import android.app.Activity;

/**
 * Action bar helper of an activity; it keeps the activity it was made for.
 */
public class ActionBarHelper {

	protected Activity mActivity;

	protected ActionBarHelper(Activity activity) {
		mActivity = activity;
	}

	public static ActionBarHelper createInstance(Activity activity) {
		return new ActionBarHelper(activity);
	}
}
