/*
 * Shows a paged list of users fetched from the server, with pull-to-refresh and load-more. The
 * intent's "type" extra picks the endpoint: types above 4 request a shop's coach list by "bid",
 * and lower types request a uid-based user list whose kind is sent as type minus one. The shared
 * Meta object holds the paging counters and the loading, refreshing and first-load flags. onCreate
 * builds the views and makes the first loadData call. onRefresh and onLoadMore trigger later
 * calls, and the response handler updates the adapter, the flags and the list footer state.
 */
package com.zensatix.functions.personalcenter;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.hot.view.UserListAdapter;
import com.zensatix.model.Meta;
import com.zensatix.model.PersonalInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserListActivity extends DetailActivity implements PullDownListView.OnRefreshListioner {

	/**
	 * Values callers pass as the "type" extra. 1 and 2 take the uid path and reach the server as 0
	 * and 1, and 5 takes the coach-list path.
	 */
	public static int TYPE_USER_LIST_FANS = 2;
	public static int TYPE_USER_LIST_FOLLOW = 1;
	public static int TYPE_USER_BUS_COASH = 5;

	/**
	 * Paging and request state shared by loadData, its response handler, onRefresh, onLoadMore and
	 * the delayed footer update.
	 */
	private Meta meta = new Meta();
	private ListView mListView;
	private UserListAdapter mAdapter;
	private PullDownListView mPullDownListView;
	private int type = 0;
	private String uid = "";
	private String bid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userlist);
		initLoadingWaitDialog(this);

		findView(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (!isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.titlebar_back:
				finish();
				break;
			}
		}
	}

	private void findView(Bundle savedInstanceState) {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		mPullDownListView = (PullDownListView) findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		mPullDownListView.setAutoLoadMore(false);
		mListView = mPullDownListView.mListView;
		mAdapter = new UserListAdapter(this, mListView);

		Intent mIntent = getIntent();
		type = mIntent.getIntExtra("type", 0);
		Log.i("CYCYCY", "type" + type);
		// Types below 4 read the user id extra, and any other type reads the shop id extra
		// instead.
		if (type < 4)
			uid = mIntent.getStringExtra("uid");
		else
			bid = mIntent.getStringExtra("bid");
		String title = mIntent.getStringExtra("title");
		((TextView) findViewById(R.id.titlebar_title)).setText(title);
		loadData();
	}

	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			// The empty view appears only while no rows have been loaded, so an offline refresh
			// keeps an existing list visible.
			findViewById(android.R.id.empty).setVisibility(
					meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView) findViewById(android.R.id.empty)).setText("没有网络");
			// Clearing isRefresh is needed because onRefresh and onLoadMore both refuse to run
			// while it is set.
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
			return;
		}
		// Resets paging so that the pre-increment below sends p=1 for a first load or a pull-down
		// refresh.
		if (meta.isRefresh || meta.isFirst) {
			meta.totalCount = 0;
			meta.currentPage = 0;
		}
		ContentValues values = new ContentValues();
		String httpAction;
		// Types above 4, such as TYPE_USER_BUS_COASH = 5, ask for the shop's coach list by bid and
		// location, paged like the other lists.
		if (type > 4) {
			httpAction = "getShopCoachList";
			values.put("latitude", getLatitude());
			values.put("longitude", getLongitude());
			values.put("uid", PersonalInfo.getid());
			values.put("bid", bid);
			values.put("p", ++meta.currentPage);
		} else {
			httpAction = "getUserListByUid";
			// (查询的ID是否为空，如果为空，是登录的用户，否者为传递过来的用户)
			if (TextUtils.isEmpty(uid))
				values.put("uid", PersonalInfo.getid());
			else
				values.put("uid", uid);
			// 操作的人
			values.put("owner", PersonalInfo.getid());
			values.put("latitude", getLatitude());
			values.put("longitude", getLongitude());
			// Shifts the local type down by one before sending. For example, TYPE_USER_LIST_FOLLOW
			// (1) is sent as 0 and TYPE_USER_LIST_FANS (2) as 1.
			values.put("type", type - 1);
			// currentPage is advanced when the request is built, not when it succeeds, so the
			// counter already names the page being fetched.
			values.put("p", ++meta.currentPage);
		}
		NetClient.get(httpAction, values,
				new PHPJsonHttpResponseHandler() {
					@Override
					public void onStart() {
						showLoadingWaitDialog();
						setLoadingWaitDialogText("加载数据...");
						// Marks a request in flight, and the refresh and load-more guards check
						// this flag. Both failure callbacks and onSuccess clear it.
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
						// The "total" field is stored as a page count and compared with
						// currentPage. For example, total 3 after fetching page 2 leaves load-more
						// enabled, and after page 3 it is disabled.
						meta.pageCount = response.optInt("total", 0);
						// On the first load or a refresh, old rows are dropped before the new page
						// is appended, and otherwise the page is added to the end.
						if (meta.isRefresh || meta.isFirst)
							mAdapter.getData().clear();
						mAdapter.getData().addAll(UserInfo.setInvites(response));
						mAdapter.notifyDataSetChanged();
						meta.isloading = false;
						meta.isFirst = false;
						meta.isRefresh = false;
						delayedUpdatePullDownRefreshUI();
						// totalCount becomes the number of rows now held by the adapter, and it
						// decides whether the empty view shows.
						meta.totalCount = mAdapter.getCount();
						findViewById(android.R.id.empty).setVisibility(
								meta.totalCount > 0 ? View.GONE : View.VISIBLE);
					}
				});
	}

	/**
	 * After a 100 ms delay, ends both the refresh and load-more indicators and sets whether more
	 * pages exist from currentPage < pageCount.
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

	@Override
	public void onRefresh() {
		// Ignores the pull while a request is in flight or a refresh is pending, so two requests
		// never overlap.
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
		// Uses the same guard as onRefresh. Paging continues from the current page because neither
		// flag that resets it is set here.
		if (!meta.isloading && !meta.isRefresh) {
			loadData();
		}
	}

}
