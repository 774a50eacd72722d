/*
 * Shows one merchant's activity list, chosen by the "bid" intent extra, in a pull-to-refresh list
 * with paging. findViews reads the extras, builds the gender/time/type choose bars and starts the
 * first load. Each choose bar selection stores its value, marks the state as a fresh first load,
 * collapses the tab view and calls loadData. loadData requests a page from "getShopActList", and
 * the callbacks update the shared Meta paging flags that onRefresh and onLoadMore check before
 * starting another request.
 */
package com.zensatix.functions.hot.ui;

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
import com.zensatix.functions.nearby.model.NearAct;
import com.zensatix.functions.nearby.view.NearActAdapter;
import com.zensatix.model.Meta;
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
 * 
 * 具体某商家的活动
 */
public class HotBusActActivity extends DetailActivity implements
		PullDownListView.OnRefreshListioner {

	private ListView mListView;
	private NearActAdapter mAdapter;
	/**
	 * Shared paging state: currentPage is the last page requested, pageCount comes from the
	 * response's "total", and the isFirst, isRefresh and isloading flags decide whether a load
	 * replaces or appends data and whether a new request may start.
	 */
	private Meta meta=new Meta();
	private ExpandTabView expandTabView;
	private ArrayList<View> mViewArray = new ArrayList<View>();
	private ChooseBar viewLeft;
	private ChooseBar viewMiddle;
	private ChooseBar viewRight;
	private PullDownListView mPullDownListView;
	
	//自定义添加数据
	private String time="";
	private String title="";
	private String gender="";
	private String bid="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotbusact);
		initLoadingWaitDialog(this);
		findViews(savedInstanceState);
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

	/**
	 * Nothing is loaded unless the intent carries a non-null "bid"; in that case the list stays
	 * empty.
	 */
	protected void findViews(Bundle savedInstanceState) {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		
		mPullDownListView=(PullDownListView) findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		mPullDownListView.setAutoLoadMore(false);
		mListView = mPullDownListView.mListView;
		mAdapter = new NearActAdapter(this, mListView);
		if(getIntent()!=null){
			if(getIntent().getStringExtra("bid")!=null){
				bid=getIntent().getStringExtra("bid");
				// This local title only feeds the title bar; the title field still holds the type
				// filter value.
				String title=getIntent().getStringExtra("title");
				((TextView)findViewById(R.id.titlebar_title)).setText(title);
				initSpinner();
				//第一次加载数据
				loadData();
			}
		}
	}
	
	private void initSpinner() {
		expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);
		// The tab view is built and filled but kept hidden.
		expandTabView.setVisibility(View.GONE);
		
		viewLeft = new ChooseBar(this);
		viewMiddle = new ChooseBar(this);
		viewRight = new ChooseBar(this);
		
		initVaule();
		initListener();
	}

	private void initVaule() {
		
		String [] items={"不限","男","女"};
		// Each value array is index-aligned with its label array, so "男" maps to "1"; the leading
		// "不限" maps to "" for no filter.
		final String [] itemsValue={"","1","2"};
		String [] midItems={"不限","今天","明天","后天"};
		final String [] midItemsValue={"","1","2","3"};
		String [] rightItems={"不限","瑜伽","武术","游泳","滑轮","跆拳道","跑步","健美操","桌球","舞蹈","羽毛球","保龄球","足球","乒乓球","高尔夫"};
		final String [] rightItemsValue={"","瑜伽","武术","游泳","滑轮","跆拳道","跑步","健美操","桌球","舞蹈","羽毛球","保龄球","足球","乒乓球","高尔夫"};
		
		
		viewLeft.setItem(items,itemsValue);
		viewLeft.setBackgroundResource(R.drawable.choosearea_bg_left);
		viewMiddle.setItem(midItems,midItemsValue);
		viewMiddle.setBackgroundResource(R.drawable.choosearea_bg_mid);
		viewRight.setItem(rightItems,rightItemsValue);
		viewRight.setBackgroundResource(R.drawable.choosearea_bg_right);

		mViewArray.add(viewLeft);
		mViewArray.add(viewMiddle);
		mViewArray.add(viewRight);
		
		ArrayList<String> mTextArray=new ArrayList<String>();
		mTextArray.add("性别");
		mTextArray.add("时间");
		mTextArray.add("类型");

		// The three labels pair with the three bars by position, and tab indexes 0 to 2 follow
		// that same order.
		expandTabView.setValue(mTextArray, mViewArray);
		expandTabView.setTitle(viewLeft.getShowText(),0);
		expandTabView.setTitle(viewMiddle.getShowText(),1);
		expandTabView.setTitle(viewRight.getShowText(),2);
	}
	
	private void initListener() {
		viewLeft.setOnSelectListener(new ChooseBar.OnSelectListener() {

			@Override
			public void getValue(String value, String showText) {
				gender=value;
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
		viewRight.setOnSelectListener(new ChooseBar.OnSelectListener() {

			@Override
			public void getValue(String value, String showText) {
				onRefresh(viewRight, showText);
				title=value;
				loadData();
			}
		});
	}

	private void onRefresh(View view, String showText) {
		// Setting isFirst makes the next loadData reset to page 1 and clear the old list instead
		// of appending.
		meta.isFirst=true;
		expandTabView.onPressBack();
	}

	/**
	 * 拉取商家活动数据
	 */
	private void loadData() {
		if(!Utils.isNetworkAvailable(this)){
			ToastUtil.showShort(this, "没有网络");
			// The empty view is shown only when nothing was loaded before, so rows already on
			// screen stay visible while offline.
			findViewById(android.R.id.empty).setVisibility(meta.totalCount>0?View.GONE:View.VISIBLE);
			((TextView) findViewById(android.R.id.empty)).setText("没有网络");
			meta.isRefresh=false;
			delayedUpdatePullDownRefreshUI();
			return;
		}
		
		// A refresh or first load starts again from page 0, which the pre-increment below turns
		// into page 1.
		if(meta.isRefresh||meta.isFirst){
			meta.totalCount=0;
			meta.currentPage=0;
		}
		
		int type=1;
		// The request type depends on the shown title: "全部活动" sends 1 and any other title sends 2.
		if(TextUtils.equals(((TextView)findViewById(R.id.titlebar_title)).getText(), "全部活动")){
			type=1;
		}else{
			type=2;
		}
		ContentValues params = new ContentValues();
		params.put("latitude", getLatitude());
		params.put("longitude", getLongitude());
		params.put("bid", bid);
		// The page number goes up before the request. For example, after page 2 has loaded, this
		// sends 3, and a failure moves it back to 2 so the same page is asked for again.
		params.put("p", ++meta.currentPage);
		params.put("type", type);
		NetClient.get("getShopActList",params,new PHPJsonHttpResponseHandler() {

			@Override
			public void onStart() {
				showLoadingWaitDialog();
				setLoadingWaitDialogText("加载数据...");
				meta.isloading=true;
			}

			@Override
			public void onFinish() {
				hideLoadingWaitDialog();
			}

			@Override
			public void onFailure(int statusCode, String responseString) {
				ToastUtil.showMessage("" + responseString);
				meta.isloading=false;
				meta.isRefresh=false;
				meta.currentPage--;
				delayedUpdatePullDownRefreshUI();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				Log.i("CYLOG","onFailure="+statusCode);
				ToastUtil.showMessage("加载数据失败"+statusCode);
				meta.isloading=false;
				meta.isRefresh=false;
				meta.currentPage--;
				delayedUpdatePullDownRefreshUI();
			}
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				// The response's "total" is used as the page count, which setHasMore compares
				// against currentPage.
				meta.pageCount=response.optInt("total", 0);
				if(meta.isRefresh||meta.isFirst){
					// The list is cleared before the parse, so a parse error on a refresh or first
					// load leaves an empty list.
					mAdapter.getData().clear();
				}
				try {
					mAdapter.getData().addAll(NearAct.setInsAct(response));
				} catch (JSONException e) {
					ToastUtil.showMessage("数据解析出错");
				}
				mAdapter.notifyDataSetChanged();
				meta.isloading=false;
				meta.isFirst=false;
				meta.isRefresh=false;
				delayedUpdatePullDownRefreshUI();
				meta.totalCount=mAdapter.getCount();
				findViewById(android.R.id.empty).setVisibility(meta.totalCount>0?View.GONE:View.VISIBLE);
			}

		});
	}
	
	private void delayedUpdatePullDownRefreshUI() {
		mPullDownListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullDownListView.onRefreshComplete();
				mPullDownListView.onLoadMoreComplete();
				// More pages remain only while currentPage is below pageCount. With a total of 3,
				// loading page 3 makes 3 < 3 false, so load-more stops.
				mPullDownListView.setHasMore(meta.currentPage < meta.pageCount);
			}
		}, 100);
	}

	
	//刷新数据
	@Override
	public void onRefresh() {
		// A pull is ignored while a request is in flight or a refresh is already pending, so two
		// loads never run at once.
		if (meta.isloading||meta.isRefresh) {
			return;
		}
		meta.isRefresh=true;
		loadData();
	}
	
	//加载更多数据
	@Override
	public void onLoadMore() {
		// Load-more keeps isRefresh false, so loadData appends the next page instead of resetting.
		if (meta.isloading||meta.isRefresh) {
			return;
		}
		loadData();
	}
	
	
}
