/*
 * One page of the monthly invite ranking. It requests getInviteRankList page by page with the
 * current year-month, appends the users to a UserListAdapter inside a PullDownListView, and
 * supports pull-to-refresh and load-more. A Meta object holds the page counters and the isFirst,
 * isRefresh and isloading flags. These flags decide whether a load restarts at page 1, clears the
 * list, or is skipped while another request is running. A gender and time filter bar is built but
 * kept hidden.
 */
package com.zensatix.functions.personalcenter.inviterank;

import android.content.ContentValues;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.hot.view.ChooseBar;
import com.zensatix.functions.hot.view.UserListAdapter;
import com.zensatix.model.Meta;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.widgets.choosebar.ExpandTabView;
import com.zensatix.yundong.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class TabFragment0 extends TabFragment implements
		PullDownListView.OnRefreshListioner {

	// 布局相关
	private PullDownListView mPullDownListView;
	private ListView mListView;

	private UserListAdapter mAdapter;

	/**
	 * Paging state for this page only. The flags set before loadData runs decide whether the load
	 * restarts or continues.
	 */
	private Meta meta = new Meta();

	private ChooseBar viewLeft, viewMiddle;
	private ArrayList<View> mViewArray = new ArrayList<View>();
	private String time = "0";
	private String gender = "9";

	public TabFragment0(InviteCharmRankListActivity activity, int type) {
		super(activity, R.layout.fragment_nearby_tabpage1);
	}

	@Override
	protected void onInit() {
		// Runs from TabFragment's posted init, so view is already inflated at this point.
		mPullDownListView = (PullDownListView) view
				.findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		mPullDownListView.setAutoLoadMore(false);

		mListView = mPullDownListView.mListView;
		mAdapter = new UserListAdapter(mainActivity, mListView);
		initSpinner();
		expandTabView.setVisibility(View.GONE);
		loadData();
	}

	private void initSpinner() {
		expandTabView = (ExpandTabView) view.findViewById(R.id.expandtab_view);

		viewLeft = new ChooseBar(getActivity());
		viewMiddle = new ChooseBar(getActivity());

		initVaule();
		initListener();
	}

	/**
	 * Labels and values pair by index; for example, the second gender label maps to "0".
	 * mViewArray order must match title indexes 0 and 1.
	 */
	private void initVaule() {
		String[] items = { "不限", "男", "女" };
		String[] itemsValue = { "9", "0", "1" };
		String[] midItems = { "不限", "15分钟", "60分钟", "1天", "3天" };
		String[] midItemsValue = { "0", "1", "2", "3", "4" };
		viewLeft.setItem(items, itemsValue);
		viewLeft.setBackgroundResource(R.drawable.choosearea_bg_left);
		viewMiddle.setItem(midItems, midItemsValue);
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
				gender = value;
				onRefresh(viewLeft, showText);
				loadData();
			}
		});
		viewMiddle.setOnSelectListener(new ChooseBar.OnSelectListener() {
			@Override
			public void getValue(String value, String showText) {
				onRefresh(viewLeft, showText);
				time=value;
				loadData();
			}
		});

	}

	/**
	 * Setting isFirst makes the next loadData restart at page 1 and clear the list; the filter
	 * panel is then closed.
	 */
	private void onRefresh(View view, String showText) {
		meta.isFirst = true;
		expandTabView.onPressBack();
	}

	private void loadData() {
		if (!Utils.isNetworkAvailable(mainActivity)) {
			ToastUtil.showShort(mainActivity, "没有网络");
			// Without a network, the empty view is shown only when nothing is listed yet, and the
			// pull UI is released so its spinner stops. isloading is left alone because no request
			// was started.
			view.findViewById(android.R.id.empty).setVisibility(
					meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView) view.findViewById(android.R.id.empty)).setText("没有网络");
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
			return;
		}

		// A refresh or first load resets the page to 0, so the pre-increment below requests page
		// 1. Load-more leaves currentPage alone and gets the next page.
		if (meta.isRefresh || meta.isFirst) {
			meta.totalCount = 0;
			meta.currentPage = 0;
		}

		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
		String month = dateFormat.format(date);
		
		
		ContentValues params = new ContentValues();
		params.put("p", ++meta.currentPage);
		params.put("date", month);

		NetClient.get("getInviteRankList", params,
				new PHPJsonHttpResponseHandler() {

					@Override
					public void onStart() {
						mainActivity.showLoadingWaitDialog();
						mainActivity.setLoadingWaitDialogText("加载数据...");
						meta.isloading = true;
					}

					@Override
					public void onFinish() {
						mainActivity.hideLoadingWaitDialog();
					}

					@Override
					public void onFailure(int statusCode, String responseString) {
						ToastUtil.showMessage("" + responseString);
						// Clears isloading and isRefresh so pulls work again, but leaves isFirst
						// set, so the next load still starts over.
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
						// The "total" field is stored as the page count and compared with
						// currentPage. After page 1 with total 3, setHasMore(1 < 3) is true; after
						// page 3 it is false.
						meta.pageCount = response.optInt("total", 0);
						Log.i("CYLOG", "response" + response);

						// Only a refresh or first load replaces the list; load-more appends to it.
						if (meta.isRefresh || meta.isFirst) {
							mAdapter.getData().clear();
						}
						mAdapter.getData().addAll(UserInfo.setInvites(response));
						mAdapter.notifyDataSetChanged();
						// 添加完数据，更新状态
						meta.isloading = false;
						meta.isFirst = false;
						meta.isRefresh = false;

						delayedUpdatePullDownRefreshUI();

						// totalCount follows the adapter, so the empty view appears only when the
						// list holds no rows.
						meta.totalCount = mAdapter.getCount();
						view.findViewById(android.R.id.empty).setVisibility(
								meta.totalCount > 0 ? View.GONE : View.VISIBLE);

					}
				});

	}

	private void delayedUpdatePullDownRefreshUI() {
		// Ends both the refresh and the load-more indicators after 100 ms, whichever of them
		// started the load.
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
		Log.i("CYLOG", "onRefresh=");
		// Ignored while a request runs or a refresh is pending. Before onInit has built the
		// adapter, only isRefresh is set, and the first loadData sees it and starts from page 1.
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
		// Guarded the same way as onRefresh. With both flags clear, loadData keeps currentPage and
		// fetches the next page.
		if (!meta.isloading && !meta.isRefresh) {
			loadData();
		}
	}

}
