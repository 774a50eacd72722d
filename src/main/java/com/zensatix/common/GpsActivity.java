/*
 * Gives activities their coordinates as text, preferring the values that getGPS stored in Global
 * and falling back to the location client's reading.
 */
package com.zensatix.common;

import android.app.Activity;
import android.text.TextUtils;

import com.zensatix.PartnerApplication;
import com.zensatix.tools.Global;

/**
 * 带定位信息的Activity
 * 
 */
public abstract class GpsActivity extends Activity {

	/**
	 * 纬度（文本）。getGPS 的结果存在 Global "GPS_latitude" 时用它，否则用定位客户端的坐标。
	 */
	public String getLatitude() {
		return position("GPS_latitude", PartnerApplication.getBDLatitude());
	}

	/**
	 * 经度（文本）。getGPS 的结果存在 Global "GPS_longitude" 时用它，否则用定位客户端的坐标。
	 */
	public String getLongitude() {
		return position("GPS_longitude", PartnerApplication.getBDLongitude());
	}

	/** The coordinate getGPS stored under key, else the one the location client reports. */
	static String position(String key, double located) {
		String stored = Global.getParam(key, "");
		// An empty stored value falls back to the client, so before any getGPS answer and without
		// a client the result is "0.0", from String.valueOf(0.0).
		return TextUtils.isEmpty(stored) ? String.valueOf(located) : stored;
	}
}
