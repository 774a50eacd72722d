/*
 * Supplies a ViewPager with two fixed pages, the hot-list tab and the user-list tab. Each page is
 * the tab's own view: it is added to the container when instantiated and removed when destroyed,
 * and the tab's hidden state is set to match. Drop-down hiding and refresh requests are passed on
 * to both tabs.
 */
package com.zensatix.functions.hot.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zensatix.functions.MainActivity;
import com.zensatix.widgets.TabFragment;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

  private ArrayList<TabFragment> fragments = new ArrayList<>();

  public ViewPagerAdapter(MainActivity mainActivity) {
    fragments.add(new TabFragment0(mainActivity, 1));
    fragments.add(new TabFragment1(mainActivity, 2));
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public boolean isViewFromObject(View arg0, Object arg1) {
    // instantiateItem returns the tab's view itself as the page key, so an identity comparison is
    // enough.
    return arg0 == arg1;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    TabFragment fragment = fragments.get(position);
    // The tab is told it is hidden before its view is removed, and shown only after its view is
    // added in instantiateItem.
    fragment.onHiddenChanged(true);
    container.removeView(fragment.getView());
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    TabFragment fragment = fragments.get(position);
    container.addView(fragment.getView());
    fragment.onHiddenChanged(false);
    return fragment.getView();
  }

  /**
   * 隐藏控件
   */
  public void onHiddenExpandTab() {
    for (TabFragment fragment : fragments) {
      fragment.onHiddenExpandTab();
    }
  }

  public void onRefresh() {
    for (TabFragment fragment : fragments) {
      fragment.onRefresh();
    }
  }
}
