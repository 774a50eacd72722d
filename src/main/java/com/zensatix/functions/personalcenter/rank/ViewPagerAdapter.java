/*
 * Serves the four ranking tabs to a ViewPager, each tab built once in the constructor and kept for
 * the adapter's lifetime. instantiateItem and destroyItem only attach or detach a tab's existing
 * view and tell the tab whether it is hidden, and the two broadcast methods forward a call to
 * every tab.
 */
package com.zensatix.functions.personalcenter.rank;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    private ArrayList<TabFragment> fragments = new ArrayList<TabFragment>();

    public ViewPagerAdapter(CharmRankListActivity activity) {
        fragments.add(new TabFragment0(activity, 1));
        fragments.add(new TabFragment1(activity, 2));
        fragments.add(new TabFragment2(activity, 2));
        fragments.add(new TabFragment3(activity, 2));
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        TabFragment tab = fragments.get(position);
        tab.onHiddenChanged(true);
        container.removeView(tab.getView());
    }

    /**
     * Returns the tab's view itself as the page key, which is why isViewFromObject compares by
     * identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TabFragment tab = fragments.get(position);
        container.addView(tab.getView());
        tab.onHiddenChanged(false);
        return tab.getView();
    }
    
    public void onHiddenExpandTab(){
    	for(TabFragment fragment : fragments){
    		fragment.onHiddenExpandTab();
    	}
    }
    
    public void onRefresh(){
    	for(TabFragment fragment : fragments){
    		fragment.onRefresh();
    	}
    }

}
