/*
 * Starts the getGPS request, then picks the next screen from the login state and finishes itself,
 * all in the same onCreate, so this screen never waits for the network. The response handler is an
 * anonymous class created in a static method, so it holds no reference to the activity and writes
 * only to Global.
 */
package com.zensatix.functions;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zensatix.PartnerApplication;
import com.zensatix.common.BaseActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.personalcenter.account.LoginActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.Global;
import com.zensatix.tools.NetClient;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动页。
 * Asks getGPS for the city and its districts and opens the next screen at once: MainActivity
 * when signed in, LoginActivity otherwise. The getGPS answer is stored whenever it arrives, also
 * after this screen has finished; without an answer the stored values stay as they were.
 */
public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// The request sends only the coordinates the location client already holds. Just after
		// process start these can still be 0, and 0 is sent as is.
		loadCityData();

		Intent intent;
		if (PersonalInfo.isLogin()) {
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		// Finishing here takes the start screen off the back stack, so pressing back on the next
		// screen does not return to it.
		finish();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 根据定位获取城市和区域：city 存为 "global_city"，regions（[{"district_name":..}]）存为
	 * "global_regions" {"list":[..]}，坐标存为 GPS_latitude / GPS_longitude。
	 * Empty or missing values do not overwrite what is stored. Failures are silent.
	 */
	private static void loadCityData() {
		ContentValues params = new ContentValues();
		params.put("latitude", PartnerApplication.getBDLatitude());
		params.put("longitude", PartnerApplication.getBDLongitude());
		params.put("gps", "baidu");
		NetClient.get("getGPS", params, new PHPJsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				String city = response.optString("city");
				if (!TextUtils.isEmpty(city)) {
					Global.setParam("global_city", city);
				}
				String latitude = response.optString("latitude");
				String longitude = response.optString("longitude");
				// The two coordinates are stored only as a pair from the same answer, so
				// GpsActivity never reads a latitude from one answer with a longitude from
				// another.
				if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
					Global.setParam("GPS_latitude", latitude);
					Global.setParam("GPS_longitude", longitude);
				}
				JSONArray regions = response.optJSONArray("regions");
				if (regions != null) {
					// JSONObject.put declares JSONException, so it is wrapped here. If put fails,
					// the regions stored earlier stay in place.
					try {
						JSONObject json = new JSONObject();
						json.put("list", regions);
						Global.setParam("global_regions", json.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, String responseString) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}
		});
	}
}
