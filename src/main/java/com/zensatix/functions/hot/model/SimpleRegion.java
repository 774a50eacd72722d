/*
 * Turns the "list" array of a JSON object into SimpleRegion objects by deserializing each element
 * with JsonUtil.getGood, after logging the raw object.
 */
package com.zensatix.functions.hot.model;

import android.util.Log;

import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleRegion {
	public String district_name = "";

	public static List<SimpleRegion> set(JSONObject object)
			throws JSONException {
		List<SimpleRegion> regions = new ArrayList<SimpleRegion>();
		Log.i("CYLOG", "REGION= " + object);
		JSONArray list = object.getJSONArray("list");
		// An empty array, or a JSON null first element, returns an empty list; a missing "list"
		// key makes getJSONArray throw instead.
		if (!list.isNull(0)) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject jsObject = list.getJSONObject(i);
				SimpleRegion region = JsonUtil.getGood(jsObject.toString(),
						SimpleRegion.class);
				regions.add(region);
			}
		}
		return regions;
	}

}
