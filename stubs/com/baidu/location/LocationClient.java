// Stand-in for the Baidu location SDK's LocationClient. The position comes from the system
// properties "location.latitude" / "location.longitude" (default: 上海 31.2304 / 121.4737).
package com.baidu.location;

import android.content.Context;

public class LocationClient {

	private double latitude;
	private double longitude;

	public LocationClient(Context context) {
		requestLocation();
	}

	/**
	 * 重新定位：再次读取位置设置
	 */
	public void requestLocation() {
		// Baidu's client reports later to listeners; here the values change at once.
		latitude = Double.parseDouble(System.getProperty("location.latitude", "31.2304"));
		longitude = Double.parseDouble(System.getProperty("location.longitude", "121.4737"));
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
