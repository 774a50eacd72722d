/*
 * Shows one nearby activity's details in a list header, with a paged comment list below and a
 * bottom bar whose actions depend on whether the viewer organized it. findViews reads the launch
 * intent on a background thread and posts to mHandler, which loads the detail and the first
 * comment page. When only an id is passed, the header waits for the server. When a parceled act is
 * passed, it is shown first and then refreshed. Each detail result goes through findHeaderView
 * into the shared fields state, ua_status, uid and user, which onClick and changeJoinLabel then
 * read. Close, join and comment actions end by reloading the detail or the comments, and meta
 * holds the paging and loading flags shared by every request callback.
 */
package com.zensatix.functions.nearby.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.easemob.chatuidemo.activity.ShowBigImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.create.ui.AddActionsActivity;
import com.zensatix.functions.nearby.model.Comment;
import com.zensatix.functions.nearby.model.NearAct;
import com.zensatix.functions.personalcenter.PersonalInfoActivity;
import com.zensatix.functions.personalcenter.SelfInfoActivity;
import com.zensatix.model.ActInfo;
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

// 附近-活动详情界面
public class ActDetailActivity extends DetailActivity implements PullDownListView.OnRefreshListioner {

	private PullDownListView mPullDownListView;
	private ListView mListView;
	private View headerView;
	private CommentAdapter mAdapter;
	private DisplayImageOptions options;
	/**
	 * Paging and loading flags shared by all request callbacks; onRefresh and onLoadMore do
	 * nothing while isloading or isRefresh is set.
	 */
	private Meta meta = new Meta();
	private LinearLayout comment_container;
	/**
	 * Activity id sent with every request; it comes from the intent extra or from the act in a
	 * detail result.
	 */
	private String aid = "";
	private String count = "";
	/**
	 * Organizer's id; comparing it with PersonalInfo.getid() decides whether the viewer is the
	 * owner, which switches the meaning of tab0, tab2 and tv_state.
	 */
	private String uid = "";
	private UserInfo user=new UserInfo();
	private String state = "";
	/**
	 * Compared with "-1" and "1": "-1" makes userJoinAct offer joining, and "1" lets lookMore open
	 * LookMoreActivity.
	 */
	private String ua_status = "";
	final private static int REQ_COMMENT = 1;
	
