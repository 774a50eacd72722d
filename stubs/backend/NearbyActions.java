// Backend stand-in (not part of the app): main screen, nearby activities, activity detail,
// comments and join management (API.md section 4).
package backend;

import static backend.Rows.actInfo;
import static backend.Rows.userInfo;
import static backend.Rows.brief;
import static backend.Rows.page;
import static backend.Rows.ranked;
import static backend.Rows.distanceText;
import static backend.Rows.text;
import static backend.Rows.toInt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class NearbyActions {

	static void register(Map<String, Action> actions) {
		actions.put("getCategories", NearbyActions::getCategories);
		actions.put("getNearActList", NearbyActions::getNearActList);
		actions.put("getActDetail", NearbyActions::getActDetail);
		actions.put("userJoinAct", NearbyActions::userJoinAct);
		actions.put("closeAct", NearbyActions::closeAct);
		actions.put("getCommentList", NearbyActions::getCommentList);
		actions.put("publishComment", NearbyActions::publishComment);
		actions.put("getActUserList", NearbyActions::getActUserList);
		actions.put("saveActJoiners", NearbyActions::saveActJoiners);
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

	/**
	 * Open activities, nearest to (latitude, longitude) first. Filters: sex "1" 男 / "2" 女 (the
	 * creator's), time "1" today / "2" tomorrow / "3" the day after (act_time's date), title the
	 * sport. Items: the ActInfo keys, user{creator}, valid, ua_* (the request names no viewer, so
	 * ua_status is "-1") and distance.
	 */
	static JsonObject getNearActList(Request req) {
		Store store = req.store();
		String sex = req.param("sex");
		String time = req.param("time");
		String title = req.param("title");
		String day = "";
		if (!time.isEmpty()) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(time) - 1);
			day = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject act : store.table("acts")) {
			JsonObject creator = store.find("users", "uid", text(act, "uid"));
			if (!"1".equals(text(act, "valid")) || creator == null) {
				continue;
			}
			if (!sex.isEmpty() && !String.valueOf(Integer.parseInt(sex) - 1).equals(text(creator, "sex"))) {
				continue;
			}
			if (!day.isEmpty() && !text(act, "act_time").startsWith(day)) {
				continue;
			}
			if (!title.isEmpty() && !title.equals(text(act, "title"))) {
				continue;
			}
			JsonObject item = actInfo(store, act);
			item.add("user", userInfo(req, creator, ""));
			item.addProperty("valid", text(act, "valid"));
			item.addProperty("ua_status", "-1");
			item.addProperty("ua_collect", "0");
			item.addProperty("ua_valid", "0");
			double metres = metres(req, act, creator);
			item.addProperty("distance", distanceText(metres));
			item.addProperty("metres", metres);
			item.addProperty("score", 0);
			items.add(item);
		}
		return page(req, ranked(items));
	}

	/**
	 * info: the activity (ActInfo keys) with user{creator}, valid, ua_status of uid ("-1" not
	 * signed up, else the act_users status), ua_collect, ua_valid and distance. Each call counts
	 * as a view.
	 */
	static JsonObject getActDetail(Request req) {
		Store store = req.store();
		JsonObject act = store.find("acts", "aid", req.param("aid"));
		if (act == null) {
			return Action.fail("活动不存在");
		}
		JsonObject creator = store.find("users", "uid", text(act, "uid"));
		if (creator == null) {
			return Action.fail("活动发起者不存在");
		}
		act.addProperty("view_total", String.valueOf(toInt(text(act, "view_total")) + 1));
		JsonObject sign = signUp(store, text(act, "aid"), req.param("uid"));
		JsonObject info = actInfo(store, act);
		info.add("user", userInfo(req, creator, req.param("uid")));
		info.addProperty("valid", text(act, "valid"));
		info.addProperty("ua_status", sign == null ? "-1" : text(sign, "status"));
		info.addProperty("ua_collect", "0");
		info.addProperty("ua_valid", sign == null ? "0" : "1");
		info.addProperty("distance", distanceText(metres(req, act, creator)));
		JsonObject json = Action.ok();
		json.add("info", info);
		return json;
	}

	/** type "1" signs uid up for the open activity aid (telling its creator), "0" cancels. */
	static JsonObject userJoinAct(Request req) {
		Store store = req.store();
		String uid = req.param("uid");
		JsonObject act = store.find("acts", "aid", req.param("aid"));
		JsonObject user = store.find("users", "uid", uid);
		if (act == null || user == null) {
			return Action.fail("活动不存在");
		}
		String aid = text(act, "aid");
		JsonObject sign = signUp(store, aid, uid);
		if ("0".equals(req.param("type"))) {
			if (sign == null) {
				return Action.fail("您还没有报名");
			}
			store.table("act_users").remove(sign);
			return Action.ok();
		}
		if (!"1".equals(text(act, "valid"))) {
			return Action.fail("活动已结束");
		}
		if (uid.equals(text(act, "uid"))) {
			return Action.fail("不能报名自己发起的活动");
		}
		if (sign != null) {
			return Action.fail("您已经报名了");
		}
		sign = new JsonObject();
		sign.addProperty("id", store.nextId("act_users"));
		sign.addProperty("aid", aid);
		sign.addProperty("uid", uid);
		sign.addProperty("status", "0");
		sign.addProperty("create_time", Store.now());
		store.table("act_users").add(sign);
		store.message("1", text(act, "uid"), uid, aid,
				"<b>" + text(user, "nickname") + "</b> 报名了你的活动「" + text(act, "title") + "」");
		return Action.ok();
	}

	/** The creator uid ends the activity aid. */
	static JsonObject closeAct(Request req) {
		JsonObject act = req.store().find("acts", "aid", req.param("aid"));
		if (act == null) {
			return Action.fail("活动不存在");
		}
		if (!text(act, "uid").equals(req.param("uid"))) {
			return Action.fail("只有发起者可以关闭活动");
		}
		act.addProperty("valid", "0");
		return Action.ok();
	}

	/** The comments of aid, newest first, each with user{uid, nickname, uicon}. */
	static JsonObject getCommentList(Request req) {
		Store store = req.store();
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject comment : store.table("comments")) {
			if (!text(comment, "aid").equals(req.param("aid"))) {
				continue;
			}
			JsonObject item = new JsonObject();
			item.addProperty("cid", text(comment, "cid"));
			item.addProperty("create_time", text(comment, "create_time"));
			item.addProperty("content", text(comment, "content"));
			item.add("user", brief(store, text(comment, "uid")));
			items.add(0, item);
		}
		return page(req, items);
	}

	/** uid comments on aid; the creator gets a message unless it is his own comment. */
	static JsonObject publishComment(Request req) {
		Store store = req.store();
		String uid = req.param("uid");
		String content = req.param("content").trim();
		JsonObject act = store.find("acts", "aid", req.param("aid"));
		JsonObject user = store.find("users", "uid", uid);
		if (act == null || user == null) {
			return Action.fail("活动不存在");
		}
		if (content.isEmpty()) {
			return Action.fail("评论内容不能为空");
		}
		JsonObject comment = new JsonObject();
		comment.addProperty("cid", store.nextId("comments"));
		comment.addProperty("aid", text(act, "aid"));
		comment.addProperty("uid", uid);
		comment.addProperty("content", content);
		comment.addProperty("create_time", Store.now());
		store.table("comments").add(comment);
		if (!uid.equals(text(act, "uid"))) {
			store.message("4", text(act, "uid"), uid, text(act, "aid"),
					"<b>" + text(user, "nickname") + "</b> 评论了你的活动「" + text(act, "title") + "」：" + content);
		}
		return Action.ok();
	}

	/**
	 * For the creator uid: act{} and the sign-ups of aid with the status asked ("0" candidates,
	 * "1" picked), each {id, uid, aid, status, user{}}; user.follow marks a picked one, and
	 * user.mobile is there for the SMS the app sends to those it picks.
	 */
	static JsonObject getActUserList(Request req) {
		Store store = req.store();
		JsonObject act = store.find("acts", "aid", req.param("aid"));
		if (act == null) {
			return Action.fail("活动不存在");
		}
		if (!text(act, "uid").equals(req.param("uid"))) {
			return Action.fail("只有发起者可以管理报名");
		}
		String status = req.param("status", "0");
		JsonArray list = new JsonArray();
		for (JsonObject sign : store.table("act_users")) {
			JsonObject row = store.find("users", "uid", text(sign, "uid"));
			if (!text(sign, "aid").equals(text(act, "aid")) || !status.equals(text(sign, "status")) || row == null) {
				continue;
			}
			JsonObject user = userInfo(req, row, "");
			user.addProperty("follow", status);
			user.addProperty("mobile", text(row, "mobile"));
			JsonObject item = sign.deepCopy();
			item.add("user", user);
			list.add(item);
		}
		JsonObject json = Action.ok();
		json.add("act", actInfo(store, act));
		json.add("list", list);
		return json;
	}

	/**
	 * The creator uid picks sign-ups of aid: uids is "<act_users id>_<uid>" joined by commas. The
	 * picked ones may not exceed person_total.
	 */
	static JsonObject saveActJoiners(Request req) {
		Store store = req.store();
		JsonObject act = store.find("acts", "aid", req.param("aid"));
		if (act == null) {
			return Action.fail("活动不存在");
		}
		if (!text(act, "uid").equals(req.param("uid"))) {
			return Action.fail("只有发起者可以管理报名");
		}
		List<JsonObject> picks = new ArrayList<JsonObject>();
		for (String pair : req.param("uids").split(",")) {
			String[] parts = pair.split("_");
			JsonObject sign = store.find("act_users", "id", parts[0]);
			if (parts.length != 2 || sign == null || !parts[1].equals(text(sign, "uid")) || !text(sign, "aid").equals(text(act, "aid"))) {
				return Action.fail("报名者不存在");
			}
			picks.add(sign);
		}
		int picked = 0;
		for (JsonObject sign : store.table("act_users")) {
			if (text(sign, "aid").equals(text(act, "aid")) && "1".equals(text(sign, "status")) && !picks.contains(sign)) {
				picked++;
			}
		}
		if (picked + picks.size() > toInt(text(act, "person_total"))) {
			return Action.fail("活动人数超过限制");
		}
		for (JsonObject sign : picks) {
			sign.addProperty("status", "1");
		}
		return Action.ok();
	}

	/** The act_users row of uid for aid, or null. */
	static JsonObject signUp(Store store, String aid, String uid) {
		for (JsonObject sign : store.table("act_users")) {
			if (aid.equals(text(sign, "aid")) && uid.equals(text(sign, "uid"))) {
				return sign;
			}
		}
		return null;
	}

	/**
	 * Metres from the sent position to the activity's (or, when it has none, its creator's); NaN
	 * when either is unknown.
	 */
	static double metres(Request req, JsonObject act, JsonObject creator) {
		return Rows.metres(req, text(act, "latitude").isEmpty() ? creator : act);
	}
}
