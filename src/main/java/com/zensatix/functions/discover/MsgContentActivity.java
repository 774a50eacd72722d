/*
 * Lists one category of the current user's messages, chosen by the type code and title in the
 * starting intent. onCreate wires the pull-down list and adapter and starts the first load.
 * loadData fetches the whole list for the type, replaces the adapter contents and updates the
 * shared Meta flags, which onRefresh and onLoadMore check so that a second request does not start
 * while one is running. Clearing asks the server to delete every message of the type and then
 * refreshes. A row tap opens a user profile or an activity detail.
 */
package com.zensatix.functions.discover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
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
import com.zensatix.functions.nearby.ui.ActDetailActivity;
import com.zensatix.functions.personalcenter.PersonalInfoActivity;
import com.zensatix.functions.personalcenter.SelfInfoActivity;
import com.zensatix.model.Meta;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgContentActivity extends DetailActivity implements
		PullDownListView.OnRefreshListioner {
	private PullDownListView mPullDownListView;
	private ListView mListView;
	private ModelAdapter mAdapter;
	/**
	 * Type code from the intent; sent with every list and delete request and used by row taps to
	 * pick the target screen.
	 */
	private String mType;
	/**
	 * Shared loading state: isloading and isRefresh block overlapping requests, and totalCount
	 * decides whether the empty view shows.
	 */
	private Meta meta = new Meta();

	@Override
	public void onClick(View v) {
		if (isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.titlebar_back:// 返回
			finish();
			break;
		case R.id.titlebar_edit:// 清空
			clearData();
			break;
		default:
			break;
		}
	}
	private void clearData() {
		new AlertDialog.Builder(this)
				.setTitle("报名")
				.setMessage("确定要清空所有的消息吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								clear();
							}
						})
				.setNegativeButton("取消", null).show();
	}

	private void clear() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			return;
		}
		ContentValues params = new ContentValues();
		params.put("uid", PersonalInfo.getid());
		params.put("type", mType);
		// A successful delete calls onRefresh to reload; if a load is already running then,
		// onRefresh returns at once and the list is not reloaded.
		NetClient.get("delMsg", params, new PHPJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				showLoadingWaitDialog();
				setLoadingWaitDialogText("清空数据...");
			}

			@Override
			public void onFinish() {
				hideLoadingWaitDialog();
			}
			@Override
			public void onFailure(int statusCode, String responseString) {
				ToastUtil.showMessage(""+responseString);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				ToastUtil.showMessage("清空数据失败" + statusCode);
			}
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				ToastUtil.showMessage("清空数据成功");
				onRefresh();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msgcontent);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.titlebar_edit).setOnClickListener(this);
		final Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		mType = intent.getStringExtra("type");
		TextView titlebar_title = (TextView)findViewById(R.id.titlebar_title);
		titlebar_title.setText(name);
		TextView titlebar_button = (TextView)findViewById(R.id.titlebar_button);
		titlebar_button.setText("清空");
		initLoadingWaitDialog(this);
		mPullDownListView = (PullDownListView) findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		mPullDownListView.setAutoLoadMore(false);
		mListView = mPullDownListView.mListView;
		mAdapter = new ModelAdapter(this, mListView);
		loadData();
	}

	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			// When offline, the empty view shows the no-network text only if nothing has been
			// loaded yet, so existing rows stay visible; isRefresh is reset so a later pull can
			// retry.
			findViewById(android.R.id.empty).setVisibility(
					meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView) findViewById(android.R.id.empty)).setText("没有网络");
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
			return;
		}
		// Once a load has succeeded isFirst stays true, so from then on every call resets the
		// counters, not only refreshes.
		if (meta.isRefresh || meta.isFirst) {
			meta.totalCount = 0;
			meta.currentPage = 0;
		}
		// Old rows are dropped before the request, so the list stays empty while loading and after
		// a failed request.
		if (mAdapter != null) {
			mAdapter.getData().clear();
			mAdapter.notifyDataSetChanged();
		}
		ContentValues params = new ContentValues();
		params.put("uid", PersonalInfo.getid());
		params.put("type", mType);
		// No page number is sent, so every call, including one from onLoadMore, fetches the full
		// list for this type.
		NetClient.get("getMsgList", params, new PHPJsonHttpResponseHandler() {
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
				ToastUtil.showMessage(""+responseString);
				meta.isloading = false;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				ToastUtil.showMessage("加载数据失败" + statusCode);
				meta.isloading = false;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				Log.i("CYLOG", "response=" + response);
				mAdapter.getData().clear();
				List<Model> models = new ArrayList<Model>();
				try {
					// getJSONArray throws when list is missing or is not an array; the catch then
					// leaves models empty and the empty view shows. For an empty array isNull(0)
					// is true, so the loop is skipped.
					JSONArray array = response.getJSONArray("list");
					if (array != null && !array.isNull(0)) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsObject = array.getJSONObject(i);
							Log.i("CYLOG", "jsObject:"+jsObject);
							Model model = new Model();
							model.mid = jsObject.optString("mid");
							model.uid = jsObject.optString("uid");
							model.fuid = jsObject.optString("fuid");
							model.uicon = jsObject.optString("uicon");
							model.type = jsObject.optString("type");
							model.content = jsObject.optString("content");
							model.create_time = jsObject.optString("create_time");
							JSONObject info = jsObject.optJSONObject("info");// info不为空时取出活动id
							if(info != null){
								// Rows without an info object keep aid as the empty string set by
								// the Model constructor.
								model.aid = info.optString("aid");
							}
							models.add(model);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mAdapter.getData().addAll(models);
				mAdapter.notifyDataSetChanged();
				meta.isloading = false;
				meta.isFirst = true;
				meta.isRefresh = false;
				delayedUpdatePullDownRefreshUI();
				meta.totalCount = mAdapter.getCount();
				findViewById(android.R.id.empty).setVisibility(
						meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			}
		});
	}
	// 延时更新下拉刷新的UI
	private void delayedUpdatePullDownRefreshUI() {
		// After 100 ms, ends both the refresh and the load-more indicators and sets whether more
		// can be loaded by comparing currentPage with pageCount.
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
		// Ignored while a request is running or a refresh is pending; setting isRefresh makes
		// loadData reset the counters.
		if (meta.isloading || meta.isRefresh) {
			return;
		}
		meta.isRefresh = true;
		if (mAdapter != null) {
			loadData();
		}
	}

	@Override
	public void onLoadMore() {
		if (meta.isloading || meta.isRefresh) {
			return;
		}
		loadData();
	}

	public void doSendSMSTo(String mobile, String smsText) {
		Log.i("CYLOG", "doSendSMSTo=" + PhoneNumberUtils.isGlobalPhoneNumber(mobile));
		// Opens the messaging app with the number as the smsto recipient and the text prefilled
		// through the sms_body extra; the log only records whether the number passes the
		// global-format check.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
		intent.putExtra("sms_body", smsText);
		startActivity(intent);
	}
	/**
	 * One message row; every field starts as the empty string, as does optString for a missing
	 * key, so the holder's empty-string checks also cover fields the server left out.
	 */
	class Model {
		String mid, uid, fuid, uicon, type, content, aid, create_time, valid;
		public Model() {
			this.mid = "";
			this.uid = "";
			this.fuid = "";
			this.uicon = "";
			this.type = "";
			this.content = "";
			this.aid = "";
			this.create_time = "";
			this.valid = "";
		}
	}
	/**
	 * Backs the list with an ArrayList that callers change directly through getData and then
	 * notify; each item id is its position.
	 */
	public class ModelAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private Activity activity;
		private DisplayImageOptions options;

		private ArrayList<Model> data = new ArrayList<Model>();

		public ArrayList<Model> getData() {
			return data;
		}

		public ModelAdapter(Activity activity, ListView listView) {
			mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(this);
			this.activity = activity;
			// Avatars are cached in memory and on disk and drawn with rounded corners of radius
			// 10.
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
					.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
					.displayer(new RoundedBitmapDisplayer(10))// 设置成圆角图片
					.build();// 创建配置过得DisplayImageOption对象
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Model getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates its own layout and stores itself as the view's tag; a recycled
			// row gets its holder back from that tag and is bound to the new position.
			if (convertView == null) {
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.updateUI(position);
			return holder.view;
		}

		public class ViewHolder implements View.OnClickListener {
			View view = mLayoutInflater.inflate(R.layout.activity_msgcontent_list_item, null);
			ImageView portrait;//头像
			TextView time;//时间
			TextView intro;//内容简介
			int position;

			public ViewHolder() {
				view.setTag(this);
				view.findViewById(R.id.container).setOnClickListener(this);
				portrait = (ImageView)view.findViewById(R.id.portrait);
				time = (TextView)view.findViewById(R.id.time);
				intro = (TextView)view.findViewById(R.id.intro);
			}

			public void updateUI(int position) {
				this.position = position;
				Model data = getItem(position);
				if (!"".equals(data.uicon)) {
					ImageLoader.getInstance().displayImage(data.uicon,portrait, options);
				}
				time.setText(data.create_time);
				intro.setText(Html.fromHtml(data.content));
			}

			@Override
			public void onClick(View v) {
				Model data = getItem(position);
				// Types 2 and 3 (fans and invitations) open the sender's profile, or the own
				// profile screen when the sender is the current user; any other type opens the
				// activity detail for aid.
				if (TextUtils.isEmpty(mType)) {
					ToastUtil.showMessage( "服务器正忙，请稍后重试");
				} else if(TextUtils.equals(mType, "2") || TextUtils.equals(mType, "3")){
					if(TextUtils.isEmpty(data.fuid)){
						ToastUtil.showMessage( "服务器正忙，请稍后重试！");
						return;
					}
					if(TextUtils.equals(PersonalInfo.getid(), data.fuid)){
						startActivity(new Intent(MsgContentActivity.this, SelfInfoActivity.class).putExtra("uid",PersonalInfo.getid()));
					}else{
						startActivity(new Intent(MsgContentActivity.this, PersonalInfoActivity.class).putExtra("uid", data.fuid));
					}
				} else{
					startActivity(new Intent(MsgContentActivity.this,ActDetailActivity.class).putExtra("aid", data.aid));
				}
			}
		}
	}

}
