/*
 * Shows a paged list of users from the "getUserList" endpoint, filtered by three choose bars for
 * gender, sort order and time range. Each selection stores its code in a field, sets Meta.isFirst,
 * closes the drop-down and calls onRefresh(). loadData then sends the filters, location, a fixed
 * identity of 9 and the current user's id, and the callbacks fill the UserListAdapter. The Meta
 * flags isloading and isRefresh stop overlapping requests. If a filter changes while a request is
 * in flight, the success callback notices and loads again with the new filter.
 */
package com.zensatix.functions.hot.ui;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.MainActivity;
import com.zensatix.functions.hot.view.ChooseBar;
import com.zensatix.functions.hot.view.UserListAdapter;
import com.zensatix.model.Meta;
import com.zensatix.model.PersonalInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.widgets.TabFragment;
import com.zensatix.widgets.choosebar.ExpandTabView;
import com.zensatix.yundong.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class TabFragment1 extends TabFragment implements PullDownListView.OnRefreshListioner {

    private PullDownListView mPullDownListView;
    private ListView mListView;
    private UserListAdapter mAdapter;

    private ChooseBar viewLeft, viewMiddle, viewRight;
    private Meta meta = new Meta();
    private ArrayList<View> mViewArray = new ArrayList<View>();
    /**
     * Filter codes sent on every request; gender "9", time "0" and order "1" are the starting
     * values, and all three are always included, unlike the optional parameters in the hot-list
     * tab.
     */
    private String order = "1";
    private String time = "0";
    private String gender = "9";

    public TabFragment1(MainActivity mainActivity, int index) {
        super(mainActivity, R.layout.fragment_nearby_tabpage1);
    }

    @Override
    protected void onInit() {
        mPullDownListView = (PullDownListView) view.findViewById(R.id.pulldownlistview);
        mPullDownListView.setRefreshListioner(this);
        mPullDownListView.setAutoLoadMore(false);
        mListView = mPullDownListView.mListView;
        mAdapter = new UserListAdapter(mainActivity, mListView);
        initSpinner();
    }

    private void initSpinner() {
        expandTabView = (ExpandTabView) view.findViewById(R.id.expandtab_view);
        viewLeft = new ChooseBar(getActivity());
        viewMiddle = new ChooseBar(getActivity());
        viewRight = new ChooseBar(getActivity());
        initVaule();
        initListener();
    }

    /**
     * 初始化数据
     */

    private void initVaule() {
        // Labels and the codes sent to the server are matched by index; for example "女" sends sex
        // "1" and "3天" sends time "4".
        String[] positionItems = new String[]{"不限", "男", "女"};
        String[] positionItemsValue = new String[]{"9", "0", "1"};
        String[] sortItems = new String[]{"智能排序", "魅力最高", "活动最多", "优惠最多"};
        String[] sortItemsValue = new String[]{"0", "1", "2", "3"};
        String[] sportItems = new String[]{"不限", "15分钟", "60分钟", "1天", "3天"};
        String[] sportItemsValue = new String[]{"0", "1", "2", "3", "4"};
        viewLeft.setItem(positionItems, positionItemsValue);
        viewLeft.setBackgroundResource(R.drawable.choosearea_bg_left);

        viewMiddle.setItem(sortItems, sortItemsValue);
        viewMiddle.setBackgroundResource(R.drawable.choosearea_bg_mid);

        viewRight.setItem(sportItems, sportItemsValue);
        viewRight.setBackgroundResource(R.drawable.choosearea_bg_right);

        mViewArray.add(viewLeft);
        mViewArray.add(viewMiddle);
        mViewArray.add(viewRight);
        ArrayList<String> mTextArray = new ArrayList<String>();
        mTextArray.add("性别");
        mTextArray.add("排序");
        mTextArray.add("时间");
        expandTabView.setValue(mTextArray, mViewArray);
        expandTabView.setTitle(viewLeft.getShowText(), 0);
        expandTabView.setTitle(viewMiddle.getShowText(), 1);
        expandTabView.setTitle(viewRight.getShowText(), 2);
    }

    private void initListener() {
        // Each listener stores the new code before calling onRefresh(), so the request built there
        // uses it. If a load is already pending, the filter check in onSuccess triggers the reload
        // instead.
        viewLeft.setOnSelectListener(new ChooseBar.OnSelectListener() {

            @Override
            public void getValue(String value, String showText) {
                gender = value;
                onRefresh(viewLeft, showText);
                onRefresh();
            }
        });
        viewMiddle.setOnSelectListener(new ChooseBar.OnSelectListener() {

            @Override
            public void getValue(String value, String showText) {
                order = value;
                onRefresh(viewMiddle, showText);
                onRefresh();
            }
        });
        viewRight.setOnSelectListener(new ChooseBar.OnSelectListener() {

            @Override
            public void getValue(String value, String showText) {
                onRefresh(viewRight, showText);
                time = value;
                onRefresh();
            }
        });
    }

    /**
     * isFirst makes loadData restart at page 1 and makes onSuccess replace the list rather than
     * append to it.
     */
    private void onRefresh(View view, String showText) {
        meta.isFirst = true;
        // 点击关闭
        expandTabView.onPressBack();
    }

    /**
     * Requests the next page for the current filters. When offline, it shows the empty view only
     * if no users have been loaded, clears isRefresh and resets the pull-down indicators.
     */
    private void loadData() {
        if (!Utils.isNetworkAvailable(mainActivity)) {
            ToastUtil.showShort(mainActivity, "没有网络");
            view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(android.R.id.empty)).setText("没有网络");
            meta.isRefresh = false;
            delayedUpdatePullDownRefreshUI();
            return;
        }
        if (meta.isRefresh || meta.isFirst) {
            meta.totalCount = 0;
            meta.currentPage = 0;
        }
        ContentValues args = new ContentValues();
        args.put("latitude", mainActivity.getLatitude());
        args.put("longitude", mainActivity.getLongitude());
        args.put("sex", gender);
        args.put("order", order);
        args.put("time", time);
        args.put("identity", 9);
        args.put("uid", PersonalInfo.getid());
        // After a reset, currentPage goes from 0 to 1, so the first request asks for page 1.
        args.put("p", ++meta.currentPage);
        // Filters this request was built with, checked again when the response arrives.
        final String filter = gender + "," + order + "," + time;
        NetClient.get("getUserList", args, new PHPJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                meta.isloading = true;
            }

            @Override
            public void onFinish() {
                mainActivity.hideLoadingWaitDialog();
            }

            @Override
            public void onFailure(int statusCode, String data) {
                ToastUtil.showMessage("" + data);
                meta.isloading = false;
                meta.isRefresh = false;
                // Rolls back the page increment so a retry asks for the same page.
                meta.currentPage--;
                delayedUpdatePullDownRefreshUI();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                ToastUtil.show(mainActivity, "加载数据失败" + statusCode);
                meta.isloading = false;
                meta.isRefresh = false;
                meta.currentPage--;
                delayedUpdatePullDownRefreshUI();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // A filter picked while this page was loading was not requested: load it instead.
                if (!filter.equals(gender + "," + order + "," + time)) {
                    meta.isloading = false;
                    loadData();
                    return;
                }
                // The response's "total" acts as the page count compared with currentPage in
                // delayedUpdatePullDownRefreshUI; it is 0 when missing.
                meta.pageCount = response.optInt("total", 0);
                if (meta.isRefresh || meta.isFirst) {
                    mAdapter.getData().clear();
                }
                // Unlike the hot-list tab, there is no JSONException handling here, so nothing
                // catches a parse error around UserInfo.set.
                mAdapter.getData().addAll(UserInfo.set(response));
                mAdapter.notifyDataSetChanged();
                meta.isloading = false;
                meta.isFirst = false;
                meta.isRefresh = false;
                delayedUpdatePullDownRefreshUI();
                meta.totalCount = mAdapter.getCount();
                view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * After 100 ms, ends both pull-down indicators and enables load-more only while currentPage is
     * below pageCount.
     */
    private void delayedUpdatePullDownRefreshUI() {
        mPullDownListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullDownListView.onRefreshComplete();
                mPullDownListView.onLoadMoreComplete();
                mPullDownListView.setHasMore(meta.currentPage < meta.pageCount);
            }
        }, 100);
    }

    /**
     * Runs only when no request is pending. It sets isRefresh and zeroes currentPage, so loadData
     * requests page 1 and clears the list on success.
     */
    @Override
    public void onRefresh() {
        if (!meta.isloading && !meta.isRefresh) {
            meta.isRefresh = true;
            if (mAdapter != null) {
                meta.currentPage = 0;
                loadData();
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Same guard as onRefresh, but paging is kept, so the next page is appended.
        if (!meta.isloading && !meta.isRefresh) {
            loadData();
        }
    }

}
