package com.netease.gameservice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.config.Constants;
import com.netease.gameservice.ui.activity.LoginActivity;
import com.netease.gameservice.ui.activity.MyGmProfileActivity;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.UpdateUtils;

/**
 * 主界面: five tabs (news, forum, discover, service, me) built from the arrays in Constants. Each
 * tab's fragment is created on first use and then only shown or hidden, so the fragments keep
 * their state and get onHiddenChanged when switched.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = MainActivity.class.getSimpleName();
	private static final String KEY_CURRENT_TAB = "current_tab";
	private static final String DATA = "data";

	private LinearLayout mTabBar;
	private View[] mTabViews;
	/**
	 * -1 so that the first selectTab is never skipped by the same-index check.
	 */
	private int mCurrentTab = -1;
	private long mExitTime = 0;
	private AppDataHelper mAppDataHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_activity_layout);
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());

		initTabs();
		// Only the index is restored here; the fragments are restored by the FragmentManager and
		// found again by tag in selectTab.
		int tab = 0;
		if (savedInstanceState != null) {
			tab = savedInstanceState.getInt(KEY_CURRENT_TAB, 0);
		}
		selectTab(tab);

		// A push notification or StartActivity may name the screen to open in the "data" extra.
		setIntent();
		checkUpdate();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the old one so that setIntent() reads the new extras.
		setIntent(intent);
		setIntent();
	}

	private void initTabs() {
		mTabBar = (LinearLayout) findViewById(R.id.main_tab_bar);
		// The tab class, drawable and label arrays are indexed together and must have the same
		// length.
		int count = Constants.mTabClassArray.length;
		mTabViews = new View[count];
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < count; i++) {
			View tabView = inflater.inflate(R.layout.main_tab_item_view, mTabBar, false);
			ImageView icon = (ImageView) tabView.findViewById(R.id.main_tab_icon);
			TextView label = (TextView) tabView.findViewById(R.id.main_tab_label);
			icon.setImageResource(Constants.mTabDrawableId[i]);
			label.setText(Constants.mTabIdArray[i]);
			// onClick reads this index back.
			tabView.setTag(Integer.valueOf(i));
			tabView.setOnClickListener(this);
			// Width 0 with weight 1 divides the bar evenly among the tabs.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			mTabBar.addView(tabView, lp);
			mTabViews[i] = tabView;
		}
	}

	@Override
	public void onClick(View view) {
		Object tag = view.getTag();
		if (tag instanceof Integer) {
			selectTab((Integer) tag);
		}
	}

	/**
	 * Shows the fragment of the given tab and hides the others; a tab's fragment is added the
	 * first time it is shown. Fragments restored by the FragmentManager are found by their tag.
	 */
	private void selectTab(int index) {
		if (index == mCurrentTab) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < Constants.mTabClassArray.length; i++) {
			// Tags are class names, so every tab class must be distinct.
			String fragmentTag = Constants.mTabClassArray[i].getName();
			Fragment fragment = fm.findFragmentByTag(fragmentTag);
			if (i == index) {
				if (fragment == null) {
					fragment = Fragment.instantiate(this, fragmentTag);
					ft.add(R.id.main_fragment_container, fragment, fragmentTag);
				} else {
					ft.show(fragment);
				}
				mTabViews[i].setSelected(true);
			} else {
				// Only fragments still shown are hidden.
				if (fragment != null && !fragment.isHidden()) {
					ft.hide(fragment);
				}
				mTabViews[i].setSelected(false);
			}
		}
		ft.commit();
		mCurrentTab = index;
	}

	private void setIntent() {
		Intent intent = getIntent();
		if (null == intent) {
			return;
		}
		String str = null;
		try {
			str = intent.getStringExtra(DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null == str) {
			return;
		}
		// Handled once: a later onCreate from the same intent (e.g. after rotation) must not open
		// the screen again.
		intent.removeExtra(DATA);
		LogHelper.i(TAG, "open from data: " + str);
		Intent myIntent;
		// Matched against the simple class name.
		if (str.equals(MyGmProfileActivity.class.getSimpleName())) {
			// A manager's message needs a logged-in user.
			if (mAppDataHelper.getBoolean("isLogin", false)) {
				myIntent = new Intent(this, MyGmProfileActivity.class);
			} else {
				myIntent = new Intent(this, LoginActivity.class);
			}
		} else {
			// "MyMessageActivity" or the raw payload of a pushed message.
			myIntent = new Intent(this, MyMessageActivity.class);
		}
		startActivity(myIntent);
	}

	private void checkUpdate() {
		if (mAppDataHelper.getBoolean("need_check_version", false)) {
			UpdateUtils.checkVersion(this, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to reselect this tab.
		outState.putInt(KEY_CURRENT_TAB, mCurrentTab);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FragmentActivity hands the results of requests made by a fragment back to it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// A second back press within 2000 ms leaves the app.
		if (System.currentTimeMillis() - mExitTime > 2000) {
			Commons.showTips(this, "再按一次退出" + getResources().getString(R.string.app_name));
			mExitTime = System.currentTimeMillis();
		} else {
			// Set to false just before leaving.
			mAppDataHelper.putBoolean("isStarted", false);
			finish();
		}
	}
}
