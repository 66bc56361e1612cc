/*
 * Builds three pages in a fixed order, creates each page's view once, and puts the views in a
 * pager whose tabs share the same indexes. Selecting a page, by swipe or tab tap, marks its tab
 * and refreshes its data and profile. Lifecycle calls go to all pages, keys and profile updates go
 * only to the shown page, and activity results go to the first page that claims them.
 */
package com.melrara.wifimaster.Native.Activity.View.MainPage;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrara.wifimaster.Native.Activity.View.ViewPager.CustomViewPager;
import com.melrara.wifimaster.Native.Activity.View.ViewPager.ViewPagerAdapter;
import com.melrara.wifimaster.R;

import java.util.ArrayList;

/**
 * The home screen's content: the hotspot, merchant and account pages in a pager, with a tab bar
 * under it. The account tab carries the unread count that MainActivity hands to updateStatus.
 */
public class FragmentContent extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Shared with the hotspot and account pages. It is cleared in onDestroy, so their pending
	 * posts end with the fragment.
	 */
	private final Handler handler = new Handler();
	private final ArrayList<BasePage> pages = new ArrayList<BasePage>();
	private CustomViewPager viewPager;
	private View[] tabs;
	private TextView badgeText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_content, container, false);
		// A view rebuilt after onDestroyView starts a fresh page list instead of adding three more
		// pages.
		pages.clear();
		pages.add(new WifiManagerPage(getActivity(), handler));
		pages.add(new MerchantPage(getActivity(), this));
		pages.add(new AccountSettingPage(getActivity(), handler));
		ArrayList<View> views = new ArrayList<View>();
		for (BasePage page : pages) {
			views.add(page.createView());
		}
		viewPager = (CustomViewPager) view.findViewById(R.id.viewpager_main);
		// With three pages the limit is two, so every page's view stays attached and keeps its
		// state.
		viewPager.setOffscreenPageLimit(pages.size() - 1);
		viewPager.setAdapter(new ViewPagerAdapter(views));
		viewPager.addOnPageChangeListener(this);
		// Tab order must match page order, because a tab's index is the pager position it opens.
		tabs = new View[] { view.findViewById(R.id.tab_wifimanager), view.findViewById(R.id.tab_merchant),
				view.findViewById(R.id.tab_setting) };
		for (View tab : tabs) {
			tab.setOnClickListener(this);
		}
		badgeText = (TextView) view.findViewById(R.id.txt_tab_badge);
		// Called directly because the pager reports no selection for its first page; without it,
		// page 0 would not be marked or refreshed.
		onPageSelected(0);
		return view;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	/** the unread count (or status) on the account tab; the pages show the profile as it is now */
	public void updateStatus(int status) {
		// Before onCreateView there are no views or pages yet, so the update is dropped.
		if (viewPager == null) {
			return;
		}
		badgeText.setText(String.valueOf(status));
		// Example: 3 shows the badge with the text 3; 0 or a negative value hides it.
		badgeText.setVisibility(status > 0 ? View.VISIBLE : View.GONE);
		pages.get(viewPager.getCurrentItem()).refreshUserInfo();
	}

	/** the shown page takes the key first (the merchant page's web view goes back) */
	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		return viewPager != null && pages.get(viewPager.getCurrentItem()).onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == v) {
				// false switches pages without the scroll animation. onPageSelected still runs
				// when the position changes.
				viewPager.setCurrentItem(i, false);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == position);
		}
		pages.get(position).refreshData();
		pages.get(position).refreshUserInfo();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onResume() {
		super.onResume();
		for (BasePage page : pages) {
			page.onResume();
		}
	}

	@Override
	public void onPause() {
		for (BasePage page : pages) {
			page.onPause();
		}
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (BasePage page : pages) {
			// Stops at the first page that claims the result. The fragment's own handling runs
			// only when no page does.
			if (page.onActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
