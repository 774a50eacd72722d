/*
 * Shows a pull-down list of the venues collected by the signed-in user, or by the uid passed in
 * the Intent. They are loaded page by page from getUserActList with type 4. onCreate sets up the
 * list and adapter, then calls loadData; onRefresh and onLoadMore call it again. The shared Meta
 * fields decide whether a request restarts from page one and clears the list or appends the next
 * page. Each path through loadData ends in delayedUpdatePullDownRefreshUI, which closes the pull
 * indicators and sets whether more pages remain. Tapping a row opens BusDetailActivity for that
 * venue.
 */
package com.zensatix.functions.personalcenter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.hot.ui.BusDetailActivity;
import com.zensatix.model.BusInfo;
import com.zensatix.model.Meta;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏场馆列表Activity
 */
public class CollectBusActivity extends DetailActivity implements PullDownListView.OnRefreshListioner {

	/**
	 * Paging state shared by loadData, its callbacks and the refresh listeners. The isloading and
	 * isRefresh flags gate new requests, currentPage and pageCount drive setHasMore, and
	 * totalCount decides whether the empty view shows.
	 */
	private Meta meta = new Meta();
	private CollectBusAdapter mAdapter;
	private PullDownListView mPullDownListView;
	private ListView mListView;
	private String uid = "";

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collectbus);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("收藏场馆");
		mPullDownListView = (PullDownListView) findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		mPullDownListView.setAutoLoadMore(false);
		mListView = mPullDownListView.mListView;
		mAdapter = new CollectBusAdapter(this, mListView);
		// Defaults to the signed-in user; a "uid" extra, when present, shows that user's
		// collection instead.
		uid = PersonalInfo.getid();
		try {
			String extraUid = getIntent().getStringExtra("uid");
			if (extraUid != null) {
				uid = extraUid;
			}
		} catch (Exception e) {
			ToastUtil.showMessage("程序出错");
			finish();
		}
		loadData();
	}

	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			// Offline, the empty view appears only when nothing has been loaded yet, and isRefresh
			// is cleared so a later pull can retry.
			findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView) findViewById(android.R.id.empty)).setText("没有网络");
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
		} else {
			// A refresh or first load restarts from page 1, because p below is currentPage + 1; a
			// load-more keeps currentPage and asks for the following page.
			if (meta.isRefresh || meta.isFirst) {
				meta.totalCount = 0;
				meta.currentPage = 0;
			}
			ContentValues cv = new ContentValues();
			cv.put("latitude", getLatitude());
			cv.put("longitude", getLongitude());
			cv.put("type", 4);
			cv.put("uid", uid);
			cv.put("p", meta.currentPage + 1);// p 分页，1开始
			NetClient.get("getUserActList", cv, new PHPJsonHttpResponseHandler() {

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
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					Log.i("CYLOG", "onFailure=" + statusCode);

					ToastUtil.showMessage("加载数据失败" + statusCode);
					meta.isloading = false;
					meta.isRefresh = false;
					delayedUpdatePullDownRefreshUI();
				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					meta.pageCount = response.optInt("total", 0);
					// The returned page is divided by 10 before adding 1, e.g. page 20 gives
					// currentPage 3 and page 0 gives 1.
					meta.currentPage = response.optInt("page", 0) / 10 + 1;
					// The list is cleared only here, after a reply arrives, so a failed refresh
					// leaves the old rows shown.
					if (meta.isRefresh || meta.isFirst) {
						mAdapter.getData().clear();
					}
					try {
						mAdapter.getData().addAll(BusInfo.setBuses(response));
					} catch (JSONException e) {
						ToastUtil.showMessage("数据解析出错");
					}
					mAdapter.notifyDataSetChanged();
					meta.isloading = false;
					meta.isFirst = false;
					meta.isRefresh = false;
					delayedUpdatePullDownRefreshUI();
					// Counted after the merge, so the empty view reflects the whole list, not just
					// this page.
					meta.totalCount = mAdapter.getCount();
					findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Runs 100 ms later on the list view's thread. It ends both the refresh and the load-more
	 * indicator, whichever one started the load. It keeps load-more enabled while currentPage is
	 * below pageCount, e.g. currentPage 3 and pageCount 5 keep it on.
	 */
	private void delayedUpdatePullDownRefreshUI() {
		// 延迟刷新UI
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
		if (meta.isloading || meta.isRefresh) {
			return;
		}
		// Setting isRefresh before loadData makes it reset paging and clear the list on success.
		meta.isRefresh = true;
		if (mAdapter == null) {
			return;
		}
		loadData();
	}

	@Override
	public void onLoadMore() {
		// Load-more leaves isRefresh false, so loadData appends the next page.
		if (meta.isloading || meta.isRefresh) {
			return;
		}
		loadData();
	}

	// ***********************************************以下是ListView的Adapter**************************************************

	public class CollectBusAdapter extends BaseAdapter {
		// ******************成员******************//
		private ArrayList<BusInfo> data = new ArrayList<BusInfo>();
		private LayoutInflater mLayoutInflater;
		private DisplayImageOptions options;
		private Activity activity;
		/**
		 * Request code passed when opening BusDetailActivity from a row.
		 */
		public static final int REQUEST_CODE_BUS = 0x0048;

		// ******************方法******************//
		public CollectBusAdapter(Activity activity, ListView listView) {
			mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(this);
			this.activity = activity;
			options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).displayer(new RoundedBitmapDisplayer(10)).build();
		}

		public ArrayList<BusInfo> getData() {
			return data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public BusInfo getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.updateUI(position);
			return holder.view;
		}

		// ************************ViewHolder********************************//
		public class ViewHolder implements View.OnClickListener {
			View view;
			int position;
			ImageView portrait, star;
			TextView busName, avg_price, regions, ing_total, all_total, coach_total, distance;

			public ViewHolder() {
				view = mLayoutInflater.inflate(R.layout.fragment_msg_tabpage0_list_item, null);
				view.setTag(this);
				view.findViewById(R.id.container).setOnClickListener(this);
				portrait = (ImageView) view.findViewById(R.id.portrait);
				star = (ImageView) view.findViewById(R.id.star);
				busName = (TextView) view.findViewById(R.id.bus_name);
				avg_price = (TextView) view.findViewById(R.id.avg_price);
				regions = (TextView) view.findViewById(R.id.regions);
				// The R.id.ll group is made INVISIBLE, so it keeps its space in the row but never
				// shows in this list.
				view.findViewById(R.id.ll).setVisibility(View.INVISIBLE);
				ing_total = (TextView) view.findViewById(R.id.ing_total);
				all_total = (TextView) view.findViewById(R.id.all_total);
				coach_total = (TextView) view.findViewById(R.id.coach_total);
			}

			public void updateUI(int position) {
				this.position = position;
				BusInfo bus = getItem(position);
				if (bus != null) {
					ImageLoader.getInstance().displayImage(bus.photo_url, portrait, options);
					ImageLoader.getInstance().displayImage(bus.rating_img, star, options);
					busName.setText(bus.name);
					// Wraps the price, e.g. avg_price 50 shows "￥50/人".
					avg_price.setText("￥" + bus.avg_price + "/人");
					regions.setText(bus.regions);
					ing_total.setText("进行中的活动(" + bus.ing_total + ")");
					all_total.setText("全部(" + bus.all_total + ")");
					coach_total.setText("教练(" + bus.coach_total + ")");
				}
			}

			@Override
			public void onClick(View v) {
				BusInfo bus = getItem(position);
				Intent intent = new Intent(activity, BusDetailActivity.class);
				intent.putExtra("bus", bus);
				activity.startActivityForResult(intent, REQUEST_CODE_BUS);
			}
		}
	}
}
