// Backend stand-in (not part of the app): message actions (API.md section 7).
package backend;

import static backend.Rows.text;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class MessageActions {

	static void register(Map<String, Action> actions) {
		actions.put("getMyMsg", MessageActions::getMyMsg);
		actions.put("getMsgList", MessageActions::getMsgList);
		actions.put("delMsg", MessageActions::delMsg);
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

	/**
	 * The messages of one type sent to uid, newest first, each with the sender's avatar and the
	 * activity it is about under info.aid; they count as read from now on.
	 */
	static JsonObject getMsgList(Request req) {
		String uid = req.param("uid");
		String type = req.param("type");
		JsonObject error = check(uid, type);
		if (error != null) {
			return error;
		}
		Store store = req.store();
		JsonArray list = new JsonArray();
		List<JsonObject> msgs = store.table("msgs");
		for (int i = msgs.size() - 1; i >= 0; i--) {
			JsonObject msg = msgs.get(i);
			if (!isOf(msg, uid, type)) {
				continue;
			}
			msg.addProperty("read", "1");
			String fuid = text(msg, "fuid");
			JsonObject from = store.find("users", "uid", fuid);
			JsonObject row = new JsonObject();
			row.addProperty("mid", text(msg, "mid"));
			row.addProperty("uid", uid);
			row.addProperty("fuid", fuid);
			row.addProperty("uicon", from == null ? "" : text(from, "uicon"));
			row.addProperty("type", type);
			row.addProperty("content", text(msg, "content"));
			row.addProperty("create_time", text(msg, "create_time"));
			JsonObject info = new JsonObject();
			info.addProperty("aid", text(msg, "aid"));
			row.add("info", info);
			list.add(row);
		}
		JsonObject json = Action.ok();
		json.add("list", list);
		return json;
	}

	/** Deletes every message of one type sent to uid. */
	static JsonObject delMsg(Request req) {
		String uid = req.param("uid");
		String type = req.param("type");
		JsonObject error = check(uid, type);
		if (error != null) {
			return error;
		}
		for (Iterator<JsonObject> it = req.store().table("msgs").iterator(); it.hasNext();) {
			if (isOf(it.next(), uid, type)) {
				it.remove();
			}
		}
		return Action.ok();
	}

	/** The failure for a missing user or an unknown message type, or null when both are fine. */
	private static JsonObject check(String uid, String type) {
		if (uid.isEmpty()) {
			return Action.fail("请先登录");
		}
		if (!type.matches("[1-4]")) {
			return Action.fail("消息类型不对");
		}
		return null;
	}

	private static boolean isOf(JsonObject msg, String uid, String type) {
		return uid.equals(text(msg, "uid")) && type.equals(text(msg, "type"));
	}
}
