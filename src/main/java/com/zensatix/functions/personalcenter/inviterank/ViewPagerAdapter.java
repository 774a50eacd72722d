/*
 * Serves three tab fragments, built once in the constructor, as ViewPager pages. Each page is the
 * fragment's own view, which also serves as the page key. Pages are attached and detached rather
 * than rebuilt, and each change in visibility is reported to the fragment through onHiddenChanged.
 */
package com.zensatix.functions.personalcenter.inviterank;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter  {

	/**
	 * Position in this list is the page index, so the order of the adds sets the tab order.
	 */
	private ArrayList<TabFragment> fragments = new ArrayList<TabFragment>();
	public ViewPagerAdapter (InviteCharmRankListActivity activity) {
		super();
		fragments.add(new TabFragment0(activity,1));
		fragments.add(new TabFragment1(activity,2));
		fragments.add(new TabFragment2(activity,3));
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the view itself, so a plain identity check matches a page to its
		// key.
		return arg0==arg1;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		TabFragment fragment = fragments.get(position);
		fragment.onHiddenChanged(true);
		// The fragment stays in the list, so the same view is added again when the page comes
		// back.
		container.removeView(fragment.getView());
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TabFragment fragment = fragments.get(position);
		 container.addView(fragment.getView());
		 fragment.onHiddenChanged(false);
		return fragment.getView();
	}

	public void onHiddenExpandTab() {
		for(TabFragment fragment:fragments) {
			fragment.onHiddenExpandTab();
		}
	}
	public void onRefresh(){
		for(final TabFragment fragment:fragments) {
			fragment.onRefresh();
		}
	}
	
	
}
