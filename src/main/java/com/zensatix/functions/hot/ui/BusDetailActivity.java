/*
 * Shows a venue's detail screen, first from the BusInfo and distance passed in the Intent, then
 * again after a "getShopDetail" request returns the server's info, favourite flag, favourite count
 * and latest coupon. The hotBus field and the collect flag are shared state: updateUI reads both,
 * the detail handler overwrites them, and collectOrNot flips collect after a successful toggle.
 * Clicks dispatch to dialing, map lookup, the favourite toggle and activity or coach lists keyed
 * by the venue id.
 */
package com.zensatix.functions.hot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.hot.model.HotBus;
import com.zensatix.functions.personalcenter.CouponActivity;
import com.zensatix.functions.personalcenter.UserListActivity;
import com.zensatix.functions.personalcenter.model.Coupon;
import com.zensatix.model.BusInfo;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场馆详情
 * 
 */
public class BusDetailActivity extends DetailActivity {

	/**
	 * Current venue; set from the Intent in findViews, then replaced by the parsed server info.
	 */
	HotBus hotBus = new HotBus();
	/**
	 * "1" means the venue is favourited, and any other value means it is not; this drives both the
	 * toggle request and the title-bar label.
	 */
	String collect = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_busdetail);
		findViews(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Taps that isFastDoubleClick flags are ignored.
		if (isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.titlebar_favour:
			collectOrNot();
			break;
		case R.id.address:
			goToAddress();
			break;
		case R.id.phone:
			// Dialing is skipped when the venue has no telephone text.
			if (hotBus.bus != null
					&& !"".equals(hotBus.bus.telephone)) {
				goToPhone();
			}
			break;
		case R.id.ing_total:
			// The ongoing and all-activities rows open the same screen with the venue id and
			// differ only in the title extra.
			Intent intent = new Intent(this, HotBusActActivity.class);
			intent.putExtra("bid", hotBus.bus.id);
			intent.putExtra("title", "进行中的活动");
			startActivity(intent);
			break;
		case R.id.all_total:
			Intent in = new Intent(this, HotBusActActivity.class);
			in.putExtra("bid", hotBus.bus.id);
			in.putExtra("title", "全部活动");
			startActivity(in);
			break;
		case R.id.coach_total:
			goToCoashList();
			break;
		default:
			break;
		}
	}

	private void goToCoashList() {
		String bid = hotBus.bus.id;
		// A null or empty id shows a busy toast instead of opening the coach list.
		if (TextUtils.isEmpty(bid)) {
			ToastUtil.showMessage("服务器正忙,请稍后重试");
			return;
		}
		startActivity(new Intent(this, UserListActivity.class).putExtra("type",
				UserListActivity.TYPE_USER_BUS_COASH).putExtra("title", "教练")
				.putExtra("bid", bid));
	}

	private void collectOrNot() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			return;
		}
		ContentValues params = new ContentValues();
		params.put("uid", PersonalInfo.getid());
		params.put("bid", hotBus.bus.id);
		// Sends the opposite of the current state: with collect "1" it sends status "0" to
		// unfavourite, otherwise "1".
		params.put("status", "1".equals(collect) ? "0" : "1");
		NetClient.get("collectShop", params,
				new PHPJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, String responseString) {
						ToastUtil.showMessage("" + responseString);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Log.i("CYLOG", "onFailure=" + statusCode);
						ToastUtil.showMessage("加载数据失败" + statusCode);
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						// The message is chosen from the old collect value, so this must run
						// before the flip below.
						ToastUtil
								.showMessage("1".equals(collect) ? "取消收藏成功！"
										: "收藏关注成功");
						// The flip happens only on success, so after a failed request the label
						// and flag still match the server's last answer.
						collect = "1".equals(collect) ? "0" : "1";
						((TextView) findViewById(R.id.titlebar_favour)
								.findViewWithTag("txt"))
								.setText(("1".equals(collect) ? "取消收藏" : "收藏"));
					}
				});
	}

	protected void findViews(Bundle savedInstanceState) {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.titlebar_favour).setOnClickListener(this);
		findViewById(R.id.titlebar_share).setOnClickListener(this);
		findViewById(R.id.address).setOnClickListener(this);
		findViewById(R.id.phone).setOnClickListener(this);
		findViewById(R.id.ing_total).setOnClickListener(this);
		findViewById(R.id.all_total).setOnClickListener(this);
		findViewById(R.id.coach_total).setOnClickListener(this);
		// The Intent must carry a "bus" parcelable, because both updateUI and loadData dereference
		// hotBus.bus. The Intent data is drawn immediately, and the network refresh follows.
		Intent intent = getIntent();
		hotBus.bus = intent.getParcelableExtra("bus");
		hotBus.distance = intent.getStringExtra("distance");
		updateUI();
		loadData();
	}

	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showMessage("没有网络");
			return;
		}
		ContentValues params = new ContentValues();
		params.put("latitude", getLatitude());
		params.put("longitude", getLongitude());
		params.put("uid", PersonalInfo.getid());
		params.put("bid", hotBus.bus.id);
		NetClient.get("getShopDetail", params, jsonHttpResponseHandler);
	}

	/**
	 * Handles the "getShopDetail" response; it updates collect before updateUI so that the
	 * favourite label is redrawn correctly.
	 */
	PHPJsonHttpResponseHandler jsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {

		@Override
		public void onStart() {
		}

		@Override
		public void onFinish() {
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
		public void onSuccess(int statusCode, JSONObject response) {
			Log.i("CYLOG", "bus response=" + response);
			// collect falls back to "0" when the response lacks it.
			collect = response.optString("collect", "0");
			Coupon coupon = null;
			// The coupon is parsed first, so a missing "info" object still lets the coupon block
			// below run, while updateUI is skipped and the Intent data stays on screen.
			try {
				coupon = Coupon.setCoupon(response
						.optJSONObject("lastCoupon"));
				hotBus.bus = BusInfo.setBus(response.getJSONObject("info"));
				// A top-level collectTotal overrides the one inside info; when it is absent, the
				// value that setBus produced is kept.
				hotBus.bus.collectTotal = response.optString("collectTotal", hotBus.bus.collectTotal);
				updateUI();

			} catch (JSONException e) {
			}
			final View couponLayout = findViewById(R.id.lastCoupon);
			// With no coupon or an empty coupon id, the block is hidden and nothing else is bound.
			if (coupon == null || TextUtils.isEmpty(coupon.id)) {
				couponLayout.setVisibility(View.GONE);
				return;
			} else {
				couponLayout.setOnClickListener(BusDetailActivity.this);
				couponLayout.setVisibility(View.VISIBLE);
			}
			TextView coupo_content = (TextView) findViewById(R.id.coupo_content);
			// For example, a title "A" with dates s and e shows as "A", a blank line, then the
			// start-time line and the end-time line.
			coupo_content.setText(coupon.title + "\n\n开始时间："
					+ coupon.startTime + "\n结束时间：" + coupon.endTime);
			// The id is copied into a final local so the anonymous listener can capture it.
			final String cid = coupon.id;
			findViewById(R.id.coupon_detail).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if ("".equals(cid)) {
								ToastUtil.showMessage("服务器正忙");
							} else {
								startActivity(new Intent(
										BusDetailActivity.this,
										CouponActivity.class).putExtra("cid",
										cid));
							}
						}
					});
		}

	};

	/**
	 * Rebinds every detail view from hotBus and collect; it runs once with the Intent data and
	 * again after the server reply.
	 */
	private void updateUI() {
		ImageView portrait = (ImageView) findViewById(R.id.portrait);
		ImageView star = (ImageView) findViewById(R.id.star);
		TextView busName = (TextView) findViewById(R.id.bus_name);
		TextView avg_price = (TextView) findViewById(R.id.avg_price);
		TextView regions = (TextView) findViewById(R.id.regions);
		TextView distance = (TextView) findViewById(R.id.distance);

		// Images are cached in memory and on disk, rotated by EXIF orientation and drawn with
		// corners rounded to radius 10.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
		ImageLoader.getInstance().displayImage(hotBus.bus.photo_url, portrait,
				options);
		ImageLoader.getInstance().displayImage(hotBus.bus.rating_img, star,
				options);
		busName.setText(hotBus.bus.name);
		avg_price.setText("￥" + hotBus.bus.avg_price + "/人");

		try {
			// If regions holds JSON array text such as ["A","B"], it is shown as "A B " with a
			// trailing space; text that does not parse as an array is shown unchanged by the
			// catch.
			JSONArray jsonArray = new JSONArray(hotBus.bus.regions);
			String reg = "";
			for (int i = 0; i < jsonArray.length(); i++) {
				reg += jsonArray.optString(i) + " ";
			}
			regions.setText(reg);
		} catch (JSONException e) {
			regions.setText(hotBus.bus.regions);
		}

		distance.setText(hotBus.distance);
		// INVISIBLE rather than GONE keeps the row's space when the distance is null or empty.
		findViewById(R.id.ll).setVisibility(
				TextUtils.isEmpty(hotBus.distance) ? View.INVISIBLE
						: View.VISIBLE);

		View address = findViewById(R.id.address);
		View phone = findViewById(R.id.phone);
		View ing_total = findViewById(R.id.ing_total);
		View all_total = findViewById(R.id.all_total);
		View coach_total = findViewById(R.id.coach_total);
		// Each row's label is the child view tagged "txt" inside that row.
		View favor_total = findViewById(R.id.favor_total);
		((TextView) address.findViewWithTag("txt")).setText("地址："
				+ hotBus.bus.address);
		((TextView) phone.findViewWithTag("txt")).setText("电话："
				+ hotBus.bus.telephone);
		((TextView) ing_total.findViewWithTag("txt")).setText("进行中的活动("
				+ hotBus.bus.ing_total + ")");
		((TextView) all_total.findViewWithTag("txt")).setText("全部("
				+ hotBus.bus.all_total + ")");
		((TextView) coach_total.findViewWithTag("txt")).setText("教练("
				+ hotBus.bus.coach_total + ")");
		((TextView) favor_total.findViewWithTag("txt")).setText("收藏过该场馆的用户("
				+ hotBus.bus.collectTotal + ")");
		((TextView) findViewById(R.id.titlebar_favour).findViewWithTag("txt"))
				.setText(("1".equals(collect) ? "取消收藏" : "收藏"));
	}

	/**
	 * 调用手机拨号功能
	 */
	private void goToPhone() {
		// Uri.encode escapes characters such as spaces or '#' in the number; ACTION_DIAL only
		// opens the dialer with the number filled in.
		Uri uri = Uri.parse("tel:" + Uri.encode(hotBus.bus.telephone));
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		startActivity(intent);
	}

	/**
	 * 调用三方地图导航
	 */
	private void goToAddress() {
		try {
			// A geo query searches for the address text; if no app can handle it, startActivity
			// throws and the code falls back to a web map URL, then to a toast if that fails too.
			Uri mUri = Uri.parse("geo:0,0?q=" + hotBus.bus.address);
			Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
			startActivity(mIntent);
		} catch (Exception e) {
			try {
				Uri uri = Uri.parse("http://map.baidu.com/?newmap=1&ie=utf-8&s=s&wd="
						+ hotBus.bus.address);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} catch (Exception e1) {
				ToastUtil.showMessage("没有可以查看地图的应用!");
			}
		}
	}
}
