/*
 * Hosts the app's five tabs, each keeping its own fragment stack in mStacks, while all tabs show
 * their fragment in the single realtabcontent container. Selecting a tab creates and pushes its
 * root fragment when its stack is empty, or shows the stack's top again; pushFragments and both
 * popFragments keep a stack and the displayed fragment in step through replace transactions.
 * Selecting the Menu tab also submits an HourTask to a single-thread executor, and setHourResponse
 * posts results to the main-thread handler, which stores the hours and shows the business-hours
 * check. A tap outside a focused text field clears its focus and hides the keyboard.
 */
package com.caldetro.krungsiam.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.datasource.HourDataSource;
import com.caldetro.krungsiam.fragment.CouponFragment;
import com.caldetro.krungsiam.fragment.GuestFragment;
import com.caldetro.krungsiam.fragment.HistoryFragment;
import com.caldetro.krungsiam.fragment.HomeFragment;
import com.caldetro.krungsiam.fragment.MenuFragment;
import com.caldetro.krungsiam.fragment.MoreFragment;
import com.caldetro.krungsiam.fragment.LoginRewardFragment;
import com.caldetro.krungsiam.model.Hour;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.Utility;
import com.caldetro.krungsiam.webservice.HourTask;

import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.DateTime;

@SuppressWarnings("deprecation")
public class AppMainTabActivity extends FragmentActivity {

    private TabHost mTabHost;
    /**
     * One fragment stack per tab name; the top element is the fragment that tab shows.
     */
    private HashMap<String, Stack<Fragment>> mStacks;
    /**
     * Tag of the selected tab; popFragments and onActivityResult act on its stack.
     */
    private String mCurrentTab;

    private ExecutorService wsExecutor;
    /**
     * Last submitted hours request, kept so the next Menu visit can cancel it.
     */
    private Future<?> wsFuture;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there.
     */
    private Handler guiThread;

    /**
     * Used both as tab tags and as mStacks keys, so each must match a key put in onCreate.
     */
    private static final String TAB_HOME = "Home";
    private static final String TAB_MENU = "Menu";
    private static final String TAB_COUPON = "Coupon";
    private static final String TAB_HISTORY = "History";
    private static final String TAB_MORE = "More";

    TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {

        public void onTabChanged(String tabId) {

            mCurrentTab = tabId;

            // An empty stack means the tab has no fragment yet, so a root fragment is created and
            // pushed; otherwise the existing top is shown again without pushing it twice.
            if (mStacks.get(tabId).size() == 0) {

                if (tabId.equals(TAB_HOME)) {
                    pushFragments(tabId, new HomeFragment(), false, true);
                } else if (tabId.equals(TAB_MENU)) {
                    pushFragments(tabId, new MenuFragment(), false, true);
                } else if (tabId.equals(TAB_COUPON)) {
                    whenClickCouponTab(tabId);
                } else if (tabId.equals(TAB_HISTORY)) {
                    pushFragments(tabId, new HistoryFragment(), false, true);
                } else if (tabId.equals(TAB_MORE)) {
                    pushFragments(tabId, new MoreFragment(), false, true);
                }
            } else {
                pushFragments(tabId, mStacks.get(tabId).lastElement(), false, false);
            }

            // Runs on every Menu selection, not only the first, so hours are requested on each
            // visit.
            if (tabId.equals(TAB_MENU)) {
                getHours();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main_tab_fragment_layout);

        // The tab listener reads mStacks, so the stacks are created before setupTabs adds the
        // tabs.
        mStacks = new HashMap<String, Stack<Fragment>>();

        mStacks.put(TAB_HOME, new Stack<Fragment>());
        mStacks.put(TAB_MENU, new Stack<Fragment>());
        mStacks.put(TAB_COUPON, new Stack<Fragment>());
        mStacks.put(TAB_HISTORY, new Stack<Fragment>());
        mStacks.put(TAB_MORE, new Stack<Fragment>());

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setOnTabChangedListener(listener);
        mTabHost.setCurrentTab(-3);

        setupTabs();

        guiThread = new Handler();
        // One worker thread, so hour requests run one at a time in submit order.
        wsExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running request and drops queued ones; any later submit is
        // rejected and logged in getHours.
        wsExecutor.shutdownNow();
        super.onDestroy();
    }

    private void setupTabs() {
        mTabHost.setup();

        final Drawable icon_tab_home      = getResources().getDrawable(R.drawable.icon_tab_home_selector);
        final Drawable icon_tab_menu      = getResources().getDrawable(R.drawable.icon_tab_menu_selector);
        final Drawable icon_tab_coupon    = getResources().getDrawable(R.drawable.icon_tab_coupon_selector);
        final Drawable icon_tab_history   = getResources().getDrawable(R.drawable.icon_tab_history_selector);
        final Drawable icon_tab_more      = getResources().getDrawable(R.drawable.icon_tab_more_selector);

        mTabHost.addTab(newTab(TAB_HOME, icon_tab_home));
        mTabHost.addTab(newTab(TAB_MENU, icon_tab_menu));
        mTabHost.addTab(newTab(TAB_COUPON, icon_tab_coupon));
        mTabHost.addTab(newTab(TAB_HISTORY, icon_tab_history));
        mTabHost.addTab(newTab(TAB_MORE, icon_tab_more));

    }

    private TabHost.TabSpec newTab(String labelString, Drawable drawable) {
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab, null);
        TextView title = (TextView) tabIndicator.findViewById(R.id.text);
        title.setText(labelString);
        title.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        // The tab tag is the label itself, which is what onTabChanged compares against the tab
        // names.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(labelString);
        // Every tab returns the same realtabcontent view, so all tabs share one container and the
        // fragment transactions decide what it shows.
        tabSpec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return findViewById(R.id.realtabcontent);
            }
        });
        tabSpec.setIndicator(tabIndicator);

        return tabSpec;
    }

    /**
     * Login state comes from the MainPreferences file; guests get GuestFragment and a toast
     * instead.
     */
    private void whenClickRewardTab(String tabId) {
        SharedPreferences preferences = getSharedPreferences(this);
        if (Login.isLogin(preferences)) {
            pushFragments(tabId, new LoginRewardFragment(), false, true);
        } else {
            pushFragments(tabId, new GuestFragment(), false, true);
            Toast.makeText(this,
                    getResources().getString(R.string.please_register_access_feature),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void whenClickHistoryTab(String tabId) {
        SharedPreferences preferences = getSharedPreferences(this);
        if (Login.isLogin(preferences)) {
            pushFragments(tabId, new HistoryFragment(), false, true);
        } else {
            pushFragments(tabId, new GuestFragment(), false, true);
            Toast.makeText(this,
                    getResources().getString(R.string.please_register_access_feature),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void whenClickCouponTab(String tabId) {
        SharedPreferences preferences = getSharedPreferences(this);
        // Guests get GuestFragment as this tab's stack root plus a toast; because the stack is
        // then non-empty, later visits show the same fragment again until the stack changes.
        if (Login.isLogin(preferences)) {
            pushFragments(tabId, new CouponFragment(), false, true);
        } else {
            pushFragments(tabId, new GuestFragment(), false, true);
            Toast.makeText(this,
                    getResources().getString(R.string.please_register_access_feature),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void setCurrentTab(int position) {
        mTabHost.setCurrentTab(position);
    }

    public void pushFragments(String tag, Fragment fragment,
                              boolean shouldAnimate, boolean shouldAdd) {
        // shouldAdd is false when showing a fragment that is already the stack's top, so it is not
        // pushed twice.
        if (shouldAdd)
            mStacks.get(tag).push(fragment);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        // No addToBackStack: navigation history lives only in mStacks, not in the FragmentManager
        // back stack.
        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();
    }

    public void popFragments() {
        // Needs at least two entries on the current stack; e.g. stack [A, B, C] shows B and leaves
        // [A, B].
        Fragment fragment = mStacks.get(mCurrentTab).elementAt(
                mStacks.get(mCurrentTab).size() - 2);
        mStacks.get(mCurrentTab).pop();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();
    }

    public void popFragments(int position) {
        // Keeps entries 0 through position and shows the one at position; e.g. a 4-entry stack
        // with position 1 removes index 3, then 2. Removing from the top down keeps the remaining
        // indexes valid.
        Fragment fragment = mStacks.get(mCurrentTab).elementAt(position);        
        int count = mStacks.get(mCurrentTab).size() - 1;        
        for (int i = count; i > position; i--) {
        	mStacks.get(mCurrentTab).remove(i);
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();
    }

    // Back button does nothing at the main tab
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing to forward to while the current tab has no fragment.
        if (mStacks.get(mCurrentTab).size() == 0)
            return;

        /*
         * Top fragment activity
         */
        mStacks.get(mCurrentTab).lastElement()
                .onActivityResult(requestCode, resultCode, data);
    }

    public static SharedPreferences getSharedPreferences(Context ctx) {
        // One private preferences file shared by all callers; the tab login checks read from it.
        return ctx.getSharedPreferences("MainPreferences", Context.MODE_PRIVATE);
    }

    private void getHours() {
        // cancel(true) interrupts the previous request if it is running, or drops it if still
        // queued, before a new one is submitted.
        if (wsFuture != null) {
            wsFuture.cancel(true);
        }
        try {
            HourTask hourTask = new HourTask(this, GeneralSettings.RESTAURANT_ID);
            wsFuture = wsExecutor.submit(hourTask);
        } catch (RejectedExecutionException e) {
            Log.d("KrungSiam", "RejectedExecutionException", e);
        }
    }

	public void getNoData() {
	}

    /**
     * Posts to the main-thread handler, so storing the hours and showing the dialog happen on the
     * UI thread whatever thread calls this; an empty array changes nothing.
     */
    public void setHourResponse(final Hour[] hours) {
        guiThread.post(new Runnable() {
            @Override
            public void run() {
                if (hours.length > 0) {

                    Log.d("KrungSiam", String.format("AppMainTabActivity - Hours = %d", hours.length));

                    HourDataSource.defaultHour(getApplicationContext())
                            .insertHours(hours);
                    int restaurantId = Integer.valueOf(GeneralSettings.RESTAURANT_ID);
                    // The current moment in the default time zone, checked against the stored
                    // hours.
                    DateTime orderTime = new DateTime();
                    String result = HourDataSource.defaultHour(getApplicationContext())
                            .isAvailableBusinessHoursTime(restaurantId, orderTime);
                    showMessageBox("Information", result);

                }
            }
        });
    }

    private void showMessageBox(final String title, final String message) {
        // Posting again defers the dialog to a later pass of the main looper, even when already
        // called from it.
        guiThread.post(new Runnable() {
            @Override
            public void run() {
                Utility.messageBox(title, message, AppMainTabActivity.this);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only acts when a finger first touches down, not on moves or lifts.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // getGlobalVisibleRect gives screen coordinates, matching getRawX and getRawY, so
                // the test compares points in one space.
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        // Always passed on, so the tap still reaches the view under it after the keyboard is
        // hidden.
        return super.dispatchTouchEvent(ev);
    }

}
