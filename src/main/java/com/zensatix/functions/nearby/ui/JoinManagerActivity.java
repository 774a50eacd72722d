/*
 * Lists the users who applied for one activity, which is identified by the "aid" intent extra, and
 * lets the organiser confirm some of them. Tab 0 loads entries with status "0" and shows a
 * selection toggle per row. Tab 1 loads status "1" entries and shows their mobile numbers instead.
 * Each tab switch or pull gesture runs loadData, which replaces the adapter contents with the
 * getActUserList result and keeps the parsed response in mJoinPeople. Confirming checks the
 * selection against person_total, sends the ids to saveActJoiners, then opens an SMS composer to
 * the chosen numbers and switches to tab 1.
 */
package com.zensatix.functions.nearby.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.common.BaseActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.personalcenter.PersonalInfoActivity;
import com.zensatix.functions.personalcenter.SelfInfoActivity;
import com.zensatix.functions.personalcenter.model.JoinPeople;
import com.zensatix.functions.personalcenter.model.UserAct;
import com.zensatix.model.Meta;
import com.zensatix.model.PersonalInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinManagerActivity extends BaseActivity implements	PullDownListView.OnRefreshListioner

{

	private PullDownListView mPullDownListView;
	private Meta meta = new Meta();
	private ListView mListView;
	private JoinPeopleAdapter mAdapter;
	/**
	 * Upper bound on how many rows may be selected. The default of 1 stays when the "person_total"
	 * extra is missing or not an integer, because onCreate swallows the parse exception.
	 */
	private int person_total =1;

	
	/**
	 * Filter sent as the "status" request parameter. It also decides the visibility of the
	 * title-bar button, the row toggles and the mobile column; "0" is the selectable tab.
	 */
	private String status = "0";
	private String aid = "";
	  
	/**
	 * Most recent parsed list response; addJoinPeople reads act time, title and address from it to
	 * build the SMS text.
	 */
	JoinPeople mJoinPeople = new JoinPeople();

	@Override
	public void onClick(View v) {
		// Clicks that isFastDoubleClick reports as too soon after the previous one are dropped.
		if (!isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.titlebar_back:
				finish();
				break;
			case R.id.titlebar_edit:
				addJoinPeople();
				break;

			case R.id.txt_act:
				tabSelect(0);
				break;
			case R.id.txt_user:
				tabSelect(1);
				break;
			}
		}
	}

	/**
	 * Any value other than 0 selects the second tab. The highlight and text colours are swapped,
	 * status is set, and the list reloads at once, so tapping the current tab also sends a
	 * request.
	 */
	public void tabSelect(int tab) {
		TextView actView = (TextView) findViewById(R.id.txt_act);
		TextView userView = (TextView) findViewById(R.id.txt_user);
		switch (tab) {
		case 0:
			actView.setSelected(true);
			actView.setTextColor(getResources().getColor(R.color.grey_bg));
			userView.setSelected(false);
			userView.setTextColor(getResources().getColor(R.color.white));
			status = "0";
			break;

		default:
			actView.setSelected(false);
			actView.setTextColor(getResources().getColor(R.color.white));
			userView.setSelected(true);
			userView.setTextColor(getResources().getColor(R.color.grey_bg));
			status = "1";
			break;
		}
		
		findViewById(R.id.titlebar_button).setVisibility(
				"0".equals(status) ? View.VISIBLE : View.INVISIBLE);
		loadData();
	}
	/**
	 * Each selected row adds "<UserAct id>_<uid>" to ids and its mobile plus ';' to number. For
	 * example, rows with ids 5 and 7 and uids 11 and 12 give ["5_11","7_12"]. With nothing
	 * selected it only toasts. More than person_total shows a limit dialog. Otherwise a confirm
	 * dialog warns that the choice cannot be changed.
	 */
	private void addJoinPeople(){
		
		Intent intent = new Intent();
		intent.putExtra("result", 1);  
		StringBuilder number=new StringBuilder();
		String msg = "我（"+PersonalInfo.getNickname()+"）在运动伙伴上选择你为活动对象，（"+  mJoinPeople.act.act_time+  ","+mJoinPeople.act.title
				+","+mJoinPeople.act.address   
				 +"）我们不见不散!";

		ArrayList<String> ids = new ArrayList<String>();
		for (UserAct user : mAdapter.getData()) {
			if(user.select){
				Log.i("CYCYCY","name:"+user.user.nickname);
				ids.add(user.id+"_"+user.user.uid);
				
				number.append(user.user.mobile).append(";");
				  
			}
		}
		if(ids.size() == 0){
			ToastUtil.showMessage("请选择！");
		}else
		
		if(ids.size() > person_total){
			new AlertDialog.Builder(JoinManagerActivity.this)
			.setTitle("温馨提示")
			.setMessage("活动人数超过限制，请重新选择")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNegativeButton("返回修改",null).show();
		}else{
			new AlertDialog.Builder(JoinManagerActivity.this)
			.setTitle("报名")
			.setMessage("一旦选中报名者，除对方主动退出外不能变更！")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {
					// Drops the trailing ';', so "m1;m2;" becomes "m1;m2". The ids list is
					// non-empty here, so number holds at least one ';'.
					saveActJoiners(ids,number.substring(0,number.length()-1),msg);
				}

			}).setNegativeButton("取消",null).show();	
		}
	}
	/**
	 * Sends the comma-joined ids as "uids" together with the organiser's uid and aid. The SMS is
	 * sent and the tab switch happens only in onSuccess, so a failed save leaves the selection in
	 * place.
	 */
	private void saveActJoiners(ArrayList<String> ids,String number,String msg) {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
		} else {
			StringBuilder sb = new StringBuilder();
			for (String id : ids) {
				sb = sb.append(id).append(",");
			}

			// Strips the final comma, so "5_11,7_12," becomes "5_11,7_12". The caller never passes
			// an empty list.
			String uids = sb.substring(0, sb.length() - 1);
			Log.i("CYCYCY", "uids" + uids);

			ContentValues params = new ContentValues();
			params.put("uid", PersonalInfo.getid());
			params.put("aid", aid);
			params.put("uids", uids);
			NetClient.get("saveActJoiners", params,
					new PHPJsonHttpResponseHandler() {
						@Override
						public void onStart() { // 请求开始时回调
							showLoadingWaitDialog();
							setLoadingWaitDialogText("加载数据...");
						}

						@Override
						public void onFinish() {
							hideLoadingWaitDialog();
						}

						@Override
						public void onFailure(int statusCode,
								String responseString) { // 请求失败时回调
							ToastUtil.showMessage("" + responseString);
						}

						// 请求失败时回调
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Log.i("CYLOG", "onFailure=" + statusCode);
							ToastUtil.showMessage("加载数据失败" + statusCode);
						}

						// 请求成功
						@Override
						public void onSuccess(int statusCode,
								JSONObject response) {

							Log.i("CYCYCY", "onSuccess response:" + response);

							ToastUtil.showMessage("保存成功");
							doSendSMSTo(number, msg);
							// Moving to tab 1 reloads the list with status "1", which shows the
							// confirmed people.
							tabSelect(1);

						}
					});

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joinmanager);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		
		findViewById(R.id.titlebar_edit).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("管理报名者");
		((TextView) findViewById(R.id.titlebar_button)).setText("保存");
		findViewById(R.id.titlebar_button).setVisibility(
				"0".equals(status) ? View.VISIBLE : View.INVISIBLE);

		findViewById(R.id.txt_act).setOnClickListener(this);
		findViewById(R.id.txt_user).setOnClickListener(this);

		// The wait dialog must exist before the first request, because every handler's onStart
		// shows it.
		initLoadingWaitDialog(this);
		mPullDownListView = (PullDownListView) findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		mPullDownListView.setAutoLoadMore(false);
		mListView = mPullDownListView.mListView;
		// The adapter constructor attaches itself to mListView.
		mAdapter = new JoinPeopleAdapter(this, mListView);
		// If parsing person_total throws, aid has already been read; aid is null when the extra is
		// absent.
		try {
			aid = getIntent().getStringExtra("aid");
			person_total = Integer.parseInt(getIntent().getStringExtra("person_total"));
		} catch (Exception e) {

		}
		// Selects the first tab, which also issues the first load.
		tabSelect(0);
	}

	/**
	 * When offline, the empty view shows only if no rows were counted before, and the pull-down UI
	 * is released. When online, the paging counters reset on a refresh or after the first success.
	 * Rows are cleared before the request so the previous tab's rows vanish while loading.
	 */
	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			findViewById(android.R.id.empty).setVisibility(
					meta.totalCount > 0 ? View.GONE : View.VISIBLE);
			((TextView) findViewById(android.R.id.empty)).setText("没有网络");
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
		} else {
			if (meta.isRefresh || meta.isFirst) {
				meta.totalCount = 0;// 重置
				meta.currentPage = 0;
			}

			if (mAdapter != null) {
				mAdapter.getData().clear();
				mAdapter.notifyDataSetChanged();
			}
			ContentValues params = new ContentValues();
			params.put("aid", aid);
			params.put("uid", PersonalInfo.getid());
			
			params.put("status", status);
			NetClient.get("getActUserList", params,
					new PHPJsonHttpResponseHandler() {
						@Override
						public void onStart() { // 请求开始时回调
							showLoadingWaitDialog();
							setLoadingWaitDialogText("加载数据...");
							meta.isloading = true;
						}

						@Override
						public void onFinish() {
							hideLoadingWaitDialog();
						}

						@Override
						public void onFailure(int statusCode,
								String responseString) { // 请求失败时回调
							ToastUtil.showMessage("" + responseString);
							meta.isloading = false;
							meta.isRefresh = false;
							delayedUpdatePullDownRefreshUI();
						}

						// 请求失败时回调
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Log.i("CYLOG", "onFailure=" + statusCode);
							ToastUtil.showMessage("加载数据失败" + statusCode);
							meta.isloading = false;
							meta.isRefresh = false;
							delayedUpdatePullDownRefreshUI();
						}

						// 请求成功
						@Override
						public void onSuccess(int statusCode,
								JSONObject response) {
							Log.i("CYLOG", "response=" + response);

							// Cleared again here so the list holds only this response. On a JSON
							// error it stays empty, but the UI is still completed below.
							mAdapter.getData().clear();
							try {
								mJoinPeople = JoinPeople.setJoinPeople(response);
								mAdapter.getData()
									.addAll(mJoinPeople.userActs);
								
							} catch (JSONException e) {

								e.printStackTrace();
								ToastUtil.showMessage("数据解析出错");
							}
							mAdapter.notifyDataSetChanged();
							meta.isloading = false;
							// Once isFirst is true, every later loadData also resets totalCount
							// and currentPage.
							meta.isFirst = true;
							meta.isRefresh = false;
							delayedUpdatePullDownRefreshUI();
							// The row count feeds the empty view here and in the offline branch of
							// the next load.
							meta.totalCount = mAdapter.getCount();

							findViewById(android.R.id.empty).setVisibility(
									meta.totalCount > 0 ? View.GONE
											: View.VISIBLE);

						}
					});
		}
	}

	// 更新下拉加载视图
	private void delayedUpdatePullDownRefreshUI() {
		// The 100 ms delay lets the list update before the header and footer are reset. Loading
		// more stays enabled only while meta.currentPage is below meta.pageCount.
		mPullDownListView.postDelayed(new Runnable() {
			public void run() {
				mPullDownListView.onRefreshComplete();
				mPullDownListView.onLoadMoreComplete();
				mPullDownListView
						.setHasMore(meta.currentPage < meta.pageCount);
			}
		}, 100);
	}

	/**
	 * Holds the UserAct rows, which the activity fills directly through getData(). Portraits use
	 * rounded corners with radius 10 and are cached in memory and on disk.
	 */
	public class JoinPeopleAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private ArrayList<UserAct> data = new ArrayList<UserAct>();
		private DisplayImageOptions options;
		private Activity activity;

		public JoinPeopleAdapter(Activity activity, ListView listView) {
			mLayoutInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(this);
			this.activity = activity;
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(10)).build();
		}

		public ArrayList<UserAct> getData() {
			return data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public UserAct getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// A recycled row reuses the ViewHolder stored in its tag by the ViewHolder
			// constructor.
			if (convertView == null) {
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.updateUI(position);
			return holder.view;
		}

		/**
		 * One holder per inflated row. Position is reassigned on each bind, so clicks act on the
		 * item currently shown.
		 */
		public class ViewHolder implements View.OnClickListener {
			View view;

			ImageView portrait;

			ImageView gender;

			TextView name;

			TextView age;

			TextView intro;

			LinearLayout select;
			TextView mobile;

			public ViewHolder() {
				view = mLayoutInflater.inflate(
						R.layout.activity_joinmanager_list_item, null);
				view.setTag(this);
				// The whole row and the portrait both route to onClick. Taps on the row toggle
				// selection, and taps on the portrait open a profile.
				view.findViewById(R.id.container).setOnClickListener(this);

				portrait = (ImageView) view.findViewById(R.id.portrait);
				portrait.setOnClickListener(this);

				gender = (ImageView) view.findViewById(R.id.gender);
				name = (TextView) view.findViewById(R.id.name);
				age = (TextView) view.findViewById(R.id.age);
				intro = (TextView) view.findViewById(R.id.intro);
				select = (LinearLayout) view.findViewById(R.id.care);
				mobile = (TextView) view.findViewById(R.id.mobile);
			}

			int position;

			public void updateUI(int position) {
				this.position = position;
				UserAct join = getItem(position);
				UserInfo user = join.user;
				if (user != null) {
					ImageLoader.getInstance().displayImage(user.uicon,
							portrait, options);

					gender.setImageResource(user.sex == 0 ? R.drawable.icon_male
							: R.drawable.icon_female);

					name.setText(user.nickname);
					age.setText(user.older);
					intro.setText(user.intro);

					// The shown selected state is join.select, which addJoinPeople reads.
					select.setSelected(join.select);
					mobile.setText(user.mobile);
					
					// INVISIBLE keeps the toggle's space on tab 1, while the mobile column uses
					// GONE on tab 0.
					select.setVisibility("0".equals(status) ? View.VISIBLE
							: View.INVISIBLE);
					mobile.setVisibility("0".equals(status) ? View.GONE
							: View.VISIBLE);

				}

			}

			@Override
			public void onClick(View v) {
				UserAct join = getItem(position);
				UserInfo user = join.user;
				
				switch (v.getId()) {

				case R.id.portrait:
					// An empty uid only toasts. The user's own uid opens SelfInfoActivity, and any
					// other uid opens PersonalInfoActivity with the uid and nickname.
					if (TextUtils.isEmpty(user.uid)) {
						ToastUtil.showMessage("服务器正忙，请稍后重试！");
					} else if (TextUtils.equals(PersonalInfo.getid(), user.uid)) {
						startActivity(new Intent(JoinManagerActivity.this,
								SelfInfoActivity.class).putExtra("uid",
								PersonalInfo.getid()));
					} else {
						Intent intent = new Intent(JoinManagerActivity.this,
								PersonalInfoActivity.class);
						intent.putExtra("uid", user.uid);
						intent.putExtra("nickname", user.nickname);
						startActivity(intent);
					}

					break;
				default:
					
					select.setSelected(!select.isSelected());
					// Storing the flag in the model lets a recycled row redraw the right state in
					// updateUI.
					join.select = select.isSelected();
					break;
				}

			}
		}

	}

	/**
	 * Ignored while a load or refresh is running. Loading waits until the adapter exists.
	 */
	@Override
	public void onRefresh() {
		if (!meta.isloading && !meta.isRefresh) {
			meta.isRefresh = true;
			if (mAdapter != null)
				loadData();
		}
	}

	/**
	 * loadData sends no page number, so this reloads the whole list.
	 */
	@Override
	public void onLoadMore() {
		if (!meta.isloading && !meta.isRefresh) {
			loadData();
		}
	}

	public void doSendSMSTo(String phoneNumber, String message) {
	
		// The result is only logged; the intent is sent whatever it is.
		boolean isGlobal= PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);
		Log.i("CYLOG", "doSendSMSTo="+isGlobal);
		// The semicolon-joined number list goes into the smsto: URI, and the text goes in the
		// "sms_body" extra.
		Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phoneNumber));
		intent.putExtra("sms_body", message);
		startActivity(intent);
	}

}
