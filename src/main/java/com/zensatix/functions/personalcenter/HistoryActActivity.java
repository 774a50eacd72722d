/*
 * Shows a paged, pull-to-refresh list of a user's activities, for the signed-in user unless the
 * intent's "uid" extra names someone else. onCreate wires the list and adapter, builds a one-tab
 * type filter whose options depend on whose list it is, then calls loadData. Picking a filter,
 * pulling down and loading more all lead into loadData. The shared Meta object carries paging and
 * loading flags: loadData resets the page on a refresh or first load and advances currentPage for
 * each request, and the response callbacks clear the flags and update the list's has-more state.
 */
package com.zensatix.functions.personalcenter;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.hot.view.ChooseBar;
import com.zensatix.functions.personalcenter.model.UserAct;
import com.zensatix.functions.personalcenter.view.UserActAdapter;
import com.zensatix.model.Meta;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.widgets.choosebar.ExpandTabView;
import com.zensatix.yundong.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户的活动列表
 */
public class HistoryActActivity extends DetailActivity implements
		PullDownListView.OnRefreshListioner {

	private PullDownListView mPullDownListView;
	private ListView mListView;
	private UserActAdapter mAdapter;
	/**
	 * Paging and request state shared by loadData, its callbacks and both refresh handlers;
	 * isloading and isRefresh keep a second request from starting while one is pending.
	 */
	private Meta meta = new Meta();
	
	private ChooseBar viewMiddle;
	protected ExpandTabView expandTabView;
	private ArrayList<View> mViewArray = new ArrayList<View>();
	/**
	 * Sent as the "type" request parameter; "1" is the first value in both option sets built by
	 * initVaule.
	 */
	private String type = "1";
	private String uid = "";

	@Override
	public void onClick(View v) {
		if (!isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.titlebar_back:
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historyact);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("查看活动");

		mPullDownListView = (PullDownListView) findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(HistoryActActivity.this);
		mPullDownListView.setAutoLoadMore(false);
		mListView = mPullDownListView.mListView;
		mAdapter = new UserActAdapter(HistoryActActivity.this, mListView);
		// Defaults to the current user; an absent extra or any exception while reading it keeps
		// this default.
		uid = PersonalInfo.getid();
		try {
			// 没有传入uid时查看当前用户
			String extraUid = getIntent().getStringExtra("uid");
			if (extraUid != null) {
				uid = extraUid;
			}
		} catch (Exception e) {
		}
		initSpinner();
		loadData();
	}
	
	private void initSpinner() {
		//初始化下拉菜单
		expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);
		viewMiddle = new ChooseBar(this);
		initVaule();
		initListener();
	}

	private void initVaule() {
		String[] items;//类型选项
		String[] itemsValue;//类型选项的值
		// Labels and values are parallel arrays matched by index; only the current user's own list
		// offers value "3" for activities they signed up for.
		if(TextUtils.equals(uid, PersonalInfo.getid())){
			items = new String[]{ "我发起的","我报名的","已结束的" };
			itemsValue = new String[]{"1","3","2"};
		}else{
			items = new String[]{ "他发起的","结束的" };
			itemsValue = new String[]{"1","2"};
		}
		viewMiddle.setItem(items,itemsValue);
		//初始化控件
		viewMiddle.setBackgroundResource(R.drawable.choosearea_bg_mid);
		
		mViewArray.add(viewMiddle);
		ArrayList<String> mTextArray = new ArrayList<String>();
		mTextArray.add("类型");
		expandTabView.setValue(mTextArray, mViewArray);
		expandTabView.setTitle(viewMiddle.getShowText(), 1);
	}
	
	private void initListener(){
		viewMiddle.setOnSelectListener(new ChooseBar.OnSelectListener() {
			@Override
			public void getValue(String typeValue, String showText) {
				// This sets isFirst and closes the panel before type changes. If a request is
				// already in flight, onRefresh() below does nothing, but isFirst stays set, so the
				// next load still starts from page one.
				onRefresh(viewMiddle, showText);
				type = typeValue;
				//请求网络获取数据
				onRefresh();
			}
		});
	}
	
	//下拉列表筛选后的刷新
			private void onRefresh(View view, String showText) {
				meta.isFirst = true;
				expandTabView.onPressBack();
			}

	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			// The empty view stays hidden when rows from an earlier load are still shown.
			findViewById(android.R.id.empty).setVisibility(
					meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView) findViewById(android.R.id.empty)).setText("没有网络");
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
			return;
		}

		// Resetting currentPage to 0 makes the ++ below request page 1; a load-more after page 2
		// instead sends p=3.
		if (meta.isRefresh || meta.isFirst) {
			meta.totalCount = 0;
			meta.currentPage = 0;
		}

		ContentValues params = new ContentValues();
		params.put("latitude", getLatitude());
		params.put("longitude", getLongitude());
		params.put("type", type);//1.发起的  2.结束的  3.报名的
		params.put("uid", uid);
		params.put("p", ++meta.currentPage);
		NetClient.get("getUserActList", params,
				new PHPJsonHttpResponseHandler() {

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
						Log.i("CYLOG", "onFailure=" + statusCode);
						ToastUtil.showMessage("加载数据失败" + statusCode);
						meta.isloading = false;
						meta.isRefresh = false;
						delayedUpdatePullDownRefreshUI();
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						// "total" is used as a page count: delayedUpdatePullDownRefreshUI compares
						// it with currentPage, so with total 3 and page 3 loaded, has-more becomes
						// false.
						meta.pageCount = response.optInt("total", 0);
						// Clearing here, not before the request, keeps the old rows visible until
						// the new page arrives.
						if (meta.isRefresh || meta.isFirst) {
							mAdapter.getData().clear();
							
						}
						try {
							mAdapter.getData().addAll(
									UserAct.setUserActs(response));
						} catch (JSONException e) {
							ToastUtil.showMessage("数据解析出错");
						}
															
						mAdapter.notifyDataSetChanged();
						meta.isloading = false;
						meta.isFirst = false;
						meta.isRefresh = false;
						delayedUpdatePullDownRefreshUI();
						meta.totalCount = mAdapter.getCount();
						findViewById(android.R.id.empty).setVisibility(
								meta.totalCount > 0 ? View.GONE : View.VISIBLE);
					}
				});

	}

	private void delayedUpdatePullDownRefreshUI() {
		// After 100 ms this ends both the refresh and the load-more indicators, whichever one
		// started the request.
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
		// Sets isRefresh before loading, so loadData restarts at page one and the success callback
		// replaces the rows.
		if (!meta.isloading && !meta.isRefresh) {
			meta.isRefresh = true;
			if (mAdapter != null) {
				loadData();
			}
		}
	}

	@Override
	public void onLoadMore() {
		// Leaves isRefresh unset, so loadData requests the next page and the new rows are
		// appended.
		if (!meta.isloading && !meta.isRefresh) {
			loadData();
		}
	}
}
