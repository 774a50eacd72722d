/*
 * Shows one user's profile fetched from the getUserInfo endpoint. onCreate sets up the layout and
 * the wait dialog, then findViews reads the "userid" extra and calls loadData. loadData sends the
 * viewer's location, the target uid and the viewer's own id. The shared handler fills portrait,
 * name, age with constellation, intro and mobile on success, and passes the photo array to
 * UserImage.set.
 */
package com.zensatix.functions.nearby.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.personalcenter.model.UserImage;
import com.zensatix.model.PersonalInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LookMoreActivity extends DetailActivity {


	private DisplayImageOptions options;
	/**
	 * Replaced in findViews by the "userid" extra, which may be null.
	 */
	String userid = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lookmore);
		initLoadingWaitDialog(this);
		findViews(savedInstanceState);

	}

	private void findViews(Bundle savedInstanceState) {
		 
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();


		userid = getIntent().getStringExtra("userid");
		Log.i("Lookmore", "user.id has=" + userid);
		// A null id only shows a toast; loadData still runs and sends it.
		if (userid == null)
			ToastUtil.showMessage("数据解析错误！");

		loadData();
		
	}

	/**
	 * One handler is shared by every request from this screen. Its onStart needs the dialog that
	 * onCreate initialises before findViews.
	 */
	PHPJsonHttpResponseHandler jsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {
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
		public void onFailure(int statusCode, String responseString) { // 请求失败时回调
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
		public void onSuccess(int statusCode, JSONObject response) {

			JSONArray photos = response.optJSONArray("photos");
			UserImage.set(photos);
			JSONObject jUser = response.optJSONObject("user");
			UserInfo user = UserInfo.setUser(jUser);
			Log.i("Lookmore", "response=" + response);

			ImageView portrait = (ImageView) findViewById(R.id.portrait);
			Log.i("Lookmore", "responseuser=" + user.uicon);
			// When uicon is null, the portrait keeps the image from the layout.
			if (user.uicon != null) {
				ImageLoader.getInstance().displayImage(user.uicon, portrait,
						options);
			}

			((TextView) findViewById(R.id.name)).setText(user.nickname);
			((TextView) findViewById(R.id.info)).setText(user.older + " "
					+ user.constellation);
			((TextView) findViewById(R.id.intro)).setText(user.intro);
			((TextView) findViewById(R.id.mobile)).setText(user.mobile);

		}

	};

	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showMessage("没有网络");
		} else {

			ContentValues params = new ContentValues();
			params.put("latitude", getLatitude());
			params.put("longitude", getLongitude());
			params.put("uid", userid);
			params.put("owner", PersonalInfo.getid());
			// photoNum is sent as 0 in every request made here.
			params.put("photoNum", 0);

			NetClient.get("getUserInfo", params, jsonHttpResponseHandler);
		}
	}

	@Override
	public void onClick(View v) {
		if (!isFastDoubleClick()) {

			switch (v.getId()) {
			case R.id.titlebar_back:
				finish();
				break;

			}
		}
	}

}
