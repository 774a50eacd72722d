// Backend stand-in (not part of the app): the row builders and small helpers the action classes share.
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Table rows as the app reads them (BusInfo, ActInfo, UserInfo), and the helpers every section
 * uses: a key's text, the rows with a value, pages, distances and times.
 */
class Rows {

	/** 每页条数 */
	static final int PAGE_SIZE = 10;

	/** 不返回给客户端的用户字段（需要时调用方再补上 mobile） */
	static final String[] PRIVATE_USER_KEYS = { "password", "easemobpasswd", "latitude", "longitude", "inviter", "mobile" };

	private static final String[] CONSTELLATIONS = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
			"狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };
	/** 每月中换星座的日子（1月20日起为水瓶座……） */
	private static final int[] CONSTELLATION_DAYS = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

	// ---------------------------------------------------------------- rows as the app reads them

	/** A shops row as BusInfo, with its activity, coach and collect counts. */
	static JsonObject busInfo(Store store, JsonObject shop) {
		String bid = text(shop, "id");
		List<JsonObject> acts = rows(store, "acts", "bid", bid);
		int open = 0;
		for (JsonObject act : acts) {
			open += "1".equals(text(act, "valid")) ? 1 : 0;
		}
		int coaches = 0;
		for (JsonObject user : rows(store, "users", "coach_bid", bid)) {
			coaches += "1".equals(text(user, "isCoach")) ? 1 : 0;
		}
		JsonObject bus = shop.deepCopy();
		bus.addProperty("ing_total", String.valueOf(open));
		bus.addProperty("all_total", String.valueOf(acts.size()));
		bus.addProperty("coach_total", String.valueOf(coaches));
		bus.addProperty("collectTotal", String.valueOf(rows(store, "collects", "bid", bid).size()));
		return bus;
	}

	/** An acts row as ActInfo with its counts; fee "0"/"1" as 免费/付费 and the creator's sex. */
	static JsonObject actInfo(Store store, JsonObject act) {
		JsonObject info = act.deepCopy();
		String aid = text(act, "aid");
		info.addProperty("join_total", String.valueOf(rows(store, "act_users", "aid", aid).size()));
		info.addProperty("comment_total", String.valueOf(rows(store, "comments", "aid", aid).size()));
		info.addProperty("view_total", String.valueOf(toInt(text(act, "view_total"))));
		String fee = text(act, "fee");
		info.addProperty("fee", "0".equals(fee) ? "免费" : "1".equals(fee) ? "付费" : fee);
		JsonObject creator = store.find("users", "uid", text(act, "uid"));
		if (creator != null) {
			info.addProperty("sex", toInt(text(creator, "sex")));
		}
		return info;
	}

	/**
	 * A users row as UserInfo: no private keys (nor empty height / weight, which the edit page
	 * would read as 0), plus older (age), constellation, distance from the request's position,
	 * updateTime as time since, the counts from the tables, charm (flowers received), level, and
	 * follow ("1" when viewer follows the user; "" names no viewer).
	 */
	static JsonObject userInfo(Request req, JsonObject row, String viewer) {
		Store store = req.store();
		String uid = text(row, "uid");
		JsonObject user = row.deepCopy();
		for (String key : PRIVATE_USER_KEYS) {
			user.remove(key);
		}
		for (String key : new String[] { "height", "weight" }) {
			if (text(row, key).isEmpty()) {
				user.remove(key);
			}
		}
		int age = age(text(row, "birthday"));
		user.addProperty("older", age < 0 ? "" : age + "岁");
		user.addProperty("constellation", constellation(text(row, "birthday")));
		user.addProperty("distance", distanceText(metres(req, row)));
		long since = millis(text(row, "updateTime"));
		if (since > 0) {
			long minutes = Math.max(0, (System.currentTimeMillis() - since) / 60000);
			user.addProperty("updateTime", minutes < 60 ? minutes + "分钟前" : minutes < 24 * 60 ? minutes / 60 + "小时前" : minutes / (24 * 60) + "天前");
		}
		Set<String> acts = new LinkedHashSet<String>();
		int finished = 0;
		for (JsonObject act : rows(store, "acts", "uid", uid)) {
			acts.add(text(act, "aid"));
			finished += "0".equals(text(act, "valid")) ? 1 : 0;
		}
		int built = acts.size();
		for (JsonObject join : rows(store, "act_users", "uid", uid)) {
			acts.add(text(join, "aid"));
		}
		int charm = rows(store, "flowers", "to", uid).size();
		user.addProperty("collect_total", String.valueOf(rows(store, "collects", "uid", uid).size()));
		user.addProperty("build_total", String.valueOf(built));
		user.addProperty("\uFB01nished_total", String.valueOf(finished));
		user.addProperty("join_total", String.valueOf(acts.size()));
		user.addProperty("photo_total", String.valueOf(rows(store, "photos", "uid", uid).size()));
		user.addProperty("follow_total", String.valueOf(rows(store, "follows", "uid", uid).size()));
		user.addProperty("fans_total", String.valueOf(rows(store, "follows", "ruid", uid).size()));
		user.addProperty("coupon_total", String.valueOf(rows(store, "coupons", "uid", uid).size()));
		user.addProperty("gold", text(row, "gold").isEmpty() ? "0" : text(row, "gold"));
		user.addProperty("charm", String.valueOf(charm));
		user.addProperty("level", "Lv" + (1 + charm / 10));
		user.addProperty("follow", !viewer.isEmpty() && follows(store, viewer, uid) ? "1" : "0");
		if (text(row, "isCoach").isEmpty()) {
			user.addProperty("isCoach", "0");
		}
		return user;
	}

