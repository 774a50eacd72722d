/*
 * Loads the invitation ranking for the previous calendar month page by page into a pull-down list,
 * with pull-to-refresh and load-more. One Meta object holds the paging state. currentPage counts
 * the pages asked for, and pageCount comes from the server. The isFirst, isRefresh and isloading
 * flags decide whether a response replaces or extends the list and whether new requests are
 * accepted. Every path ends in delayedUpdatePullDownRefreshUI, which resets the list's refresh and
 * load-more indicators.
 */
package com.zensatix.functions.personalcenter.inviterank;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.hot.view.UserListAdapter;
import com.zensatix.model.Meta;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Third ranking page: the getInviteRankList list of last month. The first page sends this month
 * as "date" and the second no date (all time); this one sends the month before, as "yyyy-MM".
 */
public class TabFragment2 extends TabFragment implements
		PullDownListView.OnRefreshListioner {

	private PullDownListView mPullDownListView;
	private ListView mListView;

	private UserListAdapter mAdapter;

	/**
	 * One Meta per fragment, shared by the request callbacks and the refresh listener.
	 */
	private Meta meta = new Meta();

	public TabFragment2(InviteCharmRankListActivity activity, int type) {
		super(activity, R.layout.fragment_nearby_tabpage1);
	}

	@Override
	protected void onInit() {
		mPullDownListView = (PullDownListView) view
				.findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		mPullDownListView.setAutoLoadMore(false);

		mListView = mPullDownListView.mListView;
		mAdapter = new UserListAdapter(mainActivity, mListView);
		// The page layout carries a filter bar; this page has no filters.
		view.findViewById(R.id.expandtab_view).setVisibility(View.GONE);
		loadData();
	}

	private void loadData() {
		if (!Utils.isNetworkAvailable(mainActivity)) {
			ToastUtil.showShort(mainActivity, "没有网络");
			// Offline, the empty view appears only when nothing was loaded before, so a list
			// already on screen stays visible.
			view.findViewById(android.R.id.empty).setVisibility(
					meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView) view.findViewById(android.R.id.empty)).setText("没有网络");
			// Clearing isRefresh lets the next pull start again. currentPage is left unchanged,
			// since no page was requested.
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
			return;
		}

		// currentPage goes back to 0 so that the pre-increment below requests page 1.
		if (meta.isRefresh || meta.isFirst) {
			meta.totalCount = 0;
			meta.currentPage = 0;
		}

		// 上个月，如 2015-06
		Calendar lastMonth = Calendar.getInstance();
		// Calendar.add rolls the year too, so in January this gives December of the previous year.
		lastMonth.add(Calendar.MONTH, -1);
		String date = new SimpleDateFormat("yyyy-MM").format(lastMonth.getTime());

		ContentValues params = new ContentValues();
		// Pre-increment: a first load or a refresh sends p=1, and each later load-more sends p=2,
		// 3 and so on.
		params.put("p", ++meta.currentPage);
		params.put("date", date);

		NetClient.get("getInviteRankList", params,
				new PHPJsonHttpResponseHandler() {

					@Override
					public void onStart() {
						mainActivity.showLoadingWaitDialog();
						mainActivity.setLoadingWaitDialogText("加载数据...");
						// Blocks onRefresh and onLoadMore while this request is in flight.
						meta.isloading = true;
					}

					@Override
					public void onFinish() {
						mainActivity.hideLoadingWaitDialog();
					}

					@Override
					public void onFailure(int statusCode, String responseString) {
						ToastUtil.showMessage("" + responseString);
						// Clearing isloading on failure lets a later pull or load-more send a new
						// request.
						meta.isloading = false;
						meta.isRefresh = false;
						delayedUpdatePullDownRefreshUI();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						ToastUtil.show(mainActivity, "加载数据失败" + statusCode);
						meta.isloading = false;
						meta.isRefresh = false;
						delayedUpdatePullDownRefreshUI();
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						// "total" is the page count; a response without it gives 0.
						meta.pageCount = response.optInt("total", 0);

						// Refresh and first loads replace the list, and other loads append to it.
						if (meta.isRefresh || meta.isFirst) {
							mAdapter.getData().clear();
						}
						// Items are added after the clear above, so a load-more of page 3 adds its
						// rows below those of pages 1 and 2.
						mAdapter.getData().addAll(UserInfo.setInvites(response));
						mAdapter.notifyDataSetChanged();
						meta.isloading = false;
						// The next onLoadMore asks for the following page.
						meta.isFirst = false;
						meta.isRefresh = false;

						delayedUpdatePullDownRefreshUI();

						// totalCount is the number of rows now shown. It decides the empty view
						// here and in the offline path of loadData.
						meta.totalCount = mAdapter.getCount();
						view.findViewById(android.R.id.empty).setVisibility(
								meta.totalCount > 0 ? View.GONE : View.VISIBLE);
					}
				});

	}

	private void delayedUpdatePullDownRefreshUI() {
		// Posting runs the reset on the view's thread after 100 ms. hasMore is true while fewer
		// pages have been requested than the server reported, so after page 2 of 3 it is true and
		// after page 3 it is false.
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
		// Ignored while a load or refresh is running. mAdapter stays null until onInit has run.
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
		// Loads the next page only when no request or refresh is running.
		if (!meta.isloading && !meta.isRefresh) {
			// isFirst stays true until the first success, so a load-more before then still resets
			// to page 1 and replaces the list.
			loadData();
		}
	}

}
