/*
 * Holds the permission string constant for the Baidu location service.
 */
package com.zensatix.yundong;

public final class Manifest {
	public static final class permission {
		/** 百度地图服务权限 */
		public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
	}
}
