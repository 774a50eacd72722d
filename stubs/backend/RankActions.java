// Backend stand-in (not part of the app): rankings (API.md section 10).
package backend;

import static backend.Rows.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class RankActions {

	static void register(Map<String, Action> actions) {
		actions.put("getCharmRankList", RankActions::getCharmRankList);
		actions.put("getInviteRankList", RankActions::getInviteRankList);
	}

	/**
	 * Users ranked by type, highest first (ties: older account first), users scoring 0 left out:
	 * 0 魅力 = flowers received, 1 人气 = fans, 2 活跃 = activities created, 3 邀请 = users who
	 * registered with them as inviter. p (1-based) and limit (default 10) page the list; total is
	 * the page count; list holds flat user rows with distance from latitude/longitude.
	 */
	static JsonObject getCharmRankList(Request req) {
		Store store = req.store();
		Map<String, Integer> scores;
		switch (req.param("type")) {
		case "0":
			scores = count(store.table("flowers"), "to", null);
			break;
		case "1":
			scores = count(store.table("follows"), "ruid", null);
			break;
		case "2":
			scores = count(store.table("acts"), "uid", null);
			break;
		case "3":
			scores = count(store.table("users"), "inviter", null);
			break;
		default:
			return Action.fail("排行类型错误");
		}
		JsonArray list = new JsonArray();
		JsonObject json = page(store, scores, req.intParam("p", 1), req.intParam("limit", 10));
		for (JsonElement user : json.getAsJsonArray("list")) {
			list.add(userRow(req, user.getAsJsonObject()));
		}
		json.add("list", list);
		return json;
	}

	/**
	 * Inviters ranked by the users who registered with them as inviter, highest first; date
	 * ("yyyy-MM") counts only users who registered in that month, none = all time. Ten a page
	 * (p, 1-based); total is the page count; list items are {"user":{...}}.
	 */
	static JsonObject getInviteRankList(Request req) {
		String date = req.param("date");
		if (!date.isEmpty() && !date.matches("\\d{4}-\\d{2}")) {
			return Action.fail("日期格式错误");
		}
		Store store = req.store();
		JsonObject json = page(store, count(store.table("users"), "inviter", date.isEmpty() ? null : date + "-"),
				req.intParam("p", 1), 10);
		JsonArray list = new JsonArray();
		for (JsonElement user : json.getAsJsonArray("list")) {
			JsonObject item = new JsonObject();
			item.add("user", userRow(req, user.getAsJsonObject()));
			list.add(item);
		}
		json.add("list", list);
		return json;
	}

	/**
	 * Rows per value of key (rows whose create_time starts with since, when given); an absent or
	 * empty value is not counted.
	 */
	private static Map<String, Integer> count(List<JsonObject> rows, String key, String since) {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (JsonObject row : rows) {
			String value = text(row, key);
			if (value.isEmpty() || since != null && !text(row, "create_time").startsWith(since)) {
				continue;
			}
			Integer n = counts.get(value);
			counts.put(value, n == null ? 1 : n + 1);
		}
		return counts;
	}

	/** The users that have a score, highest first, cut to page p: {"status","total","list"}. */
	private static JsonObject page(Store store, final Map<String, Integer> scores, int p, int limit) {
		List<JsonObject> ranked = new ArrayList<JsonObject>();
		for (JsonObject user : store.table("users")) {
			if (scores.containsKey(text(user, "uid"))) {
				ranked.add(user);
			}
		}
		// users 表按注册先后排列，排序稳定，同分时先注册的在前
		ranked.sort((a, b) -> scores.get(text(b, "uid")) - scores.get(text(a, "uid")));
		return Rows.page(ranked, p, limit < 1 ? 10 : limit);
	}

	/**
	 * A user as the lists show it (see {@link Rows#userInfo}), follow "0": the request names no
	 * viewer.
	 */
	private static JsonObject userRow(Request req, JsonObject user) {
		return Rows.userInfo(req, user, "");
	}
}
