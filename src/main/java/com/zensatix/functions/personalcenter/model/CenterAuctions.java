/*
 * Wraps a total count and one auction parsed from JSON; when parsing yields null, setCenterAuction
 * falls back to a default instance with total "0" and an empty auction.
 */
package com.zensatix.functions.personalcenter.model;

import com.zensatix.tools.JsonUtil;

import org.json.JSONObject;

public class CenterAuctions {
	public String total = "0";
	public CenterAuction auction = new CenterAuction();

	public static CenterAuctions setCenterAuction(JSONObject object) {
		CenterAuctions auction = JsonUtil.getGood(object.toString(), CenterAuctions.class);
		if(auction==null)auction = new CenterAuctions();
		return auction;	
		}
}
