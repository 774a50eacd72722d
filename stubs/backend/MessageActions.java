// Backend stand-in (not part of the app): message actions (API.md section 7).
package backend;

import java.util.Map;

import com.google.gson.JsonObject;

class MessageActions {

	static void register(Map<String, Action> actions) {
		actions.put("getMyMsg", MessageActions::getMyMsg);
	}

	/** Unread message counts of uid per type: 1 join, 2 fans, 3 invite, 4 comment. */
	static JsonObject getMyMsg(Request req) {
		String uid = req.param("uid");
		int[] counts = new int[5];
		for (JsonObject msg : req.store().table("msgs")) {
			if (uid.equals(msg.get("uid").getAsString()) && "0".equals(msg.get("read").getAsString())) {
				int type = msg.get("type").getAsInt();
				if (type >= 1 && type <= 4) {
					counts[type]++;
				}
			}
		}
		JsonObject json = Action.ok();
		json.addProperty("join_total", counts[1]);
		json.addProperty("fans_total", counts[2]);
		json.addProperty("invite_total", counts[3]);
		json.addProperty("comment_total", counts[4]);
		return json;
	}
}
