// Backend stand-in (not part of the app): main screen, nearby activities, activity detail,
// comments and join management (API.md section 4).
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class NearbyActions {

	/** 每页条数 */
	static final int PAGE_SIZE = 10;

	/** 不返回给客户端的用户字段 */
	private static final String[] PRIVATE_USER_KEYS = {"password", "easemobpasswd", "latitude", "longitude", "inviter", "mobile"};

	static void register(Map<String, Action> actions) {
		actions.put("getCategories", NearbyActions::getCategories);
		actions.put("getNearActList", NearbyActions::getNearActList);
		actions.put("getUserList", NearbyActions::getUserList);
		actions.put("getActDetail", NearbyActions::getActDetail);
		actions.put("userJoinAct", NearbyActions::userJoinAct);
		actions.put("closeAct", NearbyActions::closeAct);
		actions.put("getCommentList", NearbyActions::getCommentList);
		actions.put("publishComment", NearbyActions::publishComment);
		actions.put("getUserInfo", NearbyActions::getUserInfo);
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
		double lat = req.doubleParam("latitude", Double.NaN);
		double lng = req.doubleParam("longitude", Double.NaN);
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
			JsonObject item = actJson(store, act);
			item.add("user", userJson(store, creator, lat, lng, ""));
			item.addProperty("valid", text(act, "valid"));
			item.addProperty("ua_status", "-1");
			item.addProperty("ua_collect", "0");
			item.addProperty("ua_valid", "0");
			item.addProperty("metres", metres(lat, lng, act, creator));
			items.add(item);
		}
		sortByDistance(items);
		for (JsonObject item : items) {
			item.addProperty("distance", distanceText(item.remove("metres").getAsDouble()));
		}
		return page(req, items);
	}

	/**
	 * Users nearest to (latitude, longitude) first. sex "9" any / "0" 男 / "1" 女; time "0" any /
	 * "1" active in the last 15 minutes / "2" 60 minutes / "3" 1 day / "4" 3 days (by updateTime).
	 * follow is "1" when uid follows the user.
	 */
	static JsonObject getUserList(Request req) {
		Store store = req.store();
		double lat = req.doubleParam("latitude", Double.NaN);
		double lng = req.doubleParam("longitude", Double.NaN);
		String sex = req.param("sex", "9");
		long[] windows = {0, 15, 60, 24 * 60, 3 * 24 * 60};
		int time = req.intParam("time", 0);
		long window = time > 0 && time < windows.length ? windows[time] * 60000 : 0;
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject user : store.table("users")) {
			if (!"9".equals(sex) && !sex.equals(text(user, "sex"))) {
				continue;
			}
			if (window > 0 && System.currentTimeMillis() - millis(text(user, "updateTime")) > window) {
				continue;
			}
			JsonObject item = userJson(store, user, lat, lng, req.param("uid"));
			item.addProperty("metres", metres(lat, lng, null, user));
			items.add(item);
		}
		sortByDistance(items);
		for (JsonObject item : items) {
			item.remove("metres");
		}
		return page(req, items);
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
		double lat = req.doubleParam("latitude", Double.NaN);
		double lng = req.doubleParam("longitude", Double.NaN);
		JsonObject sign = signUp(store, text(act, "aid"), req.param("uid"));
		JsonObject info = actJson(store, act);
		info.add("user", userJson(store, creator, lat, lng, req.param("uid")));
		info.addProperty("valid", text(act, "valid"));
		info.addProperty("ua_status", sign == null ? "-1" : text(sign, "status"));
		info.addProperty("ua_collect", "0");
		info.addProperty("ua_valid", sign == null ? "0" : "1");
		info.addProperty("distance", distanceText(metres(lat, lng, act, creator)));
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
			JsonObject author = store.find("users", "uid", text(comment, "uid"));
			JsonObject user = new JsonObject();
			user.addProperty("uid", text(comment, "uid"));
			user.addProperty("nickname", author == null ? "" : text(author, "nickname"));
			user.addProperty("uicon", author == null ? "" : text(author, "uicon"));
			JsonObject item = new JsonObject();
			item.addProperty("cid", text(comment, "cid"));
			item.addProperty("create_time", text(comment, "create_time"));
			item.addProperty("content", text(comment, "content"));
			item.add("user", user);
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
	 * The profile of uid as owner sees it: user{} (mobile only to himself, or when one of them
	 * was picked for the other's activity), photos[], follow, lastAct{}, coupon_total, auction{}.
	 */
	static JsonObject getUserInfo(Request req) {
		Store store = req.store();
		String owner = req.param("owner");
		JsonObject row = store.find("users", "uid", req.param("uid"));
		if (row == null) {
			return Action.fail("用户不存在");
		}
		String uid = text(row, "uid");
		JsonObject user = userJson(store, row, req.doubleParam("latitude", Double.NaN),
				req.doubleParam("longitude", Double.NaN), owner);
		if (uid.equals(owner) || picked(store, uid, owner) || picked(store, owner, uid)) {
			user.addProperty("mobile", text(row, "mobile"));
		}
		JsonObject lastAct = new JsonObject();
		for (JsonObject act : store.table("acts")) {
			if (uid.equals(text(act, "uid"))) {
				lastAct = actJson(store, act);
			}
		}
		JsonObject auction = new JsonObject();
		auction.addProperty("total", "0");
		auction.add("auction", new JsonObject());
		JsonObject json = Action.ok();
		json.add("user", user);
		json.add("photos", new JsonArray());
		json.addProperty("follow", user.get("follow").getAsString());
		json.add("lastAct", lastAct);
		json.addProperty("coupon_total", "0");
		json.add("auction", auction);
		return json;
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
			JsonObject user = userJson(store, row, Double.NaN, Double.NaN, "");
			user.addProperty("follow", status);
			user.addProperty("mobile", text(row, "mobile"));
			JsonObject item = sign.deepCopy();
			item.add("user", user);
			list.add(item);
		}
		JsonObject json = Action.ok();
		json.add("act", actJson(store, act));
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

	/** Whether uid was picked for one of creator's activities. */
	static boolean picked(Store store, String uid, String creator) {
		for (JsonObject sign : store.table("act_users")) {
			JsonObject act = store.find("acts", "aid", text(sign, "aid"));
			if (uid.equals(text(sign, "uid")) && "1".equals(text(sign, "status")) && act != null && creator.equals(text(act, "uid"))) {
				return true;
			}
		}
		return false;
	}

	/** The ActInfo keys of an activity with its counts; fee "0"/"1" as 免费/付费. */
	static JsonObject actJson(Store store, JsonObject act) {
		JsonObject json = act.deepCopy();
		String aid = text(act, "aid");
		int joins = 0;
		for (JsonObject sign : store.table("act_users")) {
			if (aid.equals(text(sign, "aid"))) {
				joins++;
			}
		}
		int comments = 0;
		for (JsonObject comment : store.table("comments")) {
			if (aid.equals(text(comment, "aid"))) {
				comments++;
			}
		}
		json.addProperty("join_total", String.valueOf(joins));
		json.addProperty("comment_total", String.valueOf(comments));
		json.addProperty("view_total", String.valueOf(toInt(text(act, "view_total"))));
		String fee = text(act, "fee");
		json.addProperty("fee", "0".equals(fee) ? "免费" : "1".equals(fee) ? "付费" : fee);
		JsonObject creator = store.find("users", "uid", text(act, "uid"));
		if (creator != null) {
			json.addProperty("sex", toInt(text(creator, "sex")));
		}
		return json;
	}

	/**
	 * The UserInfo keys of a user row without its private keys, plus older (age), constellation,
	 * distance from (lat, lng), updateTime as time since, counts, and follow ("1" when viewer
	 * follows the user).
	 */
	static JsonObject userJson(Store store, JsonObject row, double lat, double lng, String viewer) {
		JsonObject json = row.deepCopy();
		for (String key : PRIVATE_USER_KEYS) {
			json.remove(key);
		}
		String uid = text(row, "uid");
		String birthday = text(row, "birthday");
		if (birthday.length() >= 10) {
			Calendar now = Calendar.getInstance();
			int year = Integer.parseInt(birthday.substring(0, 4));
			int month = Integer.parseInt(birthday.substring(5, 7));
			int day = Integer.parseInt(birthday.substring(8, 10));
			int age = now.get(Calendar.YEAR) - year;
			if (now.get(Calendar.MONTH) + 1 < month || now.get(Calendar.MONTH) + 1 == month && now.get(Calendar.DAY_OF_MONTH) < day) {
				age--;
			}
			json.addProperty("older", age + "岁");
			json.addProperty("constellation", constellation(month, day));
		}
		json.addProperty("distance", distanceText(metres(lat, lng, null, row)));
		long since = millis(text(row, "updateTime"));
		if (since > 0) {
			long minutes = Math.max(0, (System.currentTimeMillis() - since) / 60000);
			json.addProperty("updateTime", minutes < 60 ? minutes + "分钟前" : minutes < 24 * 60 ? minutes / 60 + "小时前" : minutes / (24 * 60) + "天前");
		}
		int build = 0;
		for (JsonObject act : store.table("acts")) {
			if (uid.equals(text(act, "uid"))) {
				build++;
			}
		}
		int joins = 0;
		for (JsonObject sign : store.table("act_users")) {
			if (uid.equals(text(sign, "uid"))) {
				joins++;
			}
		}
		int follows = 0;
		int fans = 0;
		boolean follow = false;
		for (JsonObject f : store.table("follows")) {
			if (uid.equals(text(f, "uid"))) {
				follows++;
			}
			if (uid.equals(text(f, "ruid"))) {
				fans++;
				follow |= viewer.equals(text(f, "uid"));
			}
		}
		json.addProperty("build_total", String.valueOf(build));
		json.addProperty("join_total", String.valueOf(joins));
		json.addProperty("follow_total", String.valueOf(follows));
		json.addProperty("fans_total", String.valueOf(fans));
		json.addProperty("follow", follow ? "1" : "0");
		return json;
	}

	private static final String[] CONSTELLATIONS = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
			"狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
	/** 每月中换星座的日子（1月20日起为水瓶座……） */
	private static final int[] CONSTELLATION_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

	static String constellation(int month, int day) {
		return CONSTELLATIONS[day < CONSTELLATION_DAYS[month - 1] ? month - 1 : month];
	}

	/**
	 * Metres from (lat, lng) to the activity's position (or, when it has none or act is null,
	 * the user's); NaN when either is unknown.
	 */
	static double metres(double lat, double lng, JsonObject act, JsonObject user) {
		JsonObject at = act != null && !text(act, "latitude").isEmpty() ? act : user;
		try {
			return AccountActions.distance(lat, lng, Double.parseDouble(text(at, "latitude")), Double.parseDouble(text(at, "longitude")));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** "850m", "3.2km", or "" when unknown. */
	static String distanceText(double metres) {
		if (Double.isNaN(metres)) {
			return "";
		}
		return metres < 1000 ? Math.round(metres) + "m" : String.format("%.1fkm", metres / 1000);
	}

	/** Nearest first by the "metres" key; unknown distances last. */
	static void sortByDistance(List<JsonObject> items) {
		Collections.sort(items, Comparator.comparingDouble((JsonObject item) -> {
			double metres = item.get("metres").getAsDouble();
			return Double.isNaN(metres) ? Double.MAX_VALUE : metres;
		}));
	}

	/** Page p (1-based) of the items under "list", with "total" the number of pages. */
	static JsonObject page(Request req, List<JsonObject> items) {
		int p = Math.max(1, req.intParam("p", 1));
		JsonArray list = new JsonArray();
		for (int i = (p - 1) * PAGE_SIZE; i < Math.min(items.size(), p * PAGE_SIZE); i++) {
			list.add(items.get(i));
		}
		JsonObject json = Action.ok();
		json.addProperty("total", (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		json.add("list", list);
		return json;
	}

	/** A field as text, "" when absent or not a primitive. */
	static String text(JsonObject row, String key) {
		JsonElement value = row.get(key);
		return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
	}

	static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** "yyyy-MM-dd HH:mm:ss" as milliseconds, 0 when unreadable. */
	static long millis(String time) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
			return date.getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
