/*
 * Fills one page of the charm ranking with users fetched page by page from "getCharmRankList"
 * using type 0 and ten rows per page. onInit finds the pull-down list, builds gender and time
 * filters inside an ExpandTabView that it then hides, and loads the first page. Shared Meta flags
 * coordinate the loads: isFirst or isRefresh resets paging and replaces the rows, and isloading
 * blocks overlapping refresh and load-more requests. After each response or offline attempt, the
 * pull-down indicators are settled after 100 ms and hasMore is set by comparing currentPage with
 * pageCount.
 */
package com.zensatix.functions.personalcenter.rank;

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

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class TabFragment0 extends TabFragment implements PullDownListView.OnRefreshListioner {
    private ListView mListView;
	private PullDownListView mPullDownListView;

	private UserListAdapter mAdapter;
    private Meta meta =new Meta();

    private ArrayList<View> mViewArray = new ArrayList<View>();
	private String time="0";
	private String gender="9";
	private ChooseBar viewLeft;
	private ChooseBar viewMiddle;
	public TabFragment0(CharmRankListActivity activity,int position) {
		super(activity, R.layout.fragment_nearby_tabpage1);
		
	}
    @Override
    protected void onInit() {
		mPullDownListView = (PullDownListView) view.findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		mPullDownListView.setAutoLoadMore(false);
		mListView=mPullDownListView.mListView;
		mAdapter = new UserListAdapter(mainActivity, mListView);
		initSpinner();
		// The filter bar is built but hidden; expandTabView still gets set, so onHiddenExpandTab
		// can act on it.
		expandTabView.setVisibility(View.GONE);
    	loadData();
    }

	// 初始化spinner
	private void initSpinner() {
		expandTabView = (ExpandTabView) view.findViewById(R.id.expandtab_view);
		viewLeft = new ChooseBar(getActivity());
		viewMiddle = new ChooseBar(getActivity());
		initVaule();
		initListener();
	}

	// 初始化Vaule
	private void initVaule() {
		final String items[] = {"不限","男", "女"};
        // Values pair by index with their labels, and the first entries ("9" for gender, "0" for
        // time) match the fields' defaults.
        final String itemsValue[] = {"9","0", "1"};
        final String itemsMid[] = {"不限","15分钟", "60分钟", "1天", "3天"};
        final String itemsMidValue[] = {"0","1", "2","3","4"};
		viewLeft.setItem(items, itemsValue);
		viewLeft.setBackgroundResource(R.drawable.choosearea_bg_left);
		viewMiddle.setItem(itemsMid, itemsMidValue);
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

	//监听选项事件
	private void initListener() {
		viewLeft.setOnSelectListener(new ChooseBar.OnSelectListener() {
			@Override
			public void getValue(String value, String showText) {
				gender=value;
				// This marks the next load as a fresh start and collapses the tab bar before
				// reloading.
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
	 * 通用刷新UI，性别和时间改变
	 */
	private void onRefresh(View view, String showText) {
		// Setting isFirst makes loadData restart at page 1 and makes onSuccess drop the rows
		// already shown.
		meta.isFirst=true;
		expandTabView.onPressBack();
	}
    private void loadData() {
		if (!Utils.isNetworkAvailable(mainActivity)) {
			ToastUtil.showShort(mainActivity, "没有网络");
			// The empty view appears only when nothing has loaded yet, so rows already listed stay
			// visible while offline.
			view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView) view.findViewById(android.R.id.empty)).setText("没有网络");
			// isRefresh is cleared so the next pull-down is not blocked; isloading is not set on
			// this path.
			meta.isRefresh=false;
			delayedUpdatePullDownRefreshUI();
			return;
		}
    	// For example, a refresh from page 3 resets currentPage to 0 here, and the pre-increment
    	// below then sends p=1.
    	if(meta.isRefresh||meta.isFirst){
    		meta.totalCount=0;
			meta.currentPage=0;
    	}
        ContentValues params = new ContentValues();
        params.put("latitude", mainActivity.getLatitude());
        params.put("longitude", mainActivity.getLongitude());
		params.put("type", 0);
        params.put("limit", 10);//pagesize
        // currentPage advances before the request goes out, so when onSuccess compares it with
        // pageCount it already names the page just fetched.
        params.put("p", ++meta.currentPage);
        NetClient.get("getCharmRankList", params, new PHPJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            	mainActivity.showLoadingWaitDialog();
            	mainActivity.setLoadingWaitDialogText("加载数据...");
				// While this is set, onRefresh and onLoadMore ignore calls; onSuccess and onFailure
				// clear it.
				meta.isloading=true;
            }

            @Override
            public void onFinish() {
            	mainActivity.hideLoadingWaitDialog();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
            	ToastUtil.showMessage(""+responseString);
            	meta.isloading=false;
            	meta.isRefresh=false;
            	delayedUpdatePullDownRefreshUI();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            	ToastUtil.show(mainActivity, "加载数据失败" + statusCode);
            	meta.isloading=false;
            	meta.isRefresh=false;
            	delayedUpdatePullDownRefreshUI();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
            	// pageCount comes from "total" and is 0 when that key is absent. With total 3,
            	// hasMore stays true after page 2 and turns false after page 3.
            	meta.pageCount=response.optInt("total",0);
            	// Only a fresh start replaces the list; a load-more appends to it.
            	if(meta.isRefresh||meta.isFirst){
            		mAdapter.getData().clear();
            	}
				mAdapter.getData().addAll(UserInfo.set(response));
				mAdapter.notifyDataSetChanged();
				meta.isloading=false;
            	meta.isFirst=false;
            	meta.isRefresh=false;
            	delayedUpdatePullDownRefreshUI();
				// totalCount is the number of rows now in the adapter, and it decides whether the
				// empty view shows.
				meta.totalCount = mAdapter.getCount();
				view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			}
        });
    }
	private void delayedUpdatePullDownRefreshUI() {
		// After 100 ms, both the pull-down and the load-more indicators are ended, whichever
		// gesture started the load.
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
		// The call is ignored while a request or another refresh is pending.
		if (!(meta.isloading||meta.isRefresh)) {
			meta.isRefresh=true;
			// mAdapter stays null until onInit has run, and until then no request is made.
			if (mAdapter != null) {
				meta.currentPage=0;
				loadData();
			}
		}
	}

	@Override
	public void onLoadMore() {
		// currentPage is kept, so loadData fetches the page after the last one loaded.
		if (!(meta.isloading||meta.isRefresh)) {
			loadData();
		}
	}
}
