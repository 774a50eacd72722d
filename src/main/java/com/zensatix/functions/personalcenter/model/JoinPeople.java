/*
 * Builds an activity's participant list, with its total and status, from one JSON response.
 * Missing "total" or "stat" keys give empty strings, and act is parsed from the "act" value.
 * userActs comes from the same object's "list" array through UserAct.setUserActs, whose
 * JSONException passes through.
 */
package com.zensatix.functions.personalcenter.model;

import android.util.Log;

import com.zensatix.model.ActInfo;
import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinPeople {
	public List<UserAct> userActs = new ArrayList<UserAct>();
	public String total = "";
	public ActInfo act = new ActInfo();
	public String stat = "";

	public static JoinPeople setJoinPeople(JSONObject object) throws JSONException {
		JoinPeople joinPeople = new JoinPeople();
		Log.i("CYLOG", "JoinPeople setJoinPeople "+object);
		joinPeople.total = object.optString("total");
		joinPeople.stat = object.optString("stat");
		joinPeople.act =JsonUtil.getGood(object.optString("act"), ActInfo.class);
		joinPeople.userActs = UserAct.setUserActs(object);
		return joinPeople;
	}
}
