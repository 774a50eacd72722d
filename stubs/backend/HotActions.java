// Backend stand-in (not part of the app): hot venues and users (API.md section 6), the user list
// that the nearby page shares (section 4), following users (section 9) and coupons.
package backend;

import static backend.Rows.busInfo;
import static backend.Rows.actInfo;
import static backend.Rows.userInfo;
import static backend.Rows.follows;
import static backend.Rows.rows;
import static backend.Rows.pageOrAll;
import static backend.Rows.ranked;
import static backend.Rows.metres;
import static backend.Rows.distanceText;
import static backend.Rows.text;
import static backend.Rows.toInt;
import static backend.Rows.millis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Venue, user-list, follow and coupon actions. Table "coupons" holds the Coupon keys {id, uid,
 * aid, bid, title, startTime, endTime}: a row with uid "" is an offer of venue bid, a row with a
 * uid is a coupon that user holds. Lists are 10 rows a page, "total" the number of pages; a
 * request without p gets every row.
 */
class HotActions {

	static void register(Map<String, Action> actions) {
		actions.put("getHotList", HotActions::getHotList);
		actions.put("getShopDetail", HotActions::getShopDetail);
		actions.put("collectShop", HotActions::collectShop);
		actions.put("getShopActList", HotActions::getShopActList);
		actions.put("getShopCoachList", HotActions::getShopCoachList);
		actions.put("getUserList", HotActions::getUserList);
		actions.put("userFollow", HotActions::userFollow);
		actions.put("cancelFollow", HotActions::cancelFollow);
		actions.put("getCouponDetail", HotActions::getCouponDetail);
	}

