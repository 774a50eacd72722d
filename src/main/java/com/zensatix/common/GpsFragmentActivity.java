/*
 * Offers fragment-hosting activities the same text coordinates as GpsActivity. It shares
 * GpsActivity.position, so both kinds of screen read the same stored keys and fall back in the
 * same way.
 */
package com.zensatix.common;

import android.support.v4.app.FragmentActivity;

import com.zensatix.PartnerApplication;

/**
 * 带定位信息的FragmentActivity
 * 
 */
public abstract class GpsFragmentActivity extends FragmentActivity {

	/**
	 * 纬度（文本）。getGPS 的结果存在 Global "GPS_latitude" 时用它，否则用定位客户端的坐标。
	 */
	public String getLatitude() {
		return GpsActivity.position("GPS_latitude", PartnerApplication.getBDLatitude());
	}

	/**
	 * 经度（文本）。getGPS 的结果存在 Global "GPS_longitude" 时用它，否则用定位客户端的坐标。
	 */
	public String getLongitude() {
		return GpsActivity.position("GPS_longitude", PartnerApplication.getBDLongitude());
	}
}
