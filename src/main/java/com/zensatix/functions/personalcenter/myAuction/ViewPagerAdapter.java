/*
 * Feeds a fixed list of two TabFragment pages to a ViewPager, using each page's view as its key
 * object. It also passes onHiddenExpandTab, onRefresh and onDestroy on to every page.
 */
package com.zensatix.functions.personalcenter.myAuction;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
	private ArrayList<TabFragment> fragments = new ArrayList<TabFragment>();

	public ViewPagerAdapter(MyAuctionList activity) {

		// The order of these adds sets the page indexes that MyAuctionList uses.
		fragments.add(new AuctioningFragment(activity, 1));
		fragments.add(new AuctionedFragment(activity, 2));
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TabFragment tab = fragments.get(position);
		// getView is called twice. The second call finds the view already inflated and runs the
		// tab's onRefresh, and both calls return the same view, which isViewFromObject matches by
		// identity.
		container.addView(tab.getView());
		tab.onHiddenChanged(false);
		return tab.getView();
	}

	public void onHiddenExpandTab() {
		for (TabFragment tab : fragments) {
			tab.onHiddenExpandTab();
		}

	}

	public void onRefresh() {
		for (TabFragment tab : fragments) {
			tab.onRefresh();
		}
	}

	public void onDestroy() {
		for (TabFragment tab : fragments) {
			tab.onDestroy();
		}
	}
}
