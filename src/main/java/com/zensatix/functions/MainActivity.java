/*
 * Main screen that keeps four tab fragments in one container, hiding them all and showing the
 * chosen one, and marks the selected tab's icon and label. On create it builds the tabs, registers
 * a receiver for two app broadcasts, logs into the chat service and fetches categories into
 * Global. On each resume and each received broadcast, loadData fetches the user's message counts
 * to toggle the unread dot and asks for a location update when a network is available. Each resume
 * also schedules a delayed version check through mHandler, and Back must be pressed twice within
 * 1500 ms to leave.
 */
package com.zensatix.functions;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.zensatix.PartnerApplication;
import com.zensatix.common.BaseFragmentActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.discover.MessageFragment;
import com.zensatix.functions.goldmoney.ui.GoldListActivity;
import com.zensatix.functions.hot.ui.HotFragment;
import com.zensatix.functions.nearby.ui.NearbyFragment;
import com.zensatix.functions.personalcenter.PersonalCenterFragment;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.Global;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity {

	// tab 索引
	private static final int TAB_NEARBY = 0;
	private static final int TAB_HOT = 1;
	private static final int TAB_MESSAGE = 2;
	private static final int TAB_PERSON = 3;

	static final int REQUEST_CODE_LOGIN = 1;

	private FragmentManager mFragmentManager;

	private NearbyFragment mNearbyFragment;
	private MessageFragment mMessageFragment;
	private HotFragment mHotFragment;
	private PersonalCenterFragment mPersonalCenterFragment;

	// for receive customer msg from jpush server
	private MessageReceiver mMessageReceiver;
	/**
	 * Either of these two actions makes MessageReceiver reload the message counts.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.zensatix.functions.MESSAGE_RECEIVED_ACTION";
	public static final String MESSAGE_RECEIVED_UPDATE = "com.zensatix.functions.MESSAGE_RECEIVED_UPDATE";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	/**
	 * Static, so it reflects whichever MainActivity instance last resumed or paused.
	 */
	public static boolean isForeground = false;
	/**
	 * Its only handled message, HANDLER_CHECK_APP_VERSION, is posted from onResume.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_CHECK_APP_VERSION:
				delayCheckAppVersion();
				break;
			}
		}
	};
	public static final int HANDLER_CHECK_APP_VERSION = 1;
	public static final int DELAY_CHECK_APP_VERSION_TIME = 1000 * 5;

	int resultTabIndex = 2;

	/**
	 * Besides registering the receiver, this creates a new loading dialog in place of the one made
	 * in onCreate and starts the chat login. It is called once from onCreate, and onDestroy
	 * unregisters the receiver.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		filter.addAction(MESSAGE_RECEIVED_UPDATE);
		registerReceiver(mMessageReceiver, filter);

		initLoadingWaitDialog(this);
		loginChatting();

	}

	/**
	 * 登陆聊天
	 */
	private void loginChatting() {

		// Logs in with the stored chat credentials. Success saves them on the application and
		// loads local groups and conversations; an error clears the login flag and shows a toast
		// with the user id.
		EMChatManager.getInstance().login(PersonalInfo.getEasemob(), PersonalInfo.getEasemobpasswd(), new EMCallBack() {

			@Override
			public void onSuccess() {
				PersonalInfo.setEasemobLogin(true);

				PartnerApplication.getInstance().setUserName(PersonalInfo.getEasemob());
				PartnerApplication.getInstance().setPassword(PersonalInfo.getEasemobpasswd());

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
				// ** 第一次登录或者之前logout后再登录，加载所有本地群和会话
				// ** manually load all local groups and conversations in case
				// we are auto login
				try {
					// If loading groups or conversations throws, the user is told, logged out on
					// the UI thread, and the nickname update below is skipped.
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showMessage("取好友或者群聊失败");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PartnerApplication.getInstance().logout(null);
						}
					});
					return;
				}

				EMChatManager.getInstance().updateCurrentUserNick(PersonalInfo.getNickname());
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(final int code, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						PersonalInfo.setEasemobLogin(false);
						ToastUtil.showMessage("连接超时，请重新登陆" + "ydhb_" + PersonalInfo.getid());

					}
				});
			}
		});
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The two checks are independent, and both actions lead to the same reload.
			if (MESSAGE_RECEIVED_UPDATE.equals(intent.getAction())) {
				loadData();
			}
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				loadData();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Find views
		initLoadingWaitDialog(this);
		// Views and the first tab are set up before the receiver is registered and the chat login
		// begins.
		findViews(savedInstanceState);
		registerMessageReceiver();
		loadCategoriesData();

	}

	protected void findViews(Bundle savedInstanceState) {
		tab0 = findViewById(R.id.tab0);
		tab1 = findViewById(R.id.tab1);
		tab2 = findViewById(R.id.tab2);
		tab3 = findViewById(R.id.tab3);

		tab0.setOnClickListener(this);
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		findViewById(R.id.tab_add).setOnClickListener(this);

		mFragmentManager = getSupportFragmentManager();

		// After recreation the manager restores the old fragments while the fragment fields here
		// start as null. Removing the restored ones lets setShowTab build the tabs again without
		// leftover copies in the container.
		if (savedInstanceState != null) {
			clearFragments(mFragmentManager);
		}

		setShowTab(TAB_NEARBY);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// The flag is set before super.onResume, and loadData refreshes the dot and location every
		// time this screen returns.
		isForeground = true;
		super.onResume();
		loadData();
		// Removing any pending check first stops repeated resumes from queuing more than one, so
		// the check runs 5000 ms after the latest resume.
		mHandler.removeMessages(HANDLER_CHECK_APP_VERSION);
		mHandler.sendEmptyMessageDelayed(HANDLER_CHECK_APP_VERSION, DELAY_CHECK_APP_VERSION_TIME);
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in registerMessageReceiver.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// Without a network nothing is requested, not even a location update.
		if (Utils.isNetworkAvailable(this)) {
			loadMsg();
			// 获取坐标
			if (PartnerApplication.g_LocationClient != null) {
				PartnerApplication.g_LocationClient.requestLocation();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * This is separate from the private lastClickTime in BaseFragmentActivity, so exit timing and
	 * click debouncing do not affect each other.
	 */
	private long lastClickTime = 0;

	@Override
	public void onBackPressed() {
		tryExitApp();
	}

	/**
	 * 尝试退出应用
	 */
	private void tryExitApp() {
		// A second press within 1500 ms of the first exits. With a first press at 10000, a press
		// at 11200 calls super.onBackPressed, while one at 11600 only restarts the window and
		// shows the hint again.
		if (System.currentTimeMillis() - lastClickTime < 1500) {
			super.onBackPressed();
		} else {
			lastClickTime = System.currentTimeMillis();
			Toast.makeText(this, "再按返回键退出应用", Toast.LENGTH_LONG).show();
		}
	}

	private View tab0;
	private View tab1;
	private View tab2;
	private View tab3;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab0:
			setShowTab(TAB_NEARBY);
			break;
		case R.id.tab1:
			setShowTab(TAB_HOT);
			break;
		case R.id.tab2:
			setShowTab(TAB_MESSAGE);
			break;

		// This button opens GoldListActivity and leaves the selected tab unchanged.
		case R.id.tab_add:
			Intent intent = new Intent(this, GoldListActivity.class);
			startActivity(intent);
			break;

		case R.id.tab3:
			setShowTab(TAB_PERSON);
			break;
		}
	}

	private void loadCategoriesData() {
		ContentValues params = new ContentValues();
		// Stores the raw list string under global_categories. Both failure overrides are empty, so
		// a failed fetch is silent and leaves Global unchanged.
		NetClient.get("getCategories", params, new PHPJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				Global.setParam("global_categories", response.optString("list"));
			}

			@Override
			public void onFailure(int statusCode, String responseString) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}
		});
	}

	/**
	 * Shared by every loadMsg call. A status other than OK, or a body that is not JSON, shows a
	 * toast; a JSON error response is overridden here to log only the status code.
	 */
	PHPJsonHttpResponseHandler jsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, String responseString) {
			ToastUtil.showMessage("" + responseString);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			Log.i("CYLOG", "onFailure=" + statusCode);
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			// join_total 参与，comment_total 评论，invite_total 邀请的数量
			int join_total = response.optInt("join_total");
			int comment_total = response.optInt("comment_total");
			int invite_total = response.optInt("invite_total");
			int fans_total = response.optInt("fans_total");

			// optInt gives 0 for a missing key, so an empty object hides the dot, and any positive
			// sum shows it.
			int total = join_total + comment_total + invite_total + invite_total + fans_total;

			boolean hasDot = total > 0;
			updateDot(hasDot);
		}
	};

	/**
	 * 加载消息
	 */
	private void loadMsg() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showMessage("没有网络");
		} else {
			ContentValues params = new ContentValues();
			params.put("uid", PersonalInfo.getid());
			NetClient.get("getMyMsg", params, jsonHttpResponseHandler);
		}
	}

	public void updateDot(boolean hasMsg) {
		View msgDot = findViewById(R.id.msg_dot);
		// INVISIBLE keeps the dot's space in the layout, so the tab bar does not shift.
		msgDot.setVisibility(hasMsg ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private int lastTabID = -1;

	/**
	 * Every fragment known to the manager is hidden first, then the chosen one is added on first
	 * use or shown again. This way each tab fragment is created lazily and kept alive across
	 * switches.
	 */
	private void setShowTab(int tabID) {
		// 事务
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		// 隐藏fragment
		List<Fragment> fragments = mFragmentManager.getFragments();
		if (fragments != null && !fragments.isEmpty()) {
			for (int i = 0, size = fragments.size(); i < size; i++) {
				fragmentTransaction.hide(fragments.get(i));
			}
		}

		// 设置显示的fragment
		switch (tabID) {
		case TAB_NEARBY:
			if (mNearbyFragment == null) {
				mNearbyFragment = new NearbyFragment();
				fragmentTransaction.add(R.id.tabcontent, mNearbyFragment);
			} else {
				fragmentTransaction.show(mNearbyFragment);
			}
			break;

		case TAB_HOT:
			if (mHotFragment == null) {
				mHotFragment = new HotFragment();
				fragmentTransaction.add(R.id.tabcontent, mHotFragment);
			} else {
				fragmentTransaction.show(mHotFragment);
			}
			break;

		case TAB_MESSAGE:
			if (mMessageFragment == null) {
				mMessageFragment = new MessageFragment();
				fragmentTransaction.add(R.id.tabcontent, mMessageFragment);
			} else {
				fragmentTransaction.show(mMessageFragment);
			}
			break;

		case TAB_PERSON:
			if (mPersonalCenterFragment == null) {
				mPersonalCenterFragment = new PersonalCenterFragment();
				fragmentTransaction.add(R.id.tabcontent, mPersonalCenterFragment);
			} else {
				fragmentTransaction.show(mPersonalCenterFragment);
			}
			break;

		}

		// commitAllowingStateLoss lets a switch commit even after the activity state has been
		// saved, where commit would throw.
		fragmentTransaction.commitAllowingStateLoss();
		// Tab styling is updated after the fragment transaction, using the same tab constants.
		switchTab(tabID);
	}

	/**
	 * 清除所有fragment
	 */
	private void clearFragments(FragmentManager mFragmentManager) {
		// 事务
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		// 移除fragment
		List<Fragment> fragments = mFragmentManager.getFragments();
		if (fragments != null && !fragments.isEmpty()) {
			for (int i = 0, size = fragments.size(); i < size; i++) {
				fragmentTransaction.remove(fragments.get(i));
			}
		}
		// A plain commit, since this runs from findViews during onCreate.
		fragmentTransaction.commit();

		// Nulling the fields makes setShowTab create new fragments instead of showing removed
		// ones.
		mNearbyFragment = null;
		mHotFragment = null;
		mMessageFragment = null;
		mPersonalCenterFragment = null;
	}

	private void switchTab(int tabID) {
		// lastTabID starts at -1, which matches no case, so the first call only highlights the new
		// tab; selecting the current tab again changes nothing.
		if (lastTabID != tabID) {
			switch (lastTabID) {
			case TAB_NEARBY: {
				// Each tab view must contain an ImageView tagged img and a TextView tagged label.
				// The selected state drives the icon, and the text appearance drives the label.
				ImageView imageView = (ImageView) tab0.findViewWithTag("img");
				imageView.setSelected(false);
				TextView textView = (TextView) tab0.findViewWithTag("label");
				textView.setTextAppearance(this, R.style.tab_label_def);
			}
				break;
			case TAB_HOT: {
				ImageView imageView = (ImageView) tab1.findViewWithTag("img");
				imageView.setSelected(false);
				TextView textView = (TextView) tab1.findViewWithTag("label");
				textView.setTextAppearance(this, R.style.tab_label_def);
			}
				break;
			case TAB_MESSAGE: {
				ImageView imageView = (ImageView) tab2.findViewWithTag("img");
				imageView.setSelected(false);
				TextView textView = (TextView) tab2.findViewWithTag("label");
				textView.setTextAppearance(this, R.style.tab_label_def);
			}
				break;
			case TAB_PERSON: {
				ImageView imageView = (ImageView) tab3.findViewWithTag("img");
				imageView.setSelected(false);
				TextView textView = (TextView) tab3.findViewWithTag("label");
				textView.setTextAppearance(this, R.style.tab_label_def);
			}
				break;
			}
			switch (tabID) {
			case TAB_NEARBY: {
				ImageView imageView = (ImageView) tab0.findViewWithTag("img");
				imageView.setSelected(true);
				TextView textView = (TextView) tab0.findViewWithTag("label");
				textView.setTextAppearance(this, R.style.tab_label_highlight);
			}
				break;
			case TAB_HOT: {
				ImageView imageView = (ImageView) tab1.findViewWithTag("img");
				imageView.setSelected(true);
				TextView textView = (TextView) tab1.findViewWithTag("label");
				textView.setTextAppearance(this, R.style.tab_label_highlight);
			}
				break;
			case TAB_MESSAGE: {
				ImageView imageView = (ImageView) tab2.findViewWithTag("img");
				imageView.setSelected(true);
				TextView textView = (TextView) tab2.findViewWithTag("label");
				textView.setTextAppearance(this, R.style.tab_label_highlight);
			}
				break;

			case TAB_PERSON: {
				ImageView imageView = (ImageView) tab3.findViewWithTag("img");
				imageView.setSelected(true);
				TextView textView = (TextView) tab3.findViewWithTag("label");
				textView.setTextAppearance(this, R.style.tab_label_highlight);
			}
				break;

			}
			lastTabID = tabID;
		}
	}

	boolean isShowAppUpdateDialog = false;

	private void delayCheckAppVersion() {
		// Returns early when offline or when an update dialog is flagged as showing.
		if (!Utils.isNetworkAvailable(this)) {
			return;
		}
		if (isShowAppUpdateDialog) {
			return;
		}
	}
}
