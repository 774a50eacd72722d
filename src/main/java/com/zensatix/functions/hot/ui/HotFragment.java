/*
 * Hosts two tabs, activities and users, as text buttons over a ViewPager. Tapping a tab and
 * swiping the pager both go through tabSelect, which keeps the tab highlight, text colours and
 * pager page in step and collapses the adapter's expandable tabs. initViewPager must run before
 * initView, because initView's first tabSelect uses the pager and adapter.
 */
package com.zensatix.functions.hot.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensatix.common.BaseV4Fragment;
import com.zensatix.functions.MainActivity;
import com.zensatix.yundong.R;

public class HotFragment extends BaseV4Fragment{
	private TextView actView;
	private TextView userView;
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * Read only when the view is built, so setCurrentTab changes the opening tab only if called
	 * before onCreateView.
	 */
	private int currentTab=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_hot, null);
        initViewPager((MainActivity) getActivity(), view);
		initView(view);
		return view;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onClick(View v) {
		if(isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.txt_act:
			tabSelect(0);
			break;
		case R.id.txt_user:
			tabSelect(1);
			break;
		default:
			break;
		}
	}

	private void initView(View view) {
		actView=(TextView) view.findViewById(R.id.txt_act);
		userView=(TextView) view.findViewById(R.id.txt_user);
		actView.setOnClickListener(this);
		userView.setOnClickListener(this);
		
		tabSelect(currentTab);
	}

	/**
	 * Index 0 highlights the activity tab; any other index is treated as the user tab. Either way
	 * the pager moves to that index and the adapter collapses any open expand tab.
	 */
	public void tabSelect(int index){
		if(index==0){
			actView.setSelected(true);
			actView.setTextColor(getResources().getColor(R.color.theme_color));
			userView.setSelected(false);
			userView.setTextColor(getResources().getColor(R.color.white));
		}else{
			actView.setSelected(false);
			actView.setTextColor(getResources().getColor(R.color.white));
			userView.setSelected(true);
			userView.setTextColor(getResources().getColor(R.color.theme_color));
		}
		mViewPager.setCurrentItem(index);
		mViewPagerAdapter.onHiddenExpandTab();
	}
	/**
	 * 初始化ViewPager
	 */
	private void initViewPager(MainActivity context, View view) {
		mViewPagerAdapter = new ViewPagerAdapter(context);
		mViewPager = (ViewPager) view.findViewById(R.id.msg_viewPager);
		mViewPager.setOnPageChangeListener(new TabOnPageChangeListener());
		mViewPager.setAdapter(mViewPagerAdapter);
	}
	
	public class TabOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			// Keeps the tab buttons in step when the user swipes between pages instead of tapping.
			tabSelect(index);
		}

	}
	
	public void setCurrentTab(int currentTab) {
		this.currentTab = currentTab;
	}

	@Override
	public void onResume() {
		Log.i("CYCYCY", "HotFragment onResume");
		super.onResume();
	}

	@Override
	protected String getStatisticalReportPageName() {
		// The page name reported for statistics is a fixed string, and its casing differs from the
		// class's real package path.
		return "com.zensatix.functions.hot.UI.HotFragment";
	}
	
}
