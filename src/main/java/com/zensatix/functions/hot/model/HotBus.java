/*
 * Parses a JSON object's "list" array into HotBus entries, each holding a BusInfo deserialized
 * from the whole array element plus that element's "distance" string.
 */
package com.zensatix.functions.hot.model;

import com.zensatix.model.BusInfo;
import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotBus {
	public BusInfo bus = new BusInfo();
	public String distance = "";

	public static List<HotBus> setHotBus(JSONObject object)
			throws JSONException {
		List<HotBus> hotBuses = new ArrayList<HotBus>();
		JSONArray list = object.getJSONArray("list");
		// An empty array, or one whose first element is JSON null, yields an empty list because
		// isNull(0) is true; a missing "list" key throws from getJSONArray.
		if (list != null && !list.isNull(0)) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject jsObject = list.getJSONObject(i);
				HotBus hotBus = new HotBus();
				hotBus.bus = JsonUtil.getGood(jsObject.toString(),
						BusInfo.class);
				// optString gives "" when the element has no distance.
				hotBus.distance = jsObject.optString("distance");
				hotBuses.add(hotBus);
			}
		}
		return hotBuses;
	}
}
