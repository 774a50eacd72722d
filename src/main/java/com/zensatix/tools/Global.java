/*
 * Static getters and setters over one SharedPreferences kept in a static field. That field must be
 * assigned before the first call, or every method throws NullPointerException.
 */
package com.zensatix.tools;

import android.content.SharedPreferences;

/**
 * 全局的本地存储，由Application初始化
 * 
 */
public class Global {

	public static SharedPreferences sharedPreferences;

	public static String getParam(String key, String defValue) {
		return sharedPreferences.getString(key, defValue);
	}

	public static boolean getParam(String key, boolean defValue) {
		return sharedPreferences.getBoolean(key, defValue);
	}

	public static void setParam(String key, String value) {
		// commit() writes to storage before returning, so the caller waits for the write.
		sharedPreferences.edit().putString(key, value).commit();
	}

	public static void setParam(String key, boolean value) {
		sharedPreferences.edit().putBoolean(key, value).commit();
	}
}
