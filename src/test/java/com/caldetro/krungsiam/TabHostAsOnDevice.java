package com.caldetro.krungsiam;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric, as on a device: Robolectric's ShadowTabHost
 * hands an out-of-range setCurrentTab to the listener and selects no tab on the first addTab.
 */
@Implements(TabHost.class)
public class TabHostAsOnDevice extends ShadowViewGroup {

	/** TabSpec's own code, too: it keeps the indicator and content that TabHost.addTab reads. */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecAsOnDevice {
	}
}