	/**
	 * Final holder read by onClick for republishing and the full-size picture; findHeaderView
	 * replaces its act on each result that carries one.
	 */
	final NearAct nearAct = new NearAct();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actdetail);
		findViews(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Returns early when the inherited double-click check fires, so one tap starts one dialog
		// or request.
		if (isFastDoubleClick()) {
			return;
		}
		
		Intent intent=null;
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.tab0:
			// Owner with state "1" confirms closing; owner with state "0" opens AddActionsActivity
			// prefilled from the current act; an owner with any other state gets no action; a
			// non-owner goes to the join or cancel dialog.
			if (PersonalInfo.getid().equals(uid)) {
				if ("1".equals(state)) {
					new AlertDialog.Builder(this)
							.setTitle("提示")
							.setMessage("确认要关闭本活动吗？")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
											closeAct();
										}
									}).setNegativeButton("取消", null).show();
				} else if ("0".equals(state)) {
					// Reads the field rather than a detail result, so it uses the latest act
					// stored by findHeaderView or taken from the intent.
					ActInfo act = nearAct.act;
					intent = new Intent(this, AddActionsActivity.class);
					intent.putExtra("act.tags", act.tags);
					intent.putExtra("act.title", act.title);
					intent.putExtra("act.bus", act.shop_name);
					intent.putExtra("act.business_id", act.bid);
					intent.putExtra("act.addr", act.address);
					intent.putExtra("act.time", act.act_time);
					intent.putExtra("act.pic", act.act_pic);
					intent.putExtra("act.person", act.person_total);
					intent.putExtra("act.fee", act.fee);
					startActivity(intent);
				}
			} else {
				userJoinAct();
			}
			break;
		case R.id.tab1:
			// The request code lets onActivityResult reload comments after CommentActivity reports
			// success.
			startActivityForResult(
					new Intent(ActDetailActivity.this, CommentActivity.class)
							.putExtra("aid", aid), REQ_COMMENT);
			break;
		case R.id.tab2:
			// Matches the label changeJoinLabel gives tab2: join management for the owner, view
			// more for everyone else.
			if (PersonalInfo.getid().equals(uid)) {
				gotoJoinManager();
			} else {
				lookMore();
			}
			break;
		case R.id.portrait:
			// user is replaced by findHeaderView, so until a header has been shown with an
			// organizer id the tap only shows a busy message.
			if (TextUtils.isEmpty(user.uid)) {
				ToastUtil.showMessage("服务器正忙，请稍后重试！");
				return;
			}
			// The viewer's own portrait opens SelfInfoActivity; anyone else's opens
			// PersonalInfoActivity with uid and nickname.
			if (TextUtils.equals(PersonalInfo.getid(), user.uid)) {
				startActivity(new Intent(this, SelfInfoActivity.class).putExtra("uid", PersonalInfo.getid()));
			} else {
				intent = new Intent(this, PersonalInfoActivity.class);
				intent.putExtra("uid", user.uid);
				intent.putExtra("nickname", user.nickname);
				startActivity(intent);
			}
			break;
		case R.id.act_img:
			gotoShowImg(nearAct.act.act_pic);
			break;
			
		case R.id.tv_state:
			// Repeats the condition under which changeJoinLabel shows tv_state with the view-more
			// text; when it shows the ended text instead, the tap does nothing.
			if (!PersonalInfo.getid().equals(uid) && "0".equals(state) && "1".equals(ua_status)) {
				lookMore();
			}
			break;
		}
	}

	private void gotoShowImg(String uri) {
		Intent intent=new Intent(this,ShowBigImage.class);
		intent.putExtra("remotepath", uri);
		startActivity(intent);
	}

	/**
	 * Sends closeAct with aid and the viewer's id; on success it reloads the detail so state and
	 * the bottom bar change, and failures only show a toast.
	 */
	private void closeAct() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
		} else {
			ContentValues params = new ContentValues();
			params.put("aid", aid);
			params.put("uid", PersonalInfo.getid());

			NetClient.get("closeAct", params,
					new PHPJsonHttpResponseHandler() {
						public void onStart() {
							ActDetailActivity.this.showLoadingWaitDialog();
							ActDetailActivity.this.setLoadingWaitDialogText("加载数据...");
							// Setting isloading here also blocks pull refresh and load-more until
							// onFinish clears it.
							meta.isloading = true;
						}

						public void onFinish() {
							ActDetailActivity.this.hideLoadingWaitDialog();
							meta.isloading = false;
						}

						@Override
						public void onFailure(int statusCode, String responseString) {
							ToastUtil.showMessage("" + responseString);
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							ToastUtil.showMessage("加载数据失败" + statusCode);
						}

						@Override
						public void onSuccess(int statusCode,
								JSONObject response) {
							ToastUtil.showMessage("成功关闭活动 ");
							loadActData();
						}
					});
		}
	}

	/**
	 * Sends the viewer's location with the ids; onSuccess builds a fresh NearAct with
	 * NearAct.setActDetail and hands it to findHeaderView, while a JSONException leaves the header
	 * as it was and shows a parse error.
	 */
	private void loadActData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
		} else {
			ContentValues params = new ContentValues();
			params.put("latitude", getLatitude());
			params.put("longitude", getLongitude());
			params.put("aid", aid);
			params.put("uid", PersonalInfo.getid());

			NetClient.get("getActDetail", params,
					new PHPJsonHttpResponseHandler() {
						public void onStart() {
							ActDetailActivity.this.showLoadingWaitDialog();
							ActDetailActivity.this.setLoadingWaitDialogText("加载数据...");
							meta.isloading = true;
						}

						public void onFinish() {
							ActDetailActivity.this.hideLoadingWaitDialog();
							meta.isloading = false;
						}

						@Override
						public void onFailure(int statusCode, String responseString) {
							ToastUtil.showMessage("" + responseString);
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							ToastUtil.showMessage("加载数据失败" + statusCode);
						}

						@Override
						public void onSuccess(int statusCode,
								JSONObject response) {
							try {
								findHeaderView(NearAct.setActDetail(response));
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtil.showMessage("数据解析错误 ");
							}
						}
					});
		}
	}

	/**
	 * Passes aid and the act's person_total to JoinManagerActivity.
	 */
	private void gotoJoinManager() {
		// 跳转报名管理
		if (TextUtils.isEmpty(aid) || nearAct == null) {
			ToastUtil.showMessage("服务器正忙，请稍后重试");
			return;
		}
		Intent intent = new Intent(this, JoinManagerActivity.class);
		intent.putExtra("aid", aid);
		intent.putExtra("person_total", nearAct.act.person_total);
		startActivity(intent);
	}

	/**
	 * With ua_status "1" it opens LookMoreActivity for the organizer; any other value gets a
	 * notice that the organizer's phone is shown only after signing up and being chosen.
	 */
	private void lookMore() {
		// 查看更多
		if ("1".equals(ua_status)) {
			if (uid == null) {
				ToastUtil.showMessage("服务器正忙");
				return;
			}
			startActivity(new Intent(ActDetailActivity.this,
					LookMoreActivity.class).putExtra("userid", uid));
		} else {
			new AlertDialog.Builder(this)
					.setTitle("报名")
					.setMessage("您只有在报名并选中之后才能获得发起者的电话")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", null).show();
		}

	}

	private void userJoinAct() {
		// Any ua_status other than "-1" means the dialog offers to cancel; "-1" offers joining
		// with a warning that phone numbers are exchanged. Only the confirm button calls
		// joinAction.
		final boolean join = !"-1".equals(ua_status);
		new AlertDialog.Builder(this)
				.setTitle("报名")
				.setMessage(
						join ? "确认要取消报名吗？" : "如果被选为活动对象，你的手机号将显示给对方，同时你将获知对方的手机号")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						joinAction(join);
					}
				}).setNegativeButton("取消", null).show();
	}

	private void joinAction(final boolean join) {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
		} else {
			ContentValues params = new ContentValues();
			// Example: ua_status "-1" gives join false, so type "1" (join) is sent; any other
			// status sends type "0" (cancel).
			params.put("type", join ? "0" : "1");
			params.put("aid", aid);
			params.put("uid", PersonalInfo.getid());

			NetClient.get("userJoinAct", params,
					new PHPJsonHttpResponseHandler() {
						public void onStart() {
							ActDetailActivity.this.showLoadingWaitDialog();
							ActDetailActivity.this.setLoadingWaitDialogText("加载数据...");
							meta.isloading = true;
						}

						public void onFinish() {
							ActDetailActivity.this.hideLoadingWaitDialog();
							meta.isloading = false;
						}

						@Override
						public void onFailure(int statusCode, String responseString) {
							ToastUtil.showMessage("" + responseString);
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Log.i("CYLOG","onFailure="+statusCode);
							
							ToastUtil.showMessage("加载数据失败" + statusCode);
						}

						@Override
						public void onSuccess(int statusCode,
								JSONObject response) {
							ToastUtil.showMessage(join ? "取消参与活动成功" : "参与活动成功");
							// Reloads the detail so the new ua_status reaches changeJoinLabel.
							loadActData();
						}
					});
		}
	}

	
	/**
	 * Wires clicks, builds the list with its header, then reads the intent off the main thread and
	 * hands off through mHandler, which runs the loads and view updates on the main thread.
	 */
	protected void findViews(Bundle savedInstanceState) {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.tab0).setOnClickListener(this);
		findViewById(R.id.tab1).setOnClickListener(this);
		findViewById(R.id.tab2).setOnClickListener(this);
		findViewById(R.id.tv_state).setOnClickListener(this);
		
		mPullDownListView = (PullDownListView) findViewById(R.id.pulldownlistview);
		mPullDownListView.setRefreshListioner(this);
		mPullDownListView.setAutoLoadMore(false);
		// 数据处理
		mListView = mPullDownListView.mListView;
		// The adapter's constructor attaches itself to mListView, so no setAdapter call follows.
		mAdapter = new CommentAdapter(this, mListView);
		
		headerView = View.inflate(this,
				R.layout.activity_actdetail_list_header, null);
		mListView.addHeaderView(headerView);
		comment_container = ((LinearLayout) headerView.findViewById(R.id.comment_container));
		
		// Shared by the header images and the comment portraits: memory and disk cache, EXIF
		// orientation, and corners rounded by 10 pixels.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
		
		// Must come before any request, because every onStart shows this dialog.
		initLoadingWaitDialog(this);
		new Thread() {
			@Override
			public void run() {
				Intent intent = getIntent();
				aid = intent.getStringExtra("aid");
				// A non-empty aid means the detail must come from the server; otherwise the act,
				// user and ua_status parceled by the caller are used.
				if (aid != null && !"".equals(aid)) {
					mHandler.sendEmptyMessage(1);
				} else {
					nearAct.act = intent.getParcelableExtra("act");
					nearAct.user = intent.getParcelableExtra("userinfo");
					nearAct.ua_status = intent.getStringExtra("ua_status");
					mHandler.sendEmptyMessage(2);
				}
			}
		}.start();
	}
	
	/**
	 * Created during construction on the main thread, so its messages run there. Message 1 only
	 * loads; message 2 first shows the passed-in act and then loads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadActData();
				loadData();
				break;
			case 2:
				findHeaderView(nearAct);
				loadActData();
				loadData();
				break; 
			default:
				break;
			}
		}
	};

	/**
	 * The parameter shadows the nearAct field. Server results update state, ua_status, aid, uid
	 * and user, and the act of the nearAct field, which the picture and join manager read.
	 */
	private void findHeaderView(NearAct nearAct) {
		// The shared fields are set before changeJoinLabel runs at the end, which reads them.
		state = nearAct.state;
		ua_status = nearAct.ua_status;
		Log.i("CYLOG", "ua_status "+ua_status);
		
		
		ImageView portrait = (ImageView) headerView.findViewById(R.id.portrait);
		portrait.setOnClickListener(this);
		
		ImageView gender = (ImageView) headerView.findViewById(R.id.gender);
		ImageView act_img=(ImageView)headerView.findViewById(R.id.act_img);
		act_img.setOnClickListener(this);
		
		TextView nickname = (TextView) headerView.findViewById(R.id.nickname);
		TextView type_name = (TextView) headerView.findViewById(R.id.type_name);
		TextView intro = (TextView) headerView.findViewById(R.id.intro);
		TextView age = (TextView) headerView.findViewById(R.id.age);
		TextView free = (TextView) headerView.findViewById(R.id.free);
		TextView time = (TextView) headerView.findViewById(R.id.time);
		TextView club = (TextView) headerView.findViewById(R.id.club);
		TextView company = (TextView) headerView.findViewById(R.id.company);
		TextView distance = (TextView) headerView.findViewById(R.id.distance);
		TextView view_total = (TextView) headerView.findViewById(R.id.view_total);
		TextView join_total = (TextView) headerView.findViewById(R.id.join_total);
		TextView comment_total = (TextView) headerView.findViewById(R.id.comment_total);
		
		// A result without an act keeps the previous aid and the field's act.
		if(nearAct.act!=null){
			aid=nearAct.act.aid;
			this.nearAct.act = nearAct.act;
		}
		uid=nearAct.user.uid;
		
		user=nearAct.user;
		if (nearAct.user != null && nearAct.user.uicon != null) {
			ImageLoader.getInstance().displayImage(nearAct.user.uicon, portrait, options);
		}
		
		// sex 0 shows the male icon; any other value shows the female icon.
		gender.setImageResource(nearAct.user.sex == 0 ? R.drawable.icon_male : R.drawable.icon_female);
		
		// An empty picture URL hides the image, so a tap cannot open an empty image.
		if(TextUtils.isEmpty(nearAct.act.act_pic)){
			act_img.setVisibility(View.GONE);
		}else{
			act_img.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(nearAct.act.act_pic, act_img, options);
		}
		
		nickname.setText(nearAct.user.nickname);
		type_name.setText(nearAct.act.title);
		intro.setText(nearAct.user.intro);
		age.setText(nearAct.user.older);
		free.setText(nearAct.act.person_total + "位·" + nearAct.act.fee);
		time.setText(nearAct.act.act_time);
		club.setText(nearAct.act.shop_name);
		// An empty intro is replaced by a fixed invitation text.
		company.setText(TextUtils.isEmpty(nearAct.act.intro) ? "喜欢你就来~"
				: nearAct.act.intro);
		distance.setText(nearAct.distance);
		view_total.setText(nearAct.act.view_total);
		join_total.setText(nearAct.act.join_total);
		comment_total.setText(nearAct.act.comment_total);
		
		changeJoinLabel();
	}

	/**
	 * Resets the bar to its default look first (bar visible, tv_state hidden, tab0 selected), so
	 * each call fully redraws from the current fields. Example: a non-owner with state "1" and
	 * ua_status "-1" keeps the bar and gets the plain join label.
	 */
	private void changeJoinLabel() {
		if (PersonalInfo.getid().equals(uid)) {
			((TextView) findViewById(R.id.tab2).findViewWithTag("label")).setText("报名管理");
		} else {
			((TextView) findViewById(R.id.tab2).findViewWithTag("label")).setText("查看更多");
		}
		
		LinearLayout tab0 = (LinearLayout) findViewById(R.id.tab0);
		ImageView tab0Img = (ImageView) tab0.findViewWithTag("img");
		TextView tab0Label = (TextView) tab0.findViewWithTag("label");
		tab0Img.setSelected(true);
		tab0Label.setTextAppearance(this, R.style.tab_label_join);
		findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_state).setVisibility(View.GONE);
		
		// A non-owner with state "0" loses the bar; tv_state shows view more when ua_status is
		// "1", otherwise that the activity has ended.
		if (!PersonalInfo.getid().equals(uid) && "0".equals(state)){
			if("1".equals(ua_status)){
				findViewById(R.id.bottombar).setVisibility(View.GONE);
				findViewById(R.id.tv_state).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_state)).setText("查看更多");
			}else{
				findViewById(R.id.bottombar).setVisibility(View.GONE);
				findViewById(R.id.tv_state).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_state)).setText("活动已结束");
			}
		}else if (PersonalInfo.getid().equals(uid) && "1".equals(state)) {
			tab0Img.setSelected(false);
			tab0Label.setText(R.string.act_bottom_tab0_close);
		} else if (PersonalInfo.getid().equals(uid) && "0".equals(state)) {
			tab0Img.setSelected(true);
			tab0Label.setText(R.string.act_bottom_tab0_open);
		} else if ("-1".equals(ua_status)) {
			tab0Img.setSelected(true);
			tab0Label.setText(R.string.act_bottom_tab0);
		} else {
			tab0Img.setSelected(false);
			tab0Label.setText(R.string.act_bottom_tab0_checked);
		}
	}
	
	/**
	 * Holds the comment rows; loadData fills or clears the list returned by getData and then calls
	 * notifyDataSetChanged.
	 */
	public class CommentAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private ArrayList<Comment> data = new ArrayList<Comment>();

		public CommentAdapter(Activity activity, ListView listView) {
			mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(this);
		}
		
		public ArrayList<Comment> getData() {
			return data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Comment getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// A recycled row keeps its ViewHolder in the view tag; a new ViewHolder inflates and
			// tags its own view.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.updateUI(position);
			return holder.view;
		}

		public class ViewHolder implements
				View.OnClickListener {
			View view = mLayoutInflater.inflate(
					R.layout.activity_actdetail_list_item, null);
			ImageView portrait;
			TextView txtName;
			TextView txtContent;
			TextView txtDate;
			/**
			 * Stored by updateUI so a click on a recycled row reads the comment it shows now.
			 */
			int position;

			public ViewHolder() {
				view.setTag(this);
				View container = view.findViewById(R.id.container);
				container.setOnClickListener(this);
				
				portrait = (ImageView) view.findViewById(R.id.comment_portrait);
				portrait.setOnClickListener(this);
				txtName = (TextView) view.findViewById(R.id.comment_name);
				txtContent = (TextView) view.findViewById(R.id.comment_content);
				txtDate = (TextView) view.findViewById(R.id.comment_time);
			}

			public void updateUI(int position) {
				this.position = position;
				Comment comment = getItem(position);
				ImageLoader.getInstance().displayImage(comment.user.uicon, portrait, options);
				txtName.setText(comment.user.nickname);
				txtContent.setText(comment.content);
				txtDate.setText(comment.create_time);
			}

			@Override
			public void onClick(View v) {
				Comment comment = getItem(position);
				switch(v.getId()){
				case R.id.comment_portrait:
					
					Log.i("CYCYCY", "uid="+comment.user.uid);
					Log.i("CYCYCY", "TextUtils.isEmpty(comment.user.uid="+comment.user.uid);
					
					// A comment without a user id shows a busy message instead of opening a
					// profile.
					if (TextUtils.isEmpty(comment.user.uid)) {
						ToastUtil.showMessage("服务器正忙，请稍后重试！");
						return;
					}
					Intent intent;
					if (TextUtils.equals(PersonalInfo.getid(), comment.user.uid)) {
						startActivity(new Intent(ActDetailActivity.this, SelfInfoActivity.class).putExtra("uid", PersonalInfo.getid()));
					} else {
						intent = new Intent(ActDetailActivity.this, PersonalInfoActivity.class);
						intent.putExtra("uid", comment.user.uid);
						intent.putExtra("nickname", comment.user.nickname);
						startActivity(intent);
						Log.i("CYCYCY", "uid="+comment.user.uid);
					}
					break;
				// Any other click (the row container) opens CommentActivity with the commenter's
				// nickname as call_nickname.
				default:
					startActivityForResult(new Intent(ActDetailActivity.this, CommentActivity.class).putExtra("aid", aid)
							.putExtra("call_nickname", comment.user.nickname), 
							REQ_COMMENT);
					break;
				}
				
			}
		}
	}
	
	private void delayedUpdatePullDownRefreshUI() {
		// Runs after 100 ms to end both pull animations; setHasMore compares pages. Example:
		// currentPage 2 with pageCount 3 allows more, and 3 with 3 does not.
		mPullDownListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullDownListView.onRefreshComplete();
				mPullDownListView.onLoadMoreComplete();
				mPullDownListView.setHasMore(meta.currentPage < meta.pageCount);
			}
		}, 100L);
	}
	
	@Override
	public void onRefresh() {
		// Sets isRefresh so loadData starts again at page 1 and replaces the list.
		if (!meta.isloading && !meta.isRefresh) {
			meta.isRefresh = true;
			loadData();
		}
	}
	
	/**
	 * Offline, it only updates the comments section and ends the pull state. Online, a refresh or
	 * first load resets to page 0; the pre-increment then sends p=1, and load-more sends the next
	 * page.
	 */
	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			comment_container.setVisibility(mAdapter.getData().size() == 0 ? View.GONE : View.VISIBLE);
			meta.isRefresh = false;
			delayedUpdatePullDownRefreshUI();
		}else{
			if (meta.isRefresh || meta.isFirst) {
				meta.totalCount = 0;
				meta.currentPage = 0;
			} 
			
			ContentValues params = new ContentValues();
			params.put("aid", aid);
			params.put("p", ++meta.currentPage);
			
			NetClient.get("getCommentList", params, new PHPJsonHttpResponseHandler() {
				public void onStart() {
					showLoadingWaitDialog();
					setLoadingWaitDialogText("加载数据...");
					meta.isloading = true;
				}
				
				// isloading is not cleared here; the success and failure callbacks clear it along
				// with isRefresh.
				public void onFinish() {
					hideLoadingWaitDialog();
				}

				@Override
				public void onFailure(int statusCode, String responseString) {
					ToastUtil.showMessage("" + responseString);
					// Undoes the page step of a load-more. Example: on page 2, a request for p=3
					// fails and currentPage goes back to 2.
					if (!meta.isRefresh) {
						meta.currentPage--;
					}
					meta.isloading = false;
					meta.isRefresh = false;
					delayedUpdatePullDownRefreshUI();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					Log.i("CYLOG","onFailure="+statusCode);
					
					ToastUtil.showMessage("加载数据失败" + statusCode);
					if (!meta.isRefresh) {
						meta.currentPage--;
					}
					meta.isloading = false;
					meta.isRefresh = false;
					delayedUpdatePullDownRefreshUI();
				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					// The response's total is stored as the page count; if it is missing, 0 stops
					// setHasMore from allowing more.
					meta.pageCount = response.optInt("total", 0);
					// A refresh or first load replaces the rows; load-more appends them.
					if (meta.isRefresh || meta.isFirst) {
						mAdapter.getData().clear();
					}
					mAdapter.getData().addAll(Comment.setComment(response));
					
					mAdapter.notifyDataSetChanged(); 
					meta.isloading = false;
					meta.isFirst = false;
					meta.isRefresh = false;

					delayedUpdatePullDownRefreshUI();
					
					// Hides the comments section of the header when there are no rows.
					comment_container.setVisibility(mAdapter.getData().size() == 0 ? View.GONE : View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void onLoadMore() {
		// Without isRefresh, loadData asks for the page after currentPage.
		if (!meta.isloading && !meta.isRefresh) {			
			loadData();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Removes the launch extras from this activity's intent before the normal teardown.
		Intent data = getIntent();
		data.removeExtra("act");
		data.removeExtra("user");
		data.removeExtra("aid");
		data.removeExtra("ua_status");
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQ_COMMENT == requestCode) {
			// Comments are reloaded from page 1 only when CommentActivity reports success.
			if (RESULT_OK == resultCode) {
				onRefresh();
			}
		}
	}
}