	/**
	 * Venues of the city (all cities when city is empty), narrowed by regions (a district name)
	 * and title (a sport among the venue's categories), or, when uid is sent, the venues uid
	 * collected. order "1" nearest first | "2" most current offers | "3" most coaches | "4" most
	 * activities, ties nearest first. Items are flat BusInfo plus distance.
	 */
	static JsonObject getHotList(Request req) {
		Store store = req.store();
		String city = req.param("city");
		String region = req.param("regions");
		String sport = req.param("title");
		String uid = req.param("uid");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject shop : store.table("shops")) {
			if (!city.isEmpty() && !city.equals(text(shop, "city"))
					|| !region.isEmpty() && !inRegion(shop, region)
					|| !sport.isEmpty() && !text(shop, "categories").contains(sport)
					|| !uid.isEmpty() && !collected(store, uid, text(shop, "id"))) {
				continue;
			}
			JsonObject item = busInfo(store, shop);
			double metres = metres(req, shop);
			item.addProperty("metres", metres);
			item.addProperty("distance", distanceText(metres));
			switch (req.param("order", "1")) {
			case "2":
				item.addProperty("score", venueCoupons(store, text(shop, "id")).size());
				break;
			case "3":
				item.addProperty("score", toInt(text(item, "coach_total")));
				break;
			case "4":
				item.addProperty("score", toInt(text(item, "all_total")));
				break;
			default:
				item.addProperty("score", 0);
			}
			items.add(item);
		}
		return pageOrAll(req, ranked(items));
	}

	/**
	 * info: the venue as BusInfo with its counts; collect "1" when uid collected it; collectTotal;
	 * lastCoupon: the venue's newest offer that has not ended (absent when none).
	 */
	static JsonObject getShopDetail(Request req) {
		Store store = req.store();
		JsonObject shop = store.find("shops", "id", req.param("bid"));
		if (shop == null) {
			return Action.fail("场馆不存在");
		}
		String bid = text(shop, "id");
		JsonObject info = busInfo(store, shop);
		JsonObject json = Action.ok();
		json.add("info", info);
		json.addProperty("collect", collected(store, req.param("uid"), bid) ? "1" : "0");
		json.addProperty("collectTotal", text(info, "collectTotal"));
		List<JsonObject> coupons = venueCoupons(store, bid);
		if (!coupons.isEmpty()) {
			json.add("lastCoupon", coupons.get(coupons.size() - 1).deepCopy());
		}
		return json;
	}

	/** status "1": uid collects venue bid; "0": uid takes it out of the collection. */
	static JsonObject collectShop(Request req) {
		Store store = req.store();
		String uid = req.param("uid");
		String bid = req.param("bid");
		if (uid.isEmpty()) {
			return Action.fail("请先登录");
		}
		if (store.find("users", "uid", uid) == null) {
			return Action.fail("用户不存在");
		}
		if (store.find("shops", "id", bid) == null) {
			return Action.fail("场馆不存在");
		}
		boolean collected = collected(store, uid, bid);
		switch (req.param("status")) {
		case "1":
			if (collected) {
				return Action.fail("你已经收藏过该场馆");
			}
			JsonObject collect = new JsonObject();
			collect.addProperty("uid", uid);
			collect.addProperty("bid", bid);
			store.table("collects").add(collect);
			return Action.ok();
		case "0":
			if (!collected) {
				return Action.fail("你还没有收藏该场馆");
			}
			synchronized (store) {
				store.table("collects").removeIf(row -> uid.equals(text(row, "uid")) && bid.equals(text(row, "bid")));
			}
			return Action.ok();
		default:
			return Action.fail("收藏状态不对");
		}
	}

	/**
	 * The activities at venue bid, newest first: type 1 all, type 2 the open ones. Items {act{},
	 * user{creator}, valid, ua_collect, ua_valid, ua_status, distance}; the request names no
	 * viewer, so ua_status is "-1" (not signed up) and ua_collect / ua_valid "0".
	 */
	static JsonObject getShopActList(Request req) {
		Store store = req.store();
		JsonObject shop = store.find("shops", "id", req.param("bid"));
		if (shop == null) {
			return Action.fail("场馆不存在");
		}
		String type = req.param("type", "1");
		if (!"1".equals(type) && !"2".equals(type)) {
			return Action.fail("活动类型不对");
		}
		List<JsonObject> acts = new ArrayList<JsonObject>(rows(store, "acts", "bid", text(shop, "id")));
		Collections.reverse(acts);
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject act : acts) {
			if ("2".equals(type) && !"1".equals(text(act, "valid"))) {
				continue;
			}
			JsonObject item = new JsonObject();
			item.add("act", actInfo(store, act));
			JsonObject creator = store.find("users", "uid", text(act, "uid"));
			if (creator != null) {
				item.add("user", userInfo(req, creator, ""));
			}
			item.addProperty("valid", text(act, "valid"));
			item.addProperty("ua_collect", "0");
			item.addProperty("ua_valid", "0");
			item.addProperty("ua_status", "-1");
			item.addProperty("distance", distanceText(metres(req, act)));
			items.add(item);
		}
		return pageOrAll(req, items);
	}

	/** The coaches of venue bid, nearest first, as {"user":{...}} with follow as uid sees it. */
	static JsonObject getShopCoachList(Request req) {
		Store store = req.store();
		JsonObject shop = store.find("shops", "id", req.param("bid"));
		if (shop == null) {
			return Action.fail("场馆不存在");
		}
		List<JsonObject> coaches = new ArrayList<JsonObject>();
		for (JsonObject user : rows(store, "users", "coach_bid", text(shop, "id"))) {
			if ("1".equals(text(user, "isCoach"))) {
				JsonObject row = userInfo(req, user, req.param("uid"));
				row.addProperty("metres", metres(req, user));
				row.addProperty("score", 0);
				coaches.add(row);
			}
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject coach : ranked(coaches)) {
			JsonObject item = new JsonObject();
			item.add("user", coach);
			items.add(item);
		}
		return pageOrAll(req, items);
	}

	/**
	 * Users as flat UserInfo, for the nearby page (uid = viewer, no order) and the hot page
	 * (order, identity). sex "9" any | "0" 男 | "1" 女; time "0" any | "1" active in the last 15
	 * minutes | "2" 60 minutes | "3" 1 day | "4" 3 days (by updateTime); identity "9" any | "1"
	 * coaches | "0" others; order "0" (or none) nearest first | "1" most charm (flowers received) |
	 * "2" most activities created or joined | "3" most coupons held, ties nearest first. follow is
	 * "1" when uid follows the user.
	 */
	static JsonObject getUserList(Request req) {
		Store store = req.store();
		String sex = req.param("sex", "9");
		String identity = req.param("identity", "9");
		long[] minutes = { 0, 15, 60, 24 * 60, 3 * 24 * 60 };
		int time = req.intParam("time", 0);
		long window = time > 0 && time < minutes.length ? minutes[time] * 60000 : 0;
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject user : store.table("users")) {
			String uid = text(user, "uid");
			String coach = "1".equals(text(user, "isCoach")) ? "1" : "0";
			if (!"9".equals(sex) && !sex.equals(text(user, "sex"))
					|| ("0".equals(identity) || "1".equals(identity)) && !identity.equals(coach)
					|| window > 0 && System.currentTimeMillis() - millis(text(user, "updateTime")) > window) {
				continue;
			}
			JsonObject item = userInfo(req, user, req.param("uid"));
			item.addProperty("metres", metres(req, user));
			switch (req.param("order", "0")) {
			case "1":
				item.addProperty("score", toInt(text(item, "charm")));
				break;
			case "2":
				item.addProperty("score", rows(store, "acts", "uid", uid).size() + rows(store, "act_users", "uid", uid).size());
				break;
			case "3":
				item.addProperty("score", rows(store, "coupons", "uid", uid).size());
				break;
			default:
				item.addProperty("score", 0);
			}
			items.add(item);
		}
		return pageOrAll(req, ranked(items));
	}

	/** uid follows ruid; ruid gets a fans message. */
	static JsonObject userFollow(Request req) {
		Store store = req.store();
		String uid = req.param("uid");
		String ruid = req.param("ruid");
		JsonObject error = checkFollow(store, uid, ruid);
		if (error != null) {
			return error;
		}
		if (follows(store, uid, ruid)) {
			return Action.fail("你已经关注了TA");
		}
		JsonObject follow = new JsonObject();
		follow.addProperty("uid", uid);
		follow.addProperty("ruid", ruid);
		follow.addProperty("create_time", Store.now());
		store.table("follows").add(follow);
		store.message("2", ruid, uid, "", text(store.find("users", "uid", uid), "nickname") + " 关注了你");
		return Action.ok();
	}

	/** uid stops following ruid. */
	static JsonObject cancelFollow(Request req) {
		Store store = req.store();
		String uid = req.param("uid");
		String ruid = req.param("ruid");
		JsonObject error = checkFollow(store, uid, ruid);
		if (error != null) {
			return error;
		}
		if (!follows(store, uid, ruid)) {
			return Action.fail("你还没有关注TA");
		}
		synchronized (store) {
			store.table("follows").removeIf(row -> uid.equals(text(row, "uid")) && ruid.equals(text(row, "ruid")));
		}
		return Action.ok();
	}

	/** info: the coupon cid (Coupon keys). */
	static JsonObject getCouponDetail(Request req) {
		JsonObject coupon = req.store().find("coupons", "id", req.param("cid"));
		if (coupon == null) {
			return Action.fail("优惠券不存在");
		}
		JsonObject json = Action.ok();
		json.add("info", coupon.deepCopy());
		return json;
	}

	// ---------------------------------------------------------------- helpers

	/** The failure for a follow request that names nobody, an unknown user or oneself; else null. */
	private static JsonObject checkFollow(Store store, String uid, String ruid) {
		if (uid.isEmpty()) {
			return Action.fail("请先登录");
		}
		if (store.find("users", "uid", uid) == null || store.find("users", "uid", ruid) == null) {
			return Action.fail("用户不存在");
		}
		if (uid.equals(ruid)) {
			return Action.fail("不能关注自己");
		}
		return null;
	}

	static boolean collected(Store store, String uid, String bid) {
		for (JsonObject collect : rows(store, "collects", "uid", uid)) {
			if (bid.equals(text(collect, "bid"))) {
				return true;
			}
		}
		return false;
	}

	/** The offers of venue bid that have not ended, oldest first. */
	static List<JsonObject> venueCoupons(Store store, String bid) {
		List<JsonObject> coupons = new ArrayList<JsonObject>();
		String now = Store.now();
		for (JsonObject coupon : rows(store, "coupons", "bid", bid)) {
			if (text(coupon, "uid").isEmpty() && text(coupon, "endTime").compareTo(now) >= 0) {
				coupons.add(coupon);
			}
		}
		return coupons;
	}

	/** Whether the venue's regions (JSON-array text, or a plain name) name the district. */
	private static boolean inRegion(JsonObject shop, String district) {
		String regions = text(shop, "regions");
		try {
			for (JsonElement name : JsonParser.parseString(regions).getAsJsonArray()) {
				if (district.equals(name.getAsString())) {
					return true;
				}
			}
			return false;
		} catch (RuntimeException e) {
			return district.equals(regions);
		}
	}
}
