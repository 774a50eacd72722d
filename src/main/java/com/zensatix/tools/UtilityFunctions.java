/*
 * Process-wide singleton holding the newly-added-activity flag, and reading the current city
 * through Global.
 */
package com.zensatix.tools;

/**
 * 全局状态
 * 
 */
public class UtilityFunctions {

	private static UtilityFunctions instance;

	/**
	 * 新建了活动，附近页面回来时刷新
	 */
	public boolean IsAddedNewAct = false;

	public static synchronized UtilityFunctions Instance() {
		if (instance == null) {
			instance = new UtilityFunctions();
		}
		return instance;
	}

	/**
	 * 定位得到的城市，没有时为上海
	 */
	public String getCity() {
		// Reads the key "global_city", so Global must be set up first.
		return Global.getParam("global_city", "上海");
	}
}
