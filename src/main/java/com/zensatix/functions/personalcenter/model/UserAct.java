/*
 * Represents one user's participation record with nested activity, bus and user objects, parsed
 * from JSON in two shapes. setUserAct reads "list" as a single object using strict getters, while
 * setUserActs reads "list" as an array using lenient optString getters. The nested objects start
 * as empty instances, so readers can use them before any parsing.
 */
package com.zensatix.functions.personalcenter.model;

import android.util.Log;

import com.zensatix.model.ActInfo;
import com.zensatix.model.BusInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAct {
	public String id;
	public String uid;
	public String aid;
	public String type;
	public String status;
	public String valid;
	public String bid;
	public String distance;
	public ActInfo act = new ActInfo();
	public BusInfo bus = new BusInfo();
	public UserInfo user = new UserInfo();
	/**
	 * Neither parser touches this flag; it starts false.
	 */
	public boolean select = false;

	/**
	 * getString throws on any missing key. The exception is caught and logged, so the caller gets
	 * a partly filled object: the fields read before the failure, plus the nested objects from the
	 * field initialisers.
	 */
	public static UserAct setUserAct(JSONObject object) {
		UserAct userAct = new UserAct();
		try {
			JSONObject jsObject = object.getJSONObject("list");
			userAct.id = jsObject.getString("id");
			userAct.uid = jsObject.getString("uid");
			userAct.aid = jsObject.getString("aid");
			userAct.type = jsObject.getString("type");
			userAct.status = jsObject.getString("status");
			userAct.valid = jsObject.getString("valid");
			userAct.bid = jsObject.getString("bid");
			userAct.distance = jsObject.getString("distance");
			userAct.act =JsonUtil.getGood(jsObject.optString("act"), ActInfo.class);
			userAct.bus = JsonUtil.getGood(jsObject.optString("bus"), BusInfo.class);
			userAct.user = JsonUtil.getGood(jsObject.optString("user"), UserInfo.class);
			// Replaces a null result from getGood with an empty instance, so the nested objects
			// stay non-null on this path.
			if(userAct.act==null)userAct.act = new ActInfo();
			if(userAct.bus==null)userAct.bus = new BusInfo();
			if(userAct.user==null)userAct.user = new UserInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userAct;
	}
	
	public static List<UserAct> setUserActs(JSONObject object) throws JSONException {
		List<UserAct> userActs = new ArrayList<UserAct>();
		JSONArray list = object.optJSONArray("list");
		// A missing "list", or one whose first slot is null or absent (such as an empty array),
		// yields an empty list.
		if(list==null||list.isNull(0))return userActs;
		for(int i = 0;i < list.length();i++){
			JSONObject jsObject = list.getJSONObject(i);
			UserAct userAct = new UserAct();
			// optString gives an empty string for a missing key, so a record with absent fields
			// does not stop the loop.
			userAct.id = jsObject.optString("id");
			userAct.uid = jsObject.optString("uid");
			userAct.aid = jsObject.optString("aid");
			userAct.type = jsObject.optString("type");
			userAct.status = jsObject.optString("status");
			userAct.valid = jsObject.optString("valid");
			userAct.bid = jsObject.optString("bid");
			userAct.distance = jsObject.optString("distance");
			Log.i("CYLOG", "jsObject.optString(user):"+jsObject.optString("user"));
			if(jsObject.optString("user")!=null)
				userAct.user = JsonUtil.getGood(jsObject.optString("user"), UserInfo.class);
			if(jsObject.optString("act")!=null)
				userAct.act = JsonUtil.getGood(jsObject.optString("act"), ActInfo.class);
			if(jsObject.optString("bus")!=null)
				userAct.bus = JsonUtil.getGood(jsObject.optString("bus"), BusInfo.class);
			userActs.add(userAct);
		}
		return userActs;
	}
}
