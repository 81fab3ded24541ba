package com.caldetro.krungsiam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import com.caldetro.krungsiam.base.AppMainTabActivity;
import com.caldetro.krungsiam.fragment.GuestFragment;
import com.caldetro.krungsiam.fragment.HistoryFragment;
import com.caldetro.krungsiam.fragment.HomeFragment;
import com.caldetro.krungsiam.fragment.MenuFragment;
import com.caldetro.krungsiam.fragment.MoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void guestOpensTheFiveTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.guest).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AppMainTabActivity.class.getName(), next.getComponent().getClassName());

		AppMainTabActivity tabs = Robolectric.buildActivity(AppMainTabActivity.class, next).setup().get();
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		assertEquals(5, host.getTabWidget().getTabCount());
		Class<?>[] expected = { HomeFragment.class, MenuFragment.class, GuestFragment.class,
				HistoryFragment.class, MoreFragment.class };
		for (int i = 0; i < 5; i++) {
			tabs.setCurrentTab(i);
			ShadowLooper.idleMainLooper();
			Fragment shown = tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
			assertTrue(expected[i].getSimpleName() + " at " + i, expected[i].isInstance(shown));
		}
	}
}
