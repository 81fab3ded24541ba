package com.caldetro.krungsiam;

import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;

import com.caldetro.krungsiam.base.AppMainTabActivity;
import com.caldetro.krungsiam.datasource.BusinessHourDataSource;
import com.caldetro.krungsiam.datasource.CouponDataSource;
import com.caldetro.krungsiam.datasource.HourDataSource;
import com.caldetro.krungsiam.datasource.OrderItemDataSource;
import com.caldetro.krungsiam.datasource.WSDBUpdateDataSource;
import com.caldetro.krungsiam.util.DBUtility;
import com.caldetro.krungsiam.util.MapUtility;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** What the job tests share: the tab screen, and waiting for the app's background web-service calls. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/**
	 * Forgets the app's shared data sources: each keeps the context, and so the database, of the
	 * first test that used it, while every test gets a new application and database.
	 */
	public static void resetDataSources() throws IllegalAccessException {
		for (Class<?> type : new Class<?>[] { DBUtility.class, MapUtility.class, CouponDataSource.class,
				WSDBUpdateDataSource.class, OrderItemDataSource.class, HourDataSource.class,
				BusinessHourDataSource.class }) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds; background tasks post their answers there. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Opens the app's tab screen, as Guest does, and selects the tab at that position. */
	public static AppMainTabActivity openTab(int position) {
		AppMainTabActivity activity = Robolectric.buildActivity(AppMainTabActivity.class).setup().get();
		activity.setCurrentTab(position);
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The fragment the tab screen shows now. */
	public static Fragment shown(AppMainTabActivity activity) {
		ShadowLooper.idleMainLooper();
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}
}
