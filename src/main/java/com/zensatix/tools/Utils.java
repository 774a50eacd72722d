/*
 * Static helpers: a network check through ConnectivityManager, and a duration formatter for
 * countdown text.
 */
package com.zensatix.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 工具方法
 * 
 */
public class Utils {

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 倒计时文字：秒数转成 "1天02时03分04秒"，不足一天时不显示天
	 */
	public static String formatDuring(int seconds) {
		// Example: 93784 s gives 1 day, 2 h, 3 min and 4 s, so "1天02时03分04秒". 59 s gives
		// "00时00分59秒".
		int days = seconds / (60 * 60 * 24);
		int hours = seconds % (60 * 60 * 24) / (60 * 60);
		int minutes = seconds % (60 * 60) / 60;
		int secs = seconds % 60;
		String time = String.format("%02d时%02d分%02d秒", hours, minutes, secs);
		if (days > 0) {
			return days + "天" + time;
		}
		return time;
	}
}
