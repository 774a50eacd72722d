/*
 * Supplies the nearby pager's two fixed pages, built once in the constructor: TabFragment0 at
 * index 0 and TabFragment1 at index 1. Pages are added to and removed from the container by their
 * views, which also serve as the pager's item keys. Each page is told it is shown or hidden as
 * this happens. The remaining methods forward onHiddenExpandTab or onRefresh to every page or to
 * one.
 */
package com.zensatix.functions.nearby.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zensatix.functions.MainActivity;
import com.zensatix.widgets.TabFragment;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
	
    private ArrayList<TabFragment> fragments = new ArrayList<TabFragment>();

    public ViewPagerAdapter(MainActivity mainActivity) {
        fragments.add(new TabFragment0(mainActivity, 1));
        fragments.add(new TabFragment1(mainActivity, 2));
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object arg1) {
        // instantiateItem returns the page's view as its key, so the key is matched by identity.
        return view == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        TabFragment tabFragment = fragments.get(position);
        tabFragment.onHiddenChanged(true);
        container.removeView(tabFragment.getView());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TabFragment tabFragment = fragments.get(position);
        container.addView(tabFragment.getView());
        tabFragment.onHiddenChanged(false);
        return tabFragment.getView();
    }

    public void onHiddenExpandTab() {
        for (TabFragment tabFragment : fragments) {
            tabFragment.onHiddenExpandTab();
        }
    }

    public void onRefresh() {
        for (TabFragment tabFragment : fragments) {
            tabFragment.onRefresh();
        }
    }

    public void onRefresh(int index) {
        TabFragment tabFragment = fragments.get(index);
        if (tabFragment != null) {
            tabFragment.onRefresh();
        }
    }

}
