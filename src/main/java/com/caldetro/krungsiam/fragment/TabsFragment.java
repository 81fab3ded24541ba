/*
 * Hosts a bottom-level TabHost with five tabs and fills each tab's container with a content
 * fragment the first time that tab is selected. onTabChanged records the tab's position in
 * mCurrentTab, invalidates the options menu and sets the activity title; onPrepareOptionsMenu then
 * shows each menu item only when the current tab matches. The Coupon and History tabs show a guest
 * screen instead of their content when no user is logged in. The tab order set in setupTabs must
 * match the index numbers used in onTabChanged and onPrepareOptionsMenu.
 */
package com.caldetro.krungsiam.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.util.Utility;

public class TabsFragment extends Fragment implements TabHost.OnTabChangeListener {

	public static final String TAB_HOME = "Home";
	public static final String TAB_MENU = "Menu";
	public static final String TAB_COUPON = "Coupon";
	public static final String TAB_HISTORY = "History";
	public static final String TAB_MORE = "More";

	/** The tab host that will contain all our tabs */
	private TabHost mTabHost;

	// to inflate main view
	private View mRoot;

	// tab currently being displayed
	private int mCurrentTab;

	public TabsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove Notification Bar
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Needed so onPrepareOptionsMenu is called to set which menu items are visible.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.tabs_fragment, null);
		mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
		setupTabs();
		// Called before the listener is attached in onActivityCreated, so it selects the first tab
		// without loading any content.
		mTabHost.setCurrentTab(0);

		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		// Index 0 is already current, so setCurrentTab(0) does not call the listener and the Home
		// content would never load; updateTab is therefore called for Home directly.
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(mCurrentTab);
		updateTab(TAB_HOME, R.id.tab_home);
	}

	/** Sets up the tabs */
	private void setupTabs() {
		// A TabHost inflated from a layout must have setup() called before any addTab.
		mTabHost.setup(); // important!

		mTabHost.addTab(newTab(TAB_HOME, TAB_HOME, R.id.tab_home));
		mTabHost.addTab(newTab(TAB_MENU, TAB_MENU, R.id.tab_menu));
		mTabHost.addTab(newTab(TAB_COUPON, TAB_COUPON, R.id.tab_coupon));
		mTabHost.addTab(newTab(TAB_HISTORY, TAB_HISTORY, R.id.tab_history));
		mTabHost.addTab(newTab(TAB_MORE, TAB_MORE, R.id.tab_more));
		
	}

	/** Creates a tab spec */
	private TabHost.TabSpec newTab(String tag, String labelString, int tabContentId) {
		
		// The tabs widget is passed as parent only for layout params; the indicator is not
		// attached because the TabHost attaches it.
		View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab, 
				(ViewGroup) mRoot.findViewById(android.R.id.tabs), false);
		
		((TextView) indicator.findViewById(R.id.text)).setText(labelString);

		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		// The content id names a container inside the tabs layout, and updateTab later places each
		// tab's fragment into it.
		tabSpec.setContent(tabContentId);
		return tabSpec;
	}

	@Override
	public void onTabChanged(String tabId) {		
			if (TAB_HOME.equals(tabId)) {
				mCurrentTab = 0;
				updateTab(tabId, R.id.tab_home);
				getActivity().supportInvalidateOptionsMenu();
				getActivity().setTitle("Home");
			} else if (TAB_MENU.equals(tabId)) {
				mCurrentTab = 1;
				updateTab(tabId, R.id.tab_menu);
				getActivity().supportInvalidateOptionsMenu();
				
				FragmentManager fm = getFragmentManager();	
				// show relative title for activity when choose item on Menu tabs
				if(fm.findFragmentByTag("MenuItem") != null)
					getActivity().setTitle("Menu Detail");
				else if(fm.findFragmentByTag("ConfirmOrder") != null)
					getActivity().setTitle("Confirm Order");
				else if(fm.findFragmentByTag("Summary") != null)
					getActivity().setTitle("Summary");
				else 
					getActivity().setTitle("Menu");
			} else if (TAB_COUPON.equals(tabId)) {
				mCurrentTab = 2;
				updateTab(tabId, R.id.tab_coupon);
				getActivity().supportInvalidateOptionsMenu();
				getActivity().setTitle("Coupon List");
			} else if (TAB_HISTORY.equals(tabId)) {
				mCurrentTab = 3;
				updateTab(tabId, R.id.tab_history);
				getActivity().supportInvalidateOptionsMenu();
				getActivity().setTitle("History");
			} else if (TAB_MORE.equals(tabId)) {
				mCurrentTab = 4;
				updateTab(tabId, R.id.tab_more);
				getActivity().supportInvalidateOptionsMenu();
				getActivity().setTitle("More");
			}
	}
	
	/**
	 * Each group of items belongs to one tab and is visible only while mCurrentTab equals that
	 * tab's index. A null check tells which fragment's menu is present. Within each if/else-if
	 * chain only the first matching group is updated: if the category item exists, the next/back
	 * group is not touched.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// 'category' & 'checkout' option in Menu tab
		MenuItem category = menu.findItem(R.id.menu_category);
		MenuItem checkout = menu.findItem(R.id.menu_checkout);
		
		// 'back', 'next', 'picture' & 'delete' options in Menu tab
		MenuItem next = menu.findItem(R.id.menu_next);
		MenuItem back = menu.findItem(R.id.menu_back);
		MenuItem picture = menu.findItem(R.id.menu_picture);
		MenuItem delete = menu.findItem(R.id.menu_delete);

		// 'redeem' & 'back' option in Coupon tab, 'back to menu' in Menu tab
		MenuItem redeem = menu.findItem(R.id.menu_redeem);
		MenuItem back_redeem = menu.findItem(R.id.menu_back_redeem);
		MenuItem back_to_menu = menu.findItem(R.id.menu_back_to_menu);
		
		// 'back to history' in History tab, 'back to more' & 'save' in More tab
		MenuItem back_to_history = menu.findItem(R.id.menu_back_to_history);
		MenuItem back_to_more = menu.findItem(R.id.menu_back_to_more);
		MenuItem save = menu.findItem(R.id.menu_save);
		
		// 'refresh' option in History tab
		MenuItem refresh = menu.findItem(R.id.menu_refresh);
		
		// 'gift redeem' & 'back' in More tab
		MenuItem giftredeem = menu.findItem(R.id.menu_giftredeem);
		MenuItem back_giftredeem = menu.findItem(R.id.menu_back_giftredeem);
		
		if(category != null) {
			if(mCurrentTab != 1) {
				category.setVisible(false);
				checkout.setVisible(false);
			}
			else{
				category.setVisible(true);
				checkout.setVisible(true);
			}
		}
		else if(next != null && back != null) {
			if(mCurrentTab != 1) {
				next.setVisible(false);
				back.setVisible(false);
			}
			else{
				next.setVisible(true);
				back.setVisible(true);
			}
		}
		else if(picture != null && back != null) {
			if(mCurrentTab != 1) {
				picture.setVisible(false);
				back.setVisible(false);
			}
			else{
				picture.setVisible(true);
				back.setVisible(true);
			}
		}
		else if(delete != null && back != null) {
			if(mCurrentTab != 1) {				
				delete.setVisible(false);
				back.setVisible(false);
			}
			else{
				delete.setVisible(true);
				back.setVisible(true);
			}
		}
		else if(back_to_menu != null) {
			if(mCurrentTab != 1) {
				back_to_menu.setVisible(false);
			}
			else{
				back_to_menu.setVisible(true);
			}
		}
		
		if(redeem != null && back_redeem != null) {
			if(mCurrentTab != 2) {
				redeem.setVisible(false);
				back_redeem.setVisible(false);
			}
			else{
				redeem.setVisible(true);
				back_redeem.setVisible(true);
			}
		}
		
		if(refresh != null) {
			if(mCurrentTab != 3) {
				refresh.setVisible(false);
			}
			else{
				refresh.setVisible(true);
			}
		}
		else if(back_to_history != null) {
			if(mCurrentTab != 3) {
				back_to_history.setVisible(false);
			}
			else{
				back_to_history.setVisible(true);
			}
		}
		
		if(save != null && back_to_more != null) {
			if(mCurrentTab != 4) {
				save.setVisible(false);
				back_to_more.setVisible(false);
			}
			else{
				save.setVisible(true);
				back_to_more.setVisible(true);
			}
		}
		else if(giftredeem != null && back_giftredeem != null) {
			if(mCurrentTab != 4) {
				giftredeem.setVisible(false);
				back_giftredeem.setVisible(false);
			}
			else{
				giftredeem.setVisible(true);
				back_giftredeem.setVisible(true);
			}
		}
		else if(back_to_more != null){
			if(mCurrentTab != 4) {
				back_to_more.setVisible(false);
			}
			else{
				back_to_more.setVisible(true);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	/* Display the content of the tab when clicked */
	private void updateTab(String tabId, int placeholder) {
		FragmentManager fm = getFragmentManager();
		// A tab's fragment is created only once; if one with this tag already exists it is kept as
		// is, so the login check below runs only when the tab is first opened.
		if (fm.findFragmentByTag(tabId) == null) {
			switch (placeholder) {
			case R.id.tab_home:
				fm.beginTransaction().replace(placeholder, new HomeFragment(), tabId).commit();
				break;
			case R.id.tab_menu:
				fm.beginTransaction().replace(placeholder, new MenuFragment(), tabId).commit();
				break;
			case R.id.tab_more:
				/* Replace More content with the inner fragment */
				fm.beginTransaction()
				.replace(placeholder, new MoreFragment(), tabId).commit();
				break;
			case R.id.tab_history:	
				/* Guests get the register screen instead of the history */
				if(Login.isLogin(Utility.getSharedPreferences(getActivity()))) {
					fm.beginTransaction().replace(placeholder, new HistoryFragment(), tabId).commit();
				}
				else {
					fm.beginTransaction().replace(placeholder, new GuestFragment(), tabId).commit();
					Toast.makeText(getActivity(), getResources().getString(R.string.please_register_access_feature), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.tab_coupon:
				if(Login.isLogin(Utility.getSharedPreferences(getActivity()))) {
					fm.beginTransaction().replace(placeholder, new CouponFragment(), tabId).commit();
				}
				else {
					fm.beginTransaction().replace(placeholder, new GuestFragment(), tabId).commit();
					Toast.makeText(getActivity(), getResources().getString(R.string.please_register_access_feature), Toast.LENGTH_LONG).show();
				}
				break;
			// An unknown container id leaves the tab empty.
			default:
				break;
			}
		}
	}
}
