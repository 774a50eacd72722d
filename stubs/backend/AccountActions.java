// Backend stand-in (not part of the app): account actions (API.md section 3).
package backend;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class AccountActions {

	static void register(Map<String, Action> actions) {
		actions.put("getGPS", AccountActions::getGPS);
	}

	/**
	 * The city whose centre is nearest the sent position. latitude/longitude are the sent
	 * position (the stand-in does no coordinate conversion); regions lists the city's districts
	 * as {"district_name"} rows, the shape the app keeps under "global_regions".
	 */
	static JsonObject getGPS(Request req) {
		double latitude = req.doubleParam("latitude", Double.NaN);
		double longitude = req.doubleParam("longitude", Double.NaN);
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return Action.fail("缺少坐标");
		}
		JsonObject nearest = null;
		double best = Double.MAX_VALUE;
		for (JsonObject city : req.store().table("cities")) {
			double distance = distance(latitude, longitude, city.get("latitude").getAsDouble(), city.get("longitude").getAsDouble());
			if (distance < best) {
				best = distance;
				nearest = city;
			}
		}
		if (nearest == null) {
			return Action.fail("无法定位城市");
		}
		JsonArray regions = new JsonArray();
		for (JsonElement name : nearest.getAsJsonArray("regions")) {
			JsonObject region = new JsonObject();
			region.add("district_name", name);
			regions.add(region);
		}
		JsonObject json = Action.ok();
		json.addProperty("city", nearest.get("name").getAsString());
		json.addProperty("latitude", String.valueOf(latitude));
		json.addProperty("longitude", String.valueOf(longitude));
		json.add("regions", regions);
		return json;
	}

	/** Distance in metres between two positions (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
