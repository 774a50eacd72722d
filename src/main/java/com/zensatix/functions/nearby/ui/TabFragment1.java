/*
 * Loads a paged list of nearby users from getUserList into a pull-down list, filtered by gender
 * and time ChooseBar panels. It follows the same flow as TabFragment0: a filter choice marks the
 * next load as first and calls onRefresh, refresh and load-more share loadData, and the Meta flags
 * keep one request at a time. Unlike TabFragment0, both filters are always sent, with 9 and 0 as
 * the unfiltered gender and time values, together with the id from PersonalInfo.
 */
package com.zensatix.functions.nearby.ui;

import android.content.ContentValues;
import android.util.Log;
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

    private Meta meta = new Meta();
    private PullDownListView mPullDownListView;
    private ListView mListView;
    private UserListAdapter mAdapter;
    private ArrayList<View> mViewArray = new ArrayList<View>();
    /**
     * These start as the 不限 values of the choosers below, so the first request carries time 0 and
     * sex 9.
     */
    private String time = "0";
    private String gender = "9";
    /**
     * Two choosers only; their order in mViewArray gives title slots 0 and 1.
     */
    private ChooseBar viewLeft, viewMiddle;

    public TabFragment1(MainActivity mainActivity, int number) {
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
        initVaule();
        initListener();
    }

    private void initVaule() {
        String genderArr[] = {"不限", "男", "女"};
        // Values pair with labels by position: 男 sends sex 0, 女 sends 1, and 不限 sends 9.
        String genderValue[] = {"9", "0", "1"};
        String timeArr[] = {"不限", "15分钟", "60分钟", "1天", "3天"};
        // 15分钟 sends time 1, 3天 sends 4, and 不限 sends 0.
        String timeValue[] = {"0", "1", "2", "3", "4"};
        viewLeft.setItem(genderArr, genderValue);
        viewLeft.setBackgroundResource(R.drawable.choosearea_bg_left);
        viewMiddle.setItem(timeArr, timeValue);
        // The middle chooser is the last tab here, so it takes the right-hand background.
        viewMiddle.setBackgroundResource(R.drawable.choosearea_bg_right);
        mViewArray.add(viewLeft);
        mViewArray.add(viewMiddle);
        ArrayList<String> mTextArray = new ArrayList<String>();
        mTextArray.add("性别");
        mTextArray.add("时间");
        expandTabView.setValue(mTextArray, mViewArray);
        expandTabView.setTitle(viewLeft.getShowText(), 0);
        expandTabView.setTitle(viewMiddle.getShowText(), 1);
    }

    private void initListener() {
        viewLeft.setOnSelectListener(new ChooseBar.OnSelectListener() {

            @Override
            public void getValue(String value, String showText) {
                // The new value is stored before onRefresh() so the request uses it. If a load is
                // still running, that call returns and the load's answer loads the new value.
                gender = value;
                onRefresh(viewLeft, showText);
                onRefresh();
            }
        });
        viewMiddle.setOnSelectListener(new ChooseBar.OnSelectListener() {

            @Override
            public void getValue(String value, String showText) {
                onRefresh(viewMiddle, showText);
                // Stored before onRefresh(), which sends it.
                time = value;
                onRefresh();
            }
        });

    }

    private void onRefresh(View view, String showText) {
        // Makes the next loadData restart at page 1 and clear the list. It then closes the open
        // panel and puts the chosen text on that chooser's tab.
        meta.isFirst = true;
        expandTabView.onPressBack();
        expandTabView.setTitle(showText, mViewArray.indexOf(view));
    }

    private void loadData() {
    	if (!Utils.isNetworkAvailable(mainActivity)) {
			ToastUtil.showShort(mainActivity, "没有网络");
			// The empty view is shown only while the list is still empty, now with the no-network
			// text.
			view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView) view.findViewById(android.R.id.empty)).setText("没有网络");
			// Only isRefresh is cleared, so pulling again retries. isFirst keeps any pending
			// filter change.
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
			return;
		}
    	// Page 0 here becomes page 1 after the increment below.
    	if (meta.isRefresh || meta.isFirst) {
    		meta.totalCount = 0;
    		meta.currentPage = 0;
    	}
        ContentValues params = new ContentValues();
        params.put("latitude", mainActivity.getLatitude());
        params.put("longitude", mainActivity.getLongitude());
        params.put("sex", gender);
        params.put("uid", PersonalInfo.getid());
        params.put("time", time);
        params.put("p", ++meta.currentPage);
        // The filters this request was built from, for example "0,2" for 男 and 60分钟. onSuccess
        // compares it with the current values.
        final String filter = gender + "," + time;

        NetClient.get("getUserList", params, new PHPJsonHttpResponseHandler() {
        	
        	@Override
			public void onStart() {
				meta.isloading = true;
			}

			@Override
			public void onFinish() {
				mainActivity.hideLoadingWaitDialog();
			}

            @Override
			public void onFailure(int statusCode, String responseString) {
				ToastUtil.showMessage("" + responseString);
				meta.isloading = false;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
			}
            
            @Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				 // Shows the status code, then resets the flags as the other failure path does, so
				 // later loads can start.
				 ToastUtil.show(mainActivity, "加载数据失败" + statusCode);
				meta.isloading = false;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
			}

            @Override
			public void onSuccess(int statusCode, JSONObject response) {
				// A filter picked while this page was loading was not requested: load it instead.
				if (!filter.equals(gender + "," + time)) {
					meta.isloading = false;
					loadData();
					return;
				}
				// Used as a page count by delayedUpdatePullDownRefreshUI.
				meta.pageCount = response.optInt("total", 0);
				if (meta.isRefresh || meta.isFirst) {
					mAdapter.getData().clear();
				}
				// Rows are appended; for a refresh or first load, the list was emptied just above.
				mAdapter.getData().addAll(UserInfo.set(response));
				mAdapter.notifyDataSetChanged();
				meta.isloading = false;
				meta.isFirst = false;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
				// Zero rows after the update makes the empty view visible.
				meta.totalCount = mAdapter.getCount();
				view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			}
        });
    }

    private void delayedUpdatePullDownRefreshUI() {
        mPullDownListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mPullDownListView.onRefreshComplete();
                mPullDownListView.onLoadMoreComplete();
                // More pages are offered while the last requested page is below pageCount, for
                // example page 1 of 3.
                mPullDownListView.setHasMore(meta.currentPage < meta.pageCount);
            }
        }, 100);
    }

    @Override
    public void onRefresh() {
        Log.i("CYLOG", "onRefresh=");
        if (meta.isloading || meta.isRefresh) {
            return;
        }
        meta.isRefresh = true;
        if (mAdapter != null) {
        	// Paging restarts here, so the increment in loadData makes this request page 1.
        	meta.currentPage = 0;
            loadData();
        }
    }

    @Override
    public void onLoadMore() {
        // Load-more runs only when idle and keeps currentPage, so the next page is requested and
        // appended.
        if (meta.isloading || meta.isRefresh) {
            return;
        }
        loadData();
    }
}
