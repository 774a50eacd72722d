/*
 * Builds NearAct records from JSON replies, each pairing an ActInfo and a UserInfo with status
 * strings and a distance. Two list parsers read a "list" array and differ only in where the
 * ActInfo comes from: setNearAct maps the whole element, while setInsAct maps its nested "act"
 * text. setActDetail reads a single "info" object instead. The extra fields are copied with
 * optString, so absent keys become defaults rather than errors.
 */
package com.zensatix.functions.nearby.model;

import com.zensatix.model.ActInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearAct {

	public ActInfo act;
	
	public UserInfo user;
	
	public String state;
	
	public String ua_collect;
	
	public String ua_valid;
	
	public String ua_status;
	
	public String distance;
	
	/**
	 * Starts both references as fresh objects so a directly built NearAct has a non-null act and
	 * user; the parsers below overwrite them.
	 */
	public NearAct() {
		this.act = new ActInfo();
		this.user = new UserInfo();

	}
	
	public static List<NearAct> setNearAct(JSONObject object) throws JSONException {

		List<NearAct> nearActs = new ArrayList<NearAct>();
		
		// optJSONArray tolerates a missing "list". An absent array, an empty one, or one whose
		// first slot is null all give an empty result.
		JSONArray list = object.optJSONArray("list");
		if (null != list && !list.isNull(0)) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject jsObject = list.getJSONObject(i);
				NearAct nearAct = new NearAct();
				nearAct.act = JsonUtil.getGood(jsObject.toString(),
						ActInfo.class);
				nearAct.user = JsonUtil.getGood(
						jsObject.optString("user"), UserInfo.class);
				// The element's "valid" value is stored in state, and each missing key here
				// becomes an empty string.
				nearAct.state = jsObject.optString("valid", "");
				nearAct.ua_collect = jsObject.optString("ua_collect", "");
				nearAct.ua_valid = jsObject.optString("ua_valid", "");
				nearAct.ua_status = jsObject.optString("ua_status", "");
				nearAct.distance = jsObject.optString("distance", "");

				nearActs.add(nearAct);
			}
		}

		return nearActs;
	}

	public static List<NearAct> setInsAct(JSONObject object) throws JSONException {

		List<NearAct> nearActs = new ArrayList<NearAct>();

		// Unlike setNearAct, getJSONArray throws a JSONException when "list" is missing or not an
		// array, and that exception propagates to the caller.
		JSONArray list = object.getJSONArray("list");
		if (!list.isNull(0)) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject jsObject = list.getJSONObject(i);
				NearAct nearAct = new NearAct();
				// Here each element carries the activity under its own "act" key rather than at
				// its top level.
				nearAct.act = JsonUtil.getGood(
						jsObject.optString("act"), ActInfo.class);
				nearAct.user = JsonUtil.getGood(
						jsObject.optString("user"), UserInfo.class);
				nearAct.state = jsObject.optString("valid", "");
				nearAct.ua_collect = jsObject.optString("ua_collect", "");
				nearAct.ua_valid = jsObject.optString("ua_valid", "");
				nearAct.ua_status = jsObject.optString("ua_status", "");
				nearAct.distance = jsObject.optString("distance", "");

				nearActs.add(nearAct);
			}
		}

		return nearActs;
	}
	
	public static NearAct setActDetail(JSONObject jsObject) throws JSONException {

		NearAct nearAct = new NearAct();
			// Requires an "info" object in the reply; the activity, its user and every status
			// field are read from it.
			JSONObject info = jsObject.optJSONObject("info");
			nearAct.act = JsonUtil.getGood(info.toString(),
					ActInfo.class);
			
			nearAct.user = JsonUtil.getGood(
					info.optString("user"), UserInfo.class);
			// Missing valid, ua_collect and ua_valid default to "0" here, whereas ua_status and
			// distance default to empty text.
			nearAct.state = info.optString("valid", "0");
			nearAct.ua_collect = info.optString("ua_collect", "0");
			nearAct.ua_valid = info.optString("ua_valid", "0");
			nearAct.ua_status = info.optString("ua_status", "");
			nearAct.distance = info.optString("distance", "");
		
			return nearAct;
	}

	
}
