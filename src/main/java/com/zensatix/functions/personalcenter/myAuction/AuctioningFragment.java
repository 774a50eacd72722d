/*
 * Shows the user's auction list page by page in a pull-down list, fetching each page from the
 * "getUserAuctionList" endpoint with type 1. onInit makes this fragment the list's refresh
 * listener, builds the adapter and the two choose bars, hides the filter bar and loads the first
 * page. loadData shares the Meta object with onRefresh, onLoadMore and the choose bar listeners.
 * isFirst or isRefresh makes a load restart at page 1 and replace the rows, while isloading keeps
 * pull gestures from starting a second request. onDestroy stops the rows' countdowns.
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

public class AuctioningFragment extends TabFragment implements
		PullDownListView.OnRefreshListioner {

	private PullDownListView mPullDownListView;
	private ListView mListView;
	private GoldListAdapter mAdapter;

	private ChooseBar viewLeft;
	private ChooseBar viewMiddle;
	/**
	 * currentPage counts the pages already requested, and totalCount mirrors the adapter's row
	 * count for the empty view.
	 */
	private Meta meta = new Meta();
	private String time = "0";
	private String gender = "9";

	public AuctioningFragment(MyAuctionList activity,int type) {
		super(activity, R.layout.fragment_nearby_tabpage1);

	}

	// 初始化加载
	protected void onInit() {
		mPullDownListView = (PullDownListView) view
				.findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		mPullDownListView.setAutoLoadMore(false);
		mListView = mPullDownListView.mListView;
		mAdapter = new GoldListAdapter(mainActivity,mListView);
		// initSpinner must run first, because it assigns expandTabView, which the next line hides.
		initSpinner();
		this.expandTabView.setVisibility(View.GONE);
		loadData();
	}

	// 加载数据
	private void loadData() {
		// Offline, the empty view appears only if no rows are loaded yet, and the pull indicators
		// are stopped, but currentPage is left unchanged.
		if (!Utils.isNetworkAvailable(mainActivity)) {
			ToastUtil.showShort(mainActivity, "没有网络");
			view.findViewById(android.R.id.empty).setVisibility(
					meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView) view.findViewById(android.R.id.empty)).setText("没有网络");
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
			return;
		}

		// For example, on a refresh currentPage drops to 0 and the pre-increment below sends p=1.
		if (meta.isRefresh || meta.isFirst) {
			meta.totalCount = 0;
			meta.currentPage = 0;
		}

		ContentValues params = new ContentValues();
		String url = "getUserAuctionList";
		params.put("uid", PersonalInfo.getid());
		params.put("type", 1);
		params.put("longitude", 0);
		params.put("latitude", 0);
		// currentPage is advanced before the request and is not rolled back on failure: with pages
		// 1 and 2 loaded, the next call sends p=3 even if it then fails.
		params.put("p", ++meta.currentPage);
		NetClient.get(url, params, new PHPJsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				mainActivity.showLoadingWaitDialog();
				mainActivity.setLoadingWaitDialogText("加载数据...");
				// While set, onLoadMore and onRefresh will not start another request; success and
				// failure clear it.
				meta.isloading = true;
			}

			@Override
			public void onFinish() {
				super.onFinish();
				mainActivity.hideLoadingWaitDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ToastUtil
						.show(mainActivity, "加载数据失败" + statusCode);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {

				if (response != null) {

					// pageCount falls back to 0 when the response has no "total" field.
					meta.pageCount = response.optInt("total", 0);

					Gson gson = new Gson();
					AucTionListBean result = gson.fromJson(response.toString(),
							AucTionListBean.class);
					// Rows are cleared only once the new first page has arrived, so old rows stay
					// visible while a refresh is in flight.
					if (meta.isRefresh || meta.isFirst)
						mAdapter.getData().clear();

					// An empty page appends nothing, so rows from earlier pages stay (a refresh has
					// cleared them above).
					if (result.getList().size() > 0) {
						mAdapter.getData().addAll(result.getList());
					}
					mAdapter.notifyDataSetChanged();
					meta.isloading = false;
					meta.isFirst = false;
					meta.isRefresh = false;
					delayedUpdatePullDownRefreshUI();
					// totalCount is taken after the append, so it covers all pages loaded so far.
					meta.totalCount = mAdapter.getCount();
					view.findViewById(android.R.id.empty).setVisibility(
							meta.totalCount > 0 ? View.GONE : View.VISIBLE);
				}
			}

			@Override
			public void onFailure(int statusCode, String responseString) {
				// This failure path clears the loading flags so pulls work again, but keeps the
				// rows already shown.
				ToastUtil.show(mainActivity, responseString);
				meta.isloading = false;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
			}
		});
	}

	//spinner 初始化工作
	private void initSpinner() {
		expandTabView = (ExpandTabView) view.findViewById(R.id.expandtab_view);

		viewLeft = new ChooseBar(getActivity());
		viewMiddle = new ChooseBar(getActivity());

		initListener();
	}

	private void initListener() {

		viewLeft.setOnSelectListener(new ChooseBar.OnSelectListener() {

			@Override
			public void getValue(String genderValue, String showText) {
				gender = genderValue;
				// onRefresh(View, String) sets isFirst and closes the filter bar, so the loadData
				// that follows restarts from page 1 and replaces the rows.
				onRefresh(viewLeft, showText);
				loadData();
			}
		});

		viewMiddle.setOnSelectListener(new ChooseBar.OnSelectListener() {

			@Override
			public void getValue(String timeValue, String showText) {
				onRefresh(viewLeft, showText);
				time = timeValue;
				loadData();
			}
		});
	}

	//上拉加载更多
	public void onLoadMore() {
		// Load-more is ignored while a request is in flight or a refresh is pending.
		if (!meta.isloading && !meta.isRefresh) {
			loadData();
		}
	}

	// 当choosebar 内容改变时,标记为重新加载并收起筛选栏
	public void onRefresh(View view, String showText) {
		// The next loadData sees isFirst, resets the paging and clears the adapter on success.
		meta.isFirst = true;
		expandTabView.onPressBack();

	}
	//通知更新ui
	private void delayedUpdatePullDownRefreshUI() {

		// Both completion calls are made, so whichever indicator, refresh or load-more, is active
		// gets stopped after 100 ms.
		mPullDownListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullDownListView.onRefreshComplete();
				mPullDownListView.onLoadMoreComplete();
			}
		}, 100);
	}

	//下拉刷新
	public void onRefresh() {
		Log.i("CYLOG", "onRefresh=");
		if (!meta.isloading && !meta.isRefresh) {
			// isRefresh is set before loadData so that the load resets the paging. Before onInit
			// has built the adapter nothing is loaded, but the flag stays set.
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
