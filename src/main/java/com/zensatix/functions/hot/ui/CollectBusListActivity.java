/*
 * Shows a pull-down list of venues that the "getHotList" request returns for the current user id
 * and location, with the filter tab bar hidden. Pull-to-refresh and load-more both go through
 * loadData, which fills a HotBusAdapter. A shared Meta object holds the loading and refresh flags,
 * which block overlapping requests, and the item count, which controls the empty view.
 */
package com.zensatix.functions.hot.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatix.common.BaseActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.hot.model.HotBus;
import com.zensatix.functions.hot.view.HotBusAdapter;
import com.zensatix.model.Meta;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.widgets.choosebar.ExpandTabView;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看收藏的场馆列表
 * 
 */
public class CollectBusListActivity extends BaseActivity implements
		PullDownListView.OnRefreshListioner{

	private PullDownListView mPullDownListView;
	protected ExpandTabView expandTabView;
	private ListView mListView;
	private HotBusAdapter mAdapter;
	/**
	 * Shared by loadData, its callbacks and the refresh listeners; isloading and isRefresh must be
	 * cleared on every outcome or later pulls are ignored.
	 */
	private Meta meta = new Meta();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collectbuses);
		findView(savedInstanceState);
	}

	private void findView(Bundle savedInstanceState) {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("收藏的场馆");
		mPullDownListView = (PullDownListView) findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		// With auto load-more off, onLoadMore runs only when the widget asks for it explicitly.
		mPullDownListView.setAutoLoadMore(false);
		mListView = mPullDownListView.mListView;
		mAdapter = new HotBusAdapter(this,mListView);
		expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);
		expandTabView.setVisibility(View.GONE);
		mPullDownListView.onFirstLoad();
	}

	@Override
	public void onClick(View v) {
		if (isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			// Without a network the empty view appears only when nothing is listed yet; isRefresh
			// is cleared and the spinners are stopped so that another pull can retry.
			findViewById(android.R.id.empty).setVisibility(
					(meta.totalCount > 0) ? View.GONE : View.VISIBLE);
			((TextView) findViewById(android.R.id.empty)).setText("没有网络");
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
			return;
		}
		// A refresh or first load resets the count and page counters before the request.
		if (meta.isRefresh || meta.isFirst) {
			meta.totalCount = 0;
			meta.currentPage = 0;
		}
		ContentValues params = new ContentValues();
		params.put("latitude", getLatitude());
		params.put("longitude", getLongitude());
		params.put("uid", PersonalInfo.getid());
		NetClient.get("getHotList", params, new PHPJsonHttpResponseHandler() {

			@Override
			public void onStart() {
				showLoadingWaitDialog();
				setLoadingWaitDialogText("加载数据...");
				meta.isloading = true;
			}

			@Override
			public void onFinish() {
				hideLoadingWaitDialog();
			}

			@Override
			public void onFailure(int statusCode, String responseString) {
				ToastUtil.showMessage("" + responseString);
				meta.isloading = false;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				ToastUtil.showMessage("加载数据失败" + statusCode);
				meta.isloading = false;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				Log.i("CYLOG", "onSuccess=" + response);
				meta.pageCount = response.optInt("total", 0);
				// A refresh or first load replaces the list, and other loads append to it. Because
				// isFirst is set true after each success, every later load also clears the list
				// first.
				if (meta.isRefresh || meta.isFirst) {
					mAdapter.getData().clear();
				}
				try {
					// A parse error keeps whatever the list held after the clear and shows a
					// toast.
					mAdapter.getData().addAll(HotBus.setHotBus(response));
				} catch (JSONException e) {
					ToastUtil.showMessage("数据解析出错");
				}
				mAdapter.notifyDataSetChanged();
				meta.isloading = false;
				meta.isFirst = true;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
				// The count is taken after the adapter update so that the empty view matches what
				// is displayed.
				meta.totalCount = mAdapter.getCount();
				findViewById(android.R.id.empty).setVisibility(
						(meta.totalCount > 0) ? View.GONE : View.VISIBLE);
			}
		});
	}

	private void delayedUpdatePullDownRefreshUI() {
		// The 100 ms delay comes before ending both the refresh and load-more indicators, and both
		// are ended whichever one started.
		mPullDownListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullDownListView.onRefreshComplete();
				mPullDownListView.onLoadMoreComplete();
			}
		}, 100);
	}

	@Override
	public void onRefresh() {
		// Calls are ignored while a request is in flight or a refresh is pending.
		if (meta.isloading || meta.isRefresh)
			return;
		meta.isRefresh = true;
		// The null check covers a refresh that arrives before findView has created the adapter.
		if (mAdapter != null) {
			loadData();
		}
	}

	@Override
	public void onLoadMore() {
		if (meta.isloading || meta.isRefresh)
			return;

		loadData();
	}

}
