/*
 * Factory for a stateless action bar helper, one per call.
 */
package com.caldetro.krungsiam;

import android.app.Activity;

/**
 * Action bar helper of an activity.
 */
public class ActionBarHelper {

	public static ActionBarHelper createInstance(Activity activity) {
		return new ActionBarHelper();
	}
}
