/*
 * Shows another user's profile page. onCreate reads the target uid from the intent, and loadData
 * requests getUserInfo. The response handler parses photos, user, last activity, last collected
 * shop and last coupon, stores the chat and follow details in fields, then fills the layout
 * through updateUserUI and updateFollowUI. Taps reach onClick, wired in findViews, and lead to
 * following, inviting, sending flowers, chat, or screens for fans, follows, ranks, collected shops
 * and past activities. The follow state and chat fields are written by the load response and read
 * by later taps, so those actions see empty values until a load has succeeded.
 */
package com.zensatix.functions.personalcenter;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.ShowBigImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.personalcenter.inviterank.InviteCharmRankListActivity;
import com.zensatix.functions.personalcenter.model.Coupon;
import com.zensatix.functions.personalcenter.model.UserImage;
import com.zensatix.functions.personalcenter.rank.CharmRankListActivity;
import com.zensatix.model.ActInfo;
import com.zensatix.model.BusInfo;
import com.zensatix.model.PersonalInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The loading dialog, location getters, fast-click guard and click-listener role used here are all
 * inherited rather than declared in this class.
 */
public class PersonalInfoActivity extends DetailActivity {
	/**
	 * Shared by every image shown here: cached in memory and on disk, EXIF orientation honoured,
	 * corners rounded with radius 10. It is built in onCreate before any load can display an
	 * image.
	 */
	private DisplayImageOptions options;
	//个人主页
	private String uid = "";
	/**
	 * Chat id of the viewed user, copied from the response in onSuccess. startChat refuses to open
	 * a chat while it is empty.
	 */
	private String easemob = "";
	/**
	 * Avatar path of the viewed user, set in onSuccess and passed to the chat screen.
	 */
	private String uicon = "";
	/**
	 * Set in onSuccess. It heads the title bar and is passed to the chat screen.
	 */
	String nickname = ""; // 昵称
	private int aid = 0;
	private int bid = 0;
	/**
	 * Follow state as sent by the server. "1" means the signed-in user already follows this
	 * profile; anything else, including the empty default, means not. followUser flips it between
	 * "1" and "0".
	 */
	private String mFollow = "";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
		// Must run before loadData, because the response handler's onStart shows this dialog.
		initLoadingWaitDialog(this);
		// Listeners are attached before the request is sent, so taps made before the response
		// arrives still reach onClick.
		findViews(savedInstanceState);
		// The profile shown comes only from the "uid" intent extra.
		uid = getIntent().getStringExtra("uid");
		loadData();
	}
	
	
	
	/**
	 * Without a network this only shows a toast and sends nothing, with no retry. Otherwise it
	 * asks getUserInfo for profile uid as seen by the signed-in owner, with the current latitude
	 * and longitude and photoNum set to 8.
	 */
	private void loadData(){
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
		}else{
			ContentValues params = new ContentValues();
			params.put("latitude", getLatitude());
			params.put("longitude", getLongitude());
			params.put("uid", uid);
			params.put("owner", PersonalInfo.getid());
			params.put("photoNum", 8);
			NetClient.get("getUserInfo", params, jsonHttpResponseHandler);
		}
	}
	
	
	/**
	 * One handler object serves every profile load. onStart shows the wait dialog with a loading
	 * label, onFinish hides it, and the JSON failure path also hides it and toasts the status
	 * code.
	 */
	PHPJsonHttpResponseHandler jsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {

		@Override
		public void onStart() {
			showLoadingWaitDialog();
			setLoadingWaitDialogText("加载数据...");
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
		public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
			hideLoadingWaitDialog();
			Log.i("CYLOG", "onFailure="+statusCode);
			ToastUtil.showMessage("加载数据失败"+statusCode);
		}

		@Override
		public void onSuccess(int statusCode,  JSONObject response) {
			List<UserImage> images  = UserImage.set(response.optJSONArray("photos"));
			UserInfo user = UserInfo.setUser(response.optJSONObject("user"));
			ActInfo act = ActInfo.setAct(response.optJSONObject("lastAct"));
			JSONObject lastshop = response.optJSONObject("lastCollectShop");
			TextView invite_rank = (TextView) findViewById(R.id.invite_rank);
			invite_rank.setText("目前排名第"+response.optString("inviteRank")+"位");
			// Stays null when the response has no lastCollectShop object, which keeps the
			// collected-shop section hidden in updateUserUI.
			BusInfo bus  = null;
			if(lastshop!=null){
				bus = BusInfo.setBus(lastshop.optJSONObject("bus"));
			}
			// Copied onto the user because updateUserUI reads the coupon count from user, not from
			// coupon.
			user.coupon_total = response.optString("coupon_total");
			Coupon coupon = Coupon.setCoupon(response.optJSONObject("lastCoupon"));
			
			// Defaults to "" when the key is missing, which updateFollowUI treats as not
			// following.
			mFollow = response.optString("follow", "");
			// These values outlive the response: startChat reads them on a later tap.
			easemob = user.easemob;
			nickname = user.nickname;
			uicon = user.uicon;
			
			// With no photos, the avatar becomes the only image, so the thumbnail strip and header
			// picture still show it. When photos exist, the avatar is not added.
			if(images.size() == 0){
				if(user!=null && !TextUtils.isEmpty(user.uicon)){
					images.add(new UserImage(user.uicon));
				}
			}
			
			// The follow tab is drawn last, from the mFollow value set just above.
			updateUserUI(images,user,act,bus,coupon);
			updateFollowUI();
		}
	};
	
	/**
	 * Fills every profile widget from the parsed models. act, bus and coupon may be null; their
	 * sections keep their layout visibility unless the matching condition below holds.
	 */
	private void updateUserUI(final List<UserImage> images,final UserInfo user,ActInfo act,BusInfo bus,final Coupon coupon){
		TextView nicknameTextView = (TextView) this.findViewById(R.id.titlebar_title);
		nicknameTextView.setText(nickname+"\t"+user.older);
		LinearLayout imgLayout = (LinearLayout) this.findViewById(R.id.all_pics);
		// Clearing first keeps a repeat load from adding a second set of thumbnails.
		imgLayout.removeAllViews();
		Log.i("CYLOG", "images.size()="+ images.size());
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int margin = this.getResources().getDimensionPixelSize(R.dimen.personal_image_margin);
		int widthPixels = dm.widthPixels;
		// Each photo gets its own vertical row. Indices 0, 1 and 2 get fixed sizes of 76x65, 76x92
		// and 76x85 dp with a left margin, and the second and third also get a top margin of 15
		// raw pixels. Higher indices match no branch, so their ImageView is never added to the
		// row, though loading and the click listener are still set on it.
		for (int i = 0, len = images.size(); i < len; i++) {
			LinearLayout imgLinear = new LinearLayout(this);
			imgLinear.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			imgLinear.setOrientation(LinearLayout.VERTICAL);
			imgLayout.addView(imgLinear);
			ImageView image =  (ImageView) LayoutInflater.from(this).inflate(R.layout.activity_personal_img, null);
			// 图片间距处理
			if (i == 0) {
				// At density 2.0, dp2px turns 76 dp into 152 px and 65 dp into 130 px.
				double imgWidth = dp2px(76);
				double imgHeight = dp2px(65);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) imgWidth, (int) imgHeight);
				params.setMargins(margin, 0, 0, 0);
				image.setLayoutParams(params);				
				imgLinear.addView(image);				
			} else if (i == 1) {
				double imgWidth = dp2px(76);
				double imgHeight = dp2px(92);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) imgWidth, (int) imgHeight);
				params.setMargins(margin, 15, 0, 0);
				image.setLayoutParams(params);
				imgLinear.addView(image);
			} else if (i == 2) {
				
				double imgWidth = dp2px(76);
				double imgHeight = dp2px(85);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) imgWidth, (int) imgHeight);
				params.setMargins(margin, 15, 0, 0);
				image.setLayoutParams(params);
				imgLinear.addView(image);
			}

			Log.i("imgLinear", images.get(i).path);
			ImageLoader.getInstance().displayImage(images.get(i).path,
					image, options);
			// Copied into a final local so each listener opens its own photo's path.
			final String uri =  images.get(i).path;
			// A tap opens the full-size viewer with the remote path.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(PersonalInfoActivity.this, ShowBigImage.class);
					intent.putExtra("remotepath", uri);
					startActivity(intent);
				}
			});
			
		}

		ImageView gender = (ImageView) findViewById(R.id.gender);
		// sex 0 shows the male icon; any other value shows the female icon.
		gender.setImageResource(user.sex==0?R.drawable.icon_male:R.drawable.icon_female);
		TextView age = (TextView) findViewById(R.id.age);
		TextView time = (TextView) findViewById(R.id.time);
		TextView distance = (TextView) findViewById(R.id.distance);
		TextView user_id= (TextView) findViewById(R.id.user_id);
		user_id.setText("ID:"+user.uid);
		age.setText(user.older);
		time.setText(user.lastLogin);
		distance.setText(user.distance);

		TextView follow_total = (TextView) findViewById(R.id.follow_total);
		follow_total.setText(user.follow_total);
		TextView fans_total = (TextView) findViewById(R.id.fans_total);
		fans_total.setText(user.fans_total);
		TextView charm = (TextView) findViewById(R.id.charm);
		charm.setText(user.charm);
		TextView level = (TextView) findViewById(R.id.level);
		level.setText(user.level);
		TextView act_num = (TextView)findViewById(R.id.act_num);
		act_num.setText(user.build_total);
		TextView bus_num = (TextView)findViewById(R.id.bus_num);
		bus_num.setText(""+user.collect_total);
		TextView collection = (TextView)findViewById(R.id.collection);
		collection.setText(user.collect_total);
		TextView gold_number = (TextView)findViewById(R.id.gold_number);
		gold_number.setText(user.gold);

		ImageView pic_rl = (ImageView)findViewById(R.id.pic_rl);
		// After onSuccess, the first image may be the avatar, so the header shows it when there
		// are no photos.
		if (!images.isEmpty()) {
			ImageLoader.getInstance().displayImage(images.get(0).path,
					pic_rl , options);
		}

		// The coupon section is made visible and clickable only when a lastCoupon was parsed.
		if (coupon != null) {
			findViewById(R.id.coupon_detail).setVisibility(View.VISIBLE);
			TextView coupo_num = (TextView)findViewById(R.id.coupo_num);
			coupo_num.setText(user.coupon_total);
			TextView coupo_time = (TextView)findViewById(R.id.coupo_time);
			coupo_time.setText("开始时间："+coupon.startTime+"\n结束时间："+coupon.endTime);
			final String cid = coupon.id;
			//查看优惠券
			findViewById(R.id.coupon_detail).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// An empty coupon id shows a busy toast instead of opening CouponActivity.
					if("".equals(cid)){
						ToastUtil.showMessage("服务器正忙");
					} else{
						startActivity(new Intent(PersonalInfoActivity.this, CouponActivity.class).putExtra("cid",cid));
					}
				}});
		}

		((TextView)findViewById(R.id.person_intro).findViewWithTag("txt")).setText((user.intro==null||"".equals(user.intro))?"这家伙什么都没写~":user.intro);
		((TextView)findViewById(R.id.person_hobby).findViewWithTag("txt")).setText((user.hobby==null||"".equals(user.hobby))?"这家伙什么都没写~":user.hobby);
		((TextView)findViewById(R.id.person_school).findViewWithTag("txt")).setText((user.school==null||"".equals(user.school))?"这家伙什么都没写~":user.school);
		((TextView)findViewById(R.id.person_company).findViewWithTag("txt")).setText((user.company==null||"".equals(user.company))?"这家伙什么都没写~":user.company);

		// The activity card appears only when an activity was parsed and build_total is neither
		// "0" nor empty.
		if (act != null && !"0".equals(user.build_total)&&!"".equals(user.build_total)) {
			findViewById(R.id.act_detail).setVisibility(View.VISIBLE);
			ImageView image = (ImageView) findViewById(R.id.act_img);
			if(!TextUtils.isEmpty(act.act_pic)) {
				ImageLoader.getInstance().displayImage(act.act_pic,
					image, options);
			}
			TextView act_name = (TextView) findViewById(R.id.act_name);
			act_name.setText(act.title);
			TextView act_time = (TextView) findViewById(R.id.act_time);
			act_time.setText(act.act_time);
			TextView act_club = (TextView) findViewById(R.id.act_club);
			act_club.setText(act.shop_name);
		}

		// The shop card needs both a parsed bus and a collect_total other than "0".
		if (bus != null && !"0".equals(user.collect_total)) {
			findViewById(R.id.bus_detail).setVisibility(View.VISIBLE);

			TextView bus_name = (TextView) findViewById(R.id.bus_name);
			bus_name.setText(bus.name);
			TextView bus_regions = (TextView) findViewById(R.id.bus_regions);
			bus_regions.setText(bus.address);
		} 
		
	}
	
	
	
	/**
	 * dp 转 px
	 * @param dp
	 * @return
	 */
	private int dp2px(int dp){
		// Multiplies dp by the display density and truncates to int. For example, 85 dp at density
		// 1.5 gives 127.5, stored as 127.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}
	/**
	 * 更新关注状态
	 */
	private void updateFollowUI(){
		// The label and icon are found by tag inside tab2, so the layout must keep the "label" and
		// "img" tags there.
		LinearLayout layout = (LinearLayout) findViewById(R.id.tab2);
		TextView followText = (TextView) layout.findViewWithTag("label");
		// When mFollow is "1", the tab offers to unfollow with ic_nocare; otherwise it offers to
		// follow with ic_care.
		followText.setText("1".equals(mFollow)?"不关注":"关注");
		ImageView followImg = (ImageView) layout.findViewWithTag("img");
		followImg.setImageResource("1".equals(mFollow) ? R.drawable.ic_nocare : R.drawable.ic_care);
	}

	@Override
	public void onClick(View v) {
		// Repeated quick taps are dropped before any action or request starts.
		if(isFastDoubleClick()){
			return;
		}
		// charm_level and my_level both open the charm rank, and bus_detail and collect_item both
		// open collected shops. Ids not listed do nothing.
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.titlebar_edit:
			inviteUser();
			break;
		case R.id.tab0:
			startChat();
			break;
		case R.id.tab1:
			sendFlower();
			break;
		case R.id.tab2:
			followUser();
			break;
		case R.id.follow_total:
			gotoFollow();
			break;
		case R.id.fans_total:
			gotoFans();
			break;
		case R.id.charm_level:
			gotoRank();
			break;
		case R.id.my_level:
			gotoRank();
			break;
		case R.id.person_invite:
			gotoinviteRank();
			break;
		case R.id.bus_detail:
			gotoBus();
			break;
		case R.id.act_detail:
			gotoAct();
			break;
		case R.id.collect_item:
			gotoBus();
			break;
		}
	}
	
	private void gotoinviteRank(){
		startActivity(new Intent(this,InviteCharmRankListActivity.class));
	}
	
	private void gotoFans(){
		// Passes the viewed profile's uid, so the list shows that user's fans, not the signed-in
		// user's.
		startActivity(new Intent(this, UserListActivity.class).putExtra("type",UserListActivity.TYPE_USER_LIST_FANS).putExtra("title", "粉丝").putExtra("uid",uid));
	}
	
	private void gotoFollow(){
		Log.i("CYCYCY", "关注"+UserListActivity.TYPE_USER_LIST_FOLLOW);
		startActivity(new Intent(this, UserListActivity.class).putExtra("type",UserListActivity.TYPE_USER_LIST_FOLLOW).putExtra("title", "关注").putExtra("uid",uid));
	}
	
	private void gotoBus(){
		// An empty uid blocks navigation with a busy toast.
		if("".equals(uid)){
			ToastUtil.showMessage("服务器正忙");
		} else{
			startActivity(new Intent(this, CollectBusActivity.class).putExtra("uid", uid));
		}
	}
	
	private void gotoAct(){
		if("".equals(uid)){
			ToastUtil.showMessage("服务器正忙");
		} else{
			startActivity(new Intent(this, HistoryActActivity.class).putExtra("uid", uid));
		}
	}
	
	private void gotoRank(){
		startActivity(new Intent(this,CharmRankListActivity.class));
	}

	/**
	 * Sends cancelFollow when mFollow is "1" and userFollow otherwise, with the signed-in id as
	 * uid and the viewed profile as ruid. No wait dialog is shown.
	 */
	private void followUser(){
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
		}else{
			ContentValues params = new ContentValues();
			params.put("uid", PersonalInfo.getid());
			params.put("ruid",uid);
			NetClient.get( "1".equals(mFollow)?"cancelFollow":"userFollow", params, new PHPJsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, String responseString) {
					ToastUtil.showMessage(""+responseString);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
					Log.i("CYLOG", "onFailure="+statusCode);
					ToastUtil.showMessage("加载数据失败"+statusCode);
				}

				@Override
				public void onSuccess(int statusCode,  JSONObject response) {
					// The message is chosen before mFollow flips, so it names the action just
					// done. Swapping this line with the next would report the opposite.
					ToastUtil.showMessage("1".equals(mFollow)?"取消关注成功！":"关注成功");
					// The state is flipped locally on success without reloading, then the tab is
					// redrawn from it.
					mFollow = "1".equals(mFollow)?"0":"1";
					updateFollowUI();
				}
			});
		}
	}
	
	/**
	 * Asks the server to invite the viewed user on behalf of the signed-in owner. Success and
	 * failure only show a toast.
	 */
	private void inviteUser(){
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
		}else{
			ContentValues params = new ContentValues();
			params.put("owner", PersonalInfo.getid());
			params.put("uid",uid);
			NetClient.get("inviteUser", params, new PHPJsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, String responseString) {
					ToastUtil.showMessage(""+responseString);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
					Log.i("CYLOG", "onFailure="+statusCode);
					ToastUtil.showMessage("邀请失败"+statusCode);
				}

				@Override
				public void onSuccess(int statusCode,  JSONObject response) {
					ToastUtil.showMessage("邀请成功！");
				}
			});
		}
	}
	
	/**
	 * The signed-in id is the sender and the viewed uid is the receiver. On success only a toast
	 * appears; no count on screen is refreshed.
	 */
	private void sendFlower(){
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
		}else{
			ContentValues params = new ContentValues();
			params.put("uid", PersonalInfo.getid());
			params.put("to",uid);
			NetClient.get("sendFlower", params, new PHPJsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, String responseString) {
					ToastUtil.showMessage(""+responseString);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
					Log.i("CYLOG", "onFailure="+statusCode);
					ToastUtil.showMessage("加载数据失败"+statusCode);
				}

				@Override
				public void onSuccess(int statusCode,  JSONObject response) {
					ToastUtil.showMessage("送花成功！");
				}
			});
		}
	}
	
	
	/**
	 * Routes every clickable view to the inherited onClick, and relabels the title-bar button with
	 * the invite text.
	 */
	protected void findViews(Bundle savedInstanceState) {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.titlebar_edit).setOnClickListener(this);
		findViewById(R.id.tab0).setOnClickListener(this);
		findViewById(R.id.tab1).setOnClickListener(this);
		findViewById(R.id.tab2).setOnClickListener(this);
		findViewById(R.id.charm_level).setOnClickListener(this);
		findViewById(R.id.person_invite).setOnClickListener(this);
		findViewById(R.id.my_level).setOnClickListener(this);
		findViewById(R.id.bus_detail).setOnClickListener(this);
		findViewById(R.id.act_detail).setOnClickListener(this);
		findViewById(R.id.follow_total).setOnClickListener(this);
		findViewById(R.id.fans_total).setOnClickListener(this);
		findViewById(R.id.collect_item).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_button)).setText("邀请");
	}
	
	/**
	 * 进入环信聊天
	 */
	private void startChat() {

		// The checks run in order: target uid, the signed-in user's own chat account, then the
		// target's chat id. Each failing check shows its own toast and stops.
		if (TextUtils.isEmpty(uid))
		{
			ToastUtil.showMessage("服务器正忙，请稍后重试!");
			return;
		}
		Log.i("CYCYCY", "PersonalInfo.isEasemobLogin()="+PersonalInfo.isEasemobLogin());
		// The signed-in user needs both a stored chat id and an active chat login.
		if (TextUtils.isEmpty(PersonalInfo.getEasemob()) || ! PersonalInfo.isEasemobLogin())
		{
			ToastUtil.showMessage("您的权限不够，请升级！");
			return;
		}

		// This stays empty until onSuccess has run, so tapping chat before the profile loads gives
		// the same toast as a user without a chat account.
		if (TextUtils.isEmpty(easemob))
		{
			ToastUtil.showMessage("对方用户暂未申请通讯服务，请尝试使用其他方法联系");
			return;
		}

		// The chat screen receives the target's chat id, nickname and avatar gathered in
		// onSuccess.
		if (EMChatManager.getInstance() != null) {
			startActivity(new Intent(this, ChatActivity.class).putExtra("userId", easemob).putExtra("nickname", nickname).putExtra("uicon", uicon));
		} else {
			ToastUtil.showMessage("服务器正忙，请稍后重试");
		}
	}
	
}
