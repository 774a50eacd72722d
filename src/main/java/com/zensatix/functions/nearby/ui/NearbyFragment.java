/*
 * Hosts the nearby screen: two text tabs above a ViewPager whose pages come from ViewPagerAdapter,
 * a title button that opens AddActionsActivity, and a label that shows the city from
 * UtilityFunctions. Tab clicks and page swipes both end in tabSelect. tabSelect recolors the tabs,
 * moves the pager and forwards onHiddenExpandTab to every page. onCreateView must build the pager
 * before the tab views, because initView already calls tabSelect. On resume the city label is
 * updated, and page 0 is reloaded when the shared IsAddedNewAct flag is set.
 */
package com.zensatix.functions.nearby.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensatix.common.BaseV4Fragment;
import com.zensatix.functions.MainActivity;
import com.zensatix.functions.create.ui.AddActionsActivity;
import com.zensatix.tools.UtilityFunctions;
import com.zensatix.yundong.R;

public class NearbyFragment extends BaseV4Fragment {

    private TextView userView;
    private TextView actView;

    private ViewPager mViewPager;//页卡内容
    private TextView nearbyLocation;
    private ViewPagerAdapter mViewPagerAdapter;
    /**
     * Read only once, by initView, so setCurrentTab has an effect only when it is called before
     * the view is created.
     */
    private int currentTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby, null);
        // Must run before initView, because tabSelect (called from there) uses mViewPager and
        // mViewPagerAdapter.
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
        // Clicks that isFastDoubleClick flags are ignored.
        if (!isFastDoubleClick()) {
            switch (v.getId()) {
                //左边的切换按钮
                case R.id.txt_act:
                    tabSelect(0);
                    break;
                //右边的切换按钮
                case R.id.txt_user:
                    tabSelect(1);
                    break;
                case R.id.title_btn:
                    startActivity(new Intent(getActivity(), AddActionsActivity.class));
                    break;
                default:
                    break;
            }
        }
    }

    private void initView(View view) {
        actView = (TextView) view.findViewById(R.id.txt_act);
        userView = (TextView) view.findViewById(R.id.txt_user);
        nearbyLocation = (TextView) view.findViewById(R.id.nearby_location);
        actView.setOnClickListener(this);
        userView.setOnClickListener(this);
        view.findViewById(R.id.title_btn).setOnClickListener(this);
        tabSelect(currentTab);
        UpdatedUIElements();
    }

    /**
     * Index 0 selects the left tab and gives it the theme color, and any other index selects the
     * right tab. The pager then moves to that index, so index 1 shows the second page,
     * TabFragment1.
     */
    public void tabSelect(int index) {
        if (index == 0) {
            actView.setSelected(true);
            actView.setTextColor(getResources().getColor(R.color.theme_color));
            userView.setSelected(false);
            userView.setTextColor(getResources().getColor(R.color.white));
        } else {
            actView.setSelected(false);
            actView.setTextColor(getResources().getColor(R.color.white));
            userView.setSelected(true);
            userView.setTextColor(getResources().getColor(R.color.theme_color));
        }
        mViewPager.setCurrentItem(index);
        mViewPagerAdapter.onHiddenExpandTab();
    }

    private void initViewPager(MainActivity activity, View view) {
        mViewPagerAdapter = new ViewPagerAdapter(activity);
        mViewPager = (ViewPager) view.findViewById(R.id.msg_viewPager);
        // Swipes reach tabSelect through onPageSelected, so the tab colors follow the visible
        // page.
        mViewPager.setOnPageChangeListener(new TabOnPageChangeListener());
        mViewPager.setAdapter(mViewPagerAdapter);
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    public class TabOnPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int index) {
            tabSelect(index);
        }
    }

    @Override
    public void onResume() {
        UpdatedUIElements();
        // When the shared flag is set, only page 0 (TabFragment0) is reloaded. The flag is then
        // cleared so the reload happens once.
        if (UtilityFunctions.Instance().IsAddedNewAct) {
            mViewPagerAdapter.onRefresh(0);
            UtilityFunctions.Instance().IsAddedNewAct = false;
        }
        super.onResume();

    }


    @Override
    protected String getStatisticalReportPageName() {
        return "com.zensatix.functions.nearby.UI.NearbyFragment";
    }

    /**
     * Called on creation and on every resume, so the label follows the current value of getCity.
     */
    protected void UpdatedUIElements() {
        nearbyLocation.setText(UtilityFunctions.Instance().getCity());
    }
}
