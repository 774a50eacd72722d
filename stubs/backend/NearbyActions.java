// Backend stand-in (not part of the app): main screen, nearby activities, activity detail,
// comments and join management (API.md section 4).
package backend;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class NearbyActions {

	static void register(Map<String, Action> actions) {
		actions.put("getCategories", NearbyActions::getCategories);
	}

	/** list: the sport names, in table order. */
	static JsonObject getCategories(Request req) {
		JsonArray list = new JsonArray();
		for (JsonObject category : req.store().table("categories")) {
			list.add(category.get("name"));
		}
		JsonObject json = Action.ok();
		json.add("list", list);
		return json;
	}
}
