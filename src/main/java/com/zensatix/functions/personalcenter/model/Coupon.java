/*
 * A plain coupon record parsed from JSON via JsonUtil.getGood; setCoupon returns null for a null
 * object instead of parsing it.
 */
package com.zensatix.functions.personalcenter.model;

import com.zensatix.tools.JsonUtil;

import org.json.JSONObject;

public class Coupon {

	public String id = "";
	public String uid = "";
	public String aid = "";
	public String bid = "";
	public String title = "";
	public String startTime = "";
	public String endTime = "";

	public static Coupon setCoupon(JSONObject object) {
		return object == null ? null : JsonUtil.getGood(object.toString(), Coupon.class);
	}
}
