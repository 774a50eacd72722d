/*
 * Shows the current user's successful auctions as a paged pull-down list. loadData requests
 * getUserAuctionList, and the response handler fills GoldListAdapter, clears the paging flags held
 * in meta and updates the empty view. Pull-to-refresh and load-more both go through loadData, and
 * both are guarded by meta.isloading and meta.isRefresh so they do not overlap a running request.
 * The filter bar is created but hidden, and the adapter's countdowns are stopped when the fragment
 * is destroyed.
 */
package com.zensatix.functions.personalcenter.myAuction;

import android.content.ContentValues;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.goldmoney.model.AucTionListBean;
import com.zensatix.functions.goldmoney.ui.GoldListAdapter;
import com.zensatix.functions.hot.view.ChooseBar;
import com.zensatix.model.Meta;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.widgets.choosebar.ExpandTabView;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 成功竞拍
 * 
 */
public class AuctionedFragment extends TabFragment implements PullDownListView.OnRefreshListioner {

	private ChooseBar viewLeft;
	private ChooseBar viewMiddle;


	private PullDownListView mPullDownListView;
	private ListView mListView;
	private GoldListAdapter mAdapter;

	/**
	 * Shared paging state. It holds currentPage, totalCount and pageCount, plus the isFirst,
	 * isRefresh and isloading flags that decide whether a load starts over or appends.
	 */
	private Meta meta = new Meta();

	private String time = "0";
	private String gender = "9";

	public AuctionedFragment(MyAuctionList mainActivity,int getPosition) {
		super(mainActivity,R.layout.fragment_nearby_tabpage1);
	}
	@Override
	protected void onInit() {
		mPullDownListView = (PullDownListView) view.findViewById(R.id.pulldownlistview);

		mPullDownListView.setRefreshListioner(this);// 下拉刷新事件回调接口

		mPullDownListView.setAutoLoadMore(false);// 设置是否滚动到底部自动加载分页

		mListView = mPullDownListView.mListView;

		mAdapter = new GoldListAdapter(mainActivity, mListView);

		initSpinner();// 初始化筛选控件
		expandTabView.setVisibility(View.GONE);
		loadData();
	}

	/**
	 * Without a network it sends no request. It shows the "no network" text in the empty view only
	 * if nothing is loaded yet, clears isRefresh and closes the indicators.
	 */
	private void loadData() {
		if(!Utils.isNetworkAvailable(mainActivity)){
			ToastUtil.showShort(mainActivity, "没有网络");
			view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView)view.findViewById(android.R.id.empty)).setText("没有网络");
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
			return;
		}
		// A first load or a refresh resets the counters, so the page sent below becomes 1.
		if (meta.isRefresh||meta.isFirst) {
			meta.totalCount = 0;
			meta.currentPage = 0;
		}
		ContentValues params = new ContentValues();
		String url = "getUserAuctionList";
		params.put("uid", PersonalInfo.getid());
		params.put("type", 0);
		params.put("longitude", 0);
		params.put("latitude", 0);
		// The pre-increment advances the page before sending. After a reset currentPage goes from
		// 0 to 1, and each later load-more asks for the next page, for example 2 and then 3.
		params.put("p", ++meta.currentPage);// 默认为1
		NetClient.get(url, params, new PHPJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				mainActivity.showLoadingWaitDialog();
				mainActivity.setLoadingWaitDialogText("加载数据...");
				// isloading blocks onLoadMore and onRefresh until onSuccess or a failure clears it.
				meta.isloading = true;
			}

			@Override
			public void onFinish() {
				super.onFinish();
				mainActivity.hideLoadingWaitDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ToastUtil.show(mainActivity, "加载数据失败"+statusCode);
			}
			
			@Override
			public void onSuccess(int arg0, JSONObject response) {
				if (response != null) {
					// 获得总数
					meta.pageCount = response.optInt("total", 0);
					Gson gson = new Gson();
					AucTionListBean aucTionListBean = gson.fromJson(response.toString(), AucTionListBean.class);
					// 加入数据
					if (meta.isRefresh||meta.isFirst) {
						// On a first load or refresh the old rows are dropped, so they never mix
						// with page 1.
						mAdapter.getData().clear();
					}
					if(aucTionListBean.getList().size()>0){
						mAdapter.getData().addAll(aucTionListBean.getList());
					}
					mAdapter.notifyDataSetChanged();

					// Clearing these flags lets onRefresh and onLoadMore start requests again.
					meta.isloading = false;
					meta.isFirst = false;
					meta.isRefresh = false;
					delayedUpdatePullDownRefreshUI();
					// totalCount counts the rows shown rather than the server total, and it
					// decides whether the empty view is visible.
					meta.totalCount =mAdapter.getCount();
					view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
				}
			}
			
			@Override
			public void onFailure(int statusCode, String responseString) {
				ToastUtil.show(mainActivity, responseString);
				meta.isloading = false;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
			}
		});
	}

	/**
	 * Closes both the refresh and the load-more indicators 100 ms later, because the same path
	 * ends either kind of load.
	 */
	private void delayedUpdatePullDownRefreshUI() {
		mPullDownListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullDownListView.onRefreshComplete();
				mPullDownListView.onLoadMoreComplete();
			}
		}, 100);
	}

	private void initSpinner() {
		expandTabView = (ExpandTabView)view.findViewById(R.id.expandtab_view);
		viewLeft = new ChooseBar(getActivity());
		viewMiddle = new ChooseBar(getActivity());
		initListener();
	}

	private void initListener() {
		viewLeft.setOnSelectListener(new ChooseBar.OnSelectListener() {

			@Override
			public void getValue(String valueP, String showText) {
				gender = valueP;
				onRefresh(viewLeft, showText);
				loadData();
			}
		});

		viewMiddle.setOnSelectListener(new ChooseBar.OnSelectListener() {
			@Override
			public void getValue(String valueP, String showText) {
				onRefresh(viewLeft, showText);
				time = valueP;
				loadData();
			}
		});
	}

	/**
	 * Marks the next load as a fresh first load, so its results replace the list, and then
	 * collapses the filter bar.
	 */
	private void onRefresh(ChooseBar view, String showText) {
		meta.isFirst = true;
		expandTabView.onPressBack();
	}

	/**
	 * Ignored during a running load or refresh, so reaching the bottom does not start a second
	 * request for the same page.
	 */
	@Override
	public void onLoadMore() {
		if (!meta.isloading && !meta.isRefresh) {

			loadData();
		}
	}

	/**
	 * Ignored while a request or refresh is running; otherwise it restarts paging from page 1 and
	 * replaces the list once the response arrives.
	 */
	@Override
	public void onRefresh() {
		Log.i("CYLOG", "onRefresh=");
		if (!meta.isloading && !meta.isRefresh) {
			meta.isRefresh = true;

			if (mAdapter != null) {
				meta.currentPage = 0;
				loadData();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 页面关闭时各行的倒计时停止
		if (mAdapter != null) {
			mAdapter.stopCountdowns();
		}
	}
}