	/** {uid, nickname, uicon} of the user uid; nickname and uicon "" when there is no such user. */
	static JsonObject brief(Store store, String uid) {
		JsonObject row = store.find("users", "uid", uid);
		JsonObject user = new JsonObject();
		user.addProperty("uid", uid);
		user.addProperty("nickname", text(row, "nickname"));
		user.addProperty("uicon", text(row, "uicon"));
		return user;
	}

	static boolean follows(Store store, String uid, String ruid) {
		for (JsonObject follow : rows(store, "follows", "uid", uid)) {
			if (ruid.equals(text(follow, "ruid"))) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- lists

	/** The rows of the table whose key has the value. */
	static List<JsonObject> rows(Store store, String table, String key, String value) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		synchronized (store) {
			for (JsonObject row : store.table(table)) {
				if (value.equals(text(row, key))) {
					found.add(row);
				}
			}
		}
		return found;
	}

	/** Page p (1-based, size rows) of the items under "list", "total" the number of pages. */
	static JsonObject page(List<JsonObject> items, int p, int size) {
		p = Math.max(1, p);
		JsonArray list = new JsonArray();
		for (int i = (p - 1) * size; i < items.size() && i < p * size; i++) {
			list.add(items.get(i));
		}
		JsonObject json = Action.ok();
		json.addProperty("total", (items.size() + size - 1) / size);
		json.add("list", list);
		return json;
	}

	/** Page p of the request (PAGE_SIZE rows); no p is page 1. */
	static JsonObject page(Request req, List<JsonObject> items) {
		return page(items, req.intParam("p", 1), PAGE_SIZE);
	}

	/** Page p of the request; a request without p gets every item (total 1, or 0 when none). */
	static JsonObject pageOrAll(Request req, List<JsonObject> items) {
		return req.param("p").isEmpty() ? page(items, 1, Math.max(1, items.size())) : page(req, items);
	}

	/**
	 * The items by "score" highest first, then by "metres" nearest first (unknown last); both
	 * keys are removed.
	 */
	static List<JsonObject> ranked(List<JsonObject> items) {
		List<JsonObject> sorted = new ArrayList<JsonObject>(items);
		sorted.sort(Comparator.comparingInt((JsonObject item) -> -item.get("score").getAsInt())
				.thenComparingDouble(item -> {
					double metres = item.get("metres").getAsDouble();
					return Double.isNaN(metres) ? Double.MAX_VALUE : metres;
				}));
		for (JsonObject item : sorted) {
			item.remove("score");
			item.remove("metres");
		}
		return sorted;
	}

	// ---------------------------------------------------------------- values

	/** Metres from the sent position to the row's latitude/longitude; NaN when either is unknown. */
	static double metres(Request req, JsonObject row) {
		try {
			return AccountActions.distance(req.doubleParam("latitude", Double.NaN), req.doubleParam("longitude", Double.NaN),
					Double.parseDouble(text(row, "latitude")), Double.parseDouble(text(row, "longitude")));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** "850m", "3.2km", or "" when unknown. */
	static String distanceText(double metres) {
		if (Double.isNaN(metres)) {
			return "";
		}
		return metres < 1000 ? Math.round(metres) + "m" : String.format(Locale.US, "%.1fkm", metres / 1000);
	}

	/** The value of the key as text, "" when absent, null or not a primitive (or row is null). */
	static String text(JsonObject row, String key) {
		JsonElement value = row == null ? null : row.get(key);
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
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** Whole years since the birthday "yyyy-MM-dd", or -1 when it is not such a date (or is to come). */
	static int age(String birthday) {
		Calendar born = birthday(birthday);
		if (born == null) {
			return -1;
		}
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
				|| now.get(Calendar.MONTH) == born.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		return age;
	}

	/** The star sign of the birthday "yyyy-MM-dd", "" when it is not such a date. */
	static String constellation(String birthday) {
		Calendar born = birthday(birthday);
		if (born == null) {
			return "";
		}
		int month = born.get(Calendar.MONTH);
		return CONSTELLATIONS[born.get(Calendar.DAY_OF_MONTH) < CONSTELLATION_DAYS[month] ? month : month + 1];
	}

	private static Calendar birthday(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		try {
			Date date = format.parse(text);
			Calendar born = Calendar.getInstance();
			born.setTime(date);
			return born.after(Calendar.getInstance()) ? null : born;
		} catch (ParseException e) {
			return null;
		}
	}
}
