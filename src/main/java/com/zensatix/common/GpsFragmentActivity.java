package com.zensatix.common;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.zensatix.PartnerApplication;
import com.zensatix.tools.Global;

/**
 * 带定位信息的FragmentActivity
 * 
 */
public abstract class GpsFragmentActivity extends FragmentActivity {

	/**
	 * 纬度（文本）。getGPS 的结果存在 Global "GPS_latitude" 时用它，否则用定位客户端的坐标。
	 */
	public String getLatitude() {
		String latitude = Global.getParam("GPS_latitude", "");
		if (TextUtils.isEmpty(latitude)) {
			return String.valueOf(PartnerApplication.getBDLatitude());
		}
		return latitude;
	}

	/**
	 * 经度（文本）。getGPS 的结果存在 Global "GPS_longitude" 时用它，否则用定位客户端的坐标。
	 */
	public String getLongitude() {
		String longitude = Global.getParam("GPS_longitude", "");
		if (TextUtils.isEmpty(longitude)) {
			return String.valueOf(PartnerApplication.getBDLongitude());
		}
		return longitude;
	}
}
