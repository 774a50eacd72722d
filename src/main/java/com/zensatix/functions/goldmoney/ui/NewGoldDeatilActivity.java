/*
 * Shows one auction's details, runs its countdown and sends the user's bids. onCreate looks up the
 * views and calls loadData, which requests the detail. The response handler parses it and passes
 * it to initData, which fills the views and replaces the countdown thread. A successful bid from
 * sendSale calls loadData again, so the whole screen refreshes. The countdown thread and
 * secondHandler share the second field, and the thread is interrupted when a new response arrives
 * or the activity is destroyed.
 */
package com.zensatix.functions.goldmoney.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.goldmoney.model.Auction;
import com.zensatix.functions.goldmoney.model.AuctionDetailBean;
import com.zensatix.functions.goldmoney.model.Users;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.RippleView;
import com.zensatix.yundong.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class NewGoldDeatilActivity extends DetailActivity {
	private TextView title, remain_time, person,  my_price, intro, gold, commodity;
	private RippleView paimai_intro, shop_message;
	private ImageView discover_img;
	private ImageButton commodity_intro;
	private String auctionURL, shopURL, shareURL, picture;
	private RippleView send_price;
	private String aid;
	private EditText input_price;
	private LinearLayout input_layout;
	private Thread thread;
	private boolean isPlay = true;
	/**
	 * The countdown thread writes this field and the UI thread reads it in secondHandler, with no
	 * locking between them.
	 */
	private int second = 0;
	private final int SECOND_END = 0;
	private final int SECOND_START = 1;
	private ArrayList<Users> userData = new ArrayList<Users>();
	private ShowUserIconAdapter userIconAdapter;
	private HorizontalListView hori_listView;
	private DisplayImageOptions options;

	/**
	 * START messages carry no value, so the handler shows whatever second holds when the message
	 * is handled. If delivery lags a tick behind, the shown number is already the decremented one.
	 */
	private Handler secondHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case SECOND_START:
					remain_time.setText(Utils.formatDuring(second));
					break;

				case SECOND_END:
					remain_time.setText("已结束");
					break;
			}
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paimai_detail);
		initLoadingWaitDialog(this);
		findView(savedInstanceState);
		initView();
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
	}

	private void findView(Bundle savedInstanceState) {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.check_type).setOnClickListener(this);
	}

	private void initView() {
		// This is the extra put by GoldListAdapter's row click. The same id is sent with every
		// detail request and bid.
		aid = getIntent().getStringExtra("aid");
		findViewById(R.id.check_type).setVisibility(View.VISIBLE);
		findViewById(R.id.choose).setVisibility(View.GONE);
		((TextView) findViewById(R.id.titlebar_title)).setText("稳稳一拍");
		discover_img = (ImageView) findViewById(R.id.discover_img);
		title = (TextView) findViewById(R.id.title);
		remain_time = (TextView) findViewById(R.id.remain_time);
		person = (TextView) findViewById(R.id.person);
		gold = (TextView) findViewById(R.id.gold);
		intro = (TextView) findViewById(R.id.intro);
		my_price = (TextView) findViewById(R.id.my_price);
		paimai_intro = (RippleView) findViewById(R.id.paimai_intro);
		shop_message = (RippleView) findViewById(R.id.shop_message);
		RippleView commoditity_intro = (RippleView) findViewById(R.id.commoditity_intro);
		commoditity_intro.setOnClickListener(this);
		paimai_intro.setOnClickListener(this);
		shop_message.setOnClickListener(this);
		send_price = (RippleView) findViewById(R.id.send_price);
		commodity = (TextView) findViewById(R.id.commodity);
		send_price.setOnClickListener(this);
		input_price = (EditText) findViewById(R.id.input_price);
		input_layout = (LinearLayout) findViewById(R.id.input_layout);
		hori_listView = (HorizontalListView) findViewById(R.id.hori_listView);
		userIconAdapter = new ShowUserIconAdapter(this, userData);
		hori_listView.setAdapter(userIconAdapter);
		// The request is made after every view is looked up, because the response handler writes
		// straight into these views.
		loadData(aid);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting makes the thread's sleep throw, so run returns without posting the end
		// message to a destroyed screen.
		if (thread != null) thread.interrupt();
	}

	/**
	 * With no network, this shows a toast and sends nothing. It is called again after every
	 * successful bid to refresh the screen; the running countdown goes on until the response
	 * starts a new one.
	 */
	private void loadData(String aid) {
		if (thread != null) {
			// isPlay is checked only once, when a countdown thread starts. initData sets it back
			// to true before starting the next thread.
			isPlay = false;
		}
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showMessage("没有网络");
		} else {
			ContentValues params = new ContentValues();
			// Latitude and longitude come from DetailActivity and go with every detail request.
			params.put("latitude", getLatitude());
			params.put("longitude", getLongitude());
			params.put("aid", aid);
			params.put("uid", PersonalInfo.getid());
			NetClient.get("getAuctionDetail", params, jsonHttpResponseHandler);
		}
	}

	PHPJsonHttpResponseHandler jsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {
		@Override
		public void onStart() {
			// The wait dialog is shown on start and hidden on finish, so it closes on failure as
			// well as on success.
			showLoadingWaitDialog();
			setLoadingWaitDialogText("加载数据...");
		}

		@Override
		public void onFinish() {
			hideLoadingWaitDialog();
		}

		@Override
		public void onFailure(int errorCode, String content) {
			ToastUtil.showMessage("" + content);
		}

		@Override
		public void onFailure(int status, Header[] h, Throwable e, JSONObject result) {
			ToastUtil.showMessage("加载数据失败" + status);
		}

		@Override
		public void onSuccess(int status, JSONObject result) {
			if (result != null) {
				Gson gson = new Gson();
				AuctionDetailBean auctionDetailBean = gson.fromJson(result
						.toString(), AuctionDetailBean.class);
				// userData is the list shared with userIconAdapter. It is cleared before initData
				// and refilled afterwards, but the adapter is notified only when the new user list
				// is non-empty.
				userData.clear();
				initData(auctionDetailBean);
				if (auctionDetailBean.getInfo().getUsers().size() > 0) {
					userData.addAll(auctionDetailBean.getInfo().getUsers());
					userIconAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	private Runnable countdown;

	/**
	 * Fills the views from one response. Each call stops the previous countdown thread and starts
	 * a new one that works on this response's bean.
	 */
	private void initData(final AuctionDetailBean detailBean) {
		shareURL = detailBean.getInfo().getShareURL();
		picture = detailBean.getInfo().getPicture();
		ImageLoader.getInstance().displayImage(detailBean.getInfo().
				getPicture(), discover_img, options);
		title.setText(detailBean.getInfo().getTitle());
		// Counts the remaining seconds down, posting each tick to the UI handler
		countdown = new Runnable() {
			@Override
			public void run() {
				if (isPlay) {
					// Surplus time wins over the info's remaining time, and each tick writes the
					// new count back. A bean that starts at 60 holds "59" after one second.
					if (detailBean.getSurplusTime() != null) {
						second = Integer.parseInt(detailBean.getSurplusTime());
					}else {
						second = Integer.parseInt(detailBean.getInfo().getRemainingTime());
					}
					while (second > 0) {
						secondHandler.obtainMessage(SECOND_START).sendToTarget();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;// 重新加载或页面已销毁：旧的倒计时停止
						}
						second--;
						detailBean.setSurplusTime(second + "");
					}
					secondHandler.obtainMessage(SECOND_END).sendToTarget();
				}
			}
		};
		// The old thread is interrupted before the new one starts, so it returns at its next sleep
		// and only the newest thread keeps lowering second.
		if (thread != null) {
			thread.interrupt();
		}
		isPlay = true;
		thread = new Thread(countdown);
		thread.start();
		person.setText(detailBean.getInfo().getTotalPerson());
		gold.setText(detailBean.getInfo().getGold());
		my_price.setText("您的出价：" + detailBean.getInfo().getMyPrice());
		intro.setText("您的前面有" + detailBean.getInfo().getBetterBill() + "位，比你价格合适");
		// Html.fromHtml renders the font tag as a coloured label. The description is appended
		// unescaped, so any markup in it is rendered too.
		String text = "<font color = '#A4AA7C' size = '30'>商品描述:</font>"+detailBean.getInfo().getDesc();
		commodity.setText(Html.fromHtml(text));
		auctionURL = detailBean.getInfo().getAuctionURL();
		shopURL = detailBean.getInfo().getShopURL();
	}

	@Override
	public void onClick(View view) {
		// Clicks that isFastDoubleClick reports as too quick are dropped, so one tap cannot send
		// two bids or open two pages.
		if (!isFastDoubleClick()) {
			Intent intent = null;
			switch (view.getId()) {
				case R.id.titlebar_back:
					finish();
					break;
				case R.id.check_type:
					showShare(shareURL, picture);
					break;
				case R.id.paimai_intro:
					intent = new Intent(this, WebViewActivity.class);
					intent.putExtra("title", "拍卖详情");
					intent.putExtra("url", auctionURL);
					startActivity(intent);
					break;
				case R.id.shop_message:
					intent = new Intent(this, WebViewActivity.class);
					intent.putExtra("title", "商家详情");
					intent.putExtra("url", shopURL);
					startActivity(intent);
					break;

				// This does the same as the paimai_intro case: same title and same auction URL.
				case R.id.commoditity_intro:
					intent = new Intent(this, WebViewActivity.class);
					intent.putExtra("title", "拍卖详情");
					intent.putExtra("url", auctionURL);
					startActivity(intent);
					break;
				case R.id.send_price:
					sendSale();
					break;
			}
		}
	}

	private void sendSale() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showMessage("没有网络");
		} else {
			ContentValues params = new ContentValues();
			params.put("aid", aid);
			params.put("uid", PersonalInfo.getid());
			// The price is sent as the raw field text. Nothing here checks that it is a number or
			// that it is non-empty.
			params.put("price", input_price.getText().toString());
			NetClient.get("auction", params, bidResponseHandler);
		}
	}

	PHPJsonHttpResponseHandler bidResponseHandler = new PHPJsonHttpResponseHandler() {
		@Override
		public void onStart() {
			showLoadingWaitDialog();
			setLoadingWaitDialogText("出价中...");

		}

		@Override
		public void onFinish() {
			hideLoadingWaitDialog();
		}

		@Override
		public void onFailure(int errorCode, String content) {
			ToastUtil.showMessage("" + content);
		}

		@Override
		public void onFailure(int status, Header[] h, Throwable e, JSONObject result) {
			ToastUtil.showMessage("加载数据失败" + status);
		}

		@Override
		public void onSuccess(int status, JSONObject result) {
			if (result != null) {
				Gson gson = new Gson();
				Auction auction = gson.fromJson(result.toString(), Auction.class);
				ToastUtil.showShort(NewGoldDeatilActivity.this, "已出价");
				// After a bid succeeds, the input is cleared and the detail is reloaded, so the
				// user's price and their rank shown by intro update from the server.
				input_price.setText("");
				loadData(aid);
			}
		}
	};

}
