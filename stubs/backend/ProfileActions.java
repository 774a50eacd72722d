// Backend stand-in (not part of the app): personal center and profile (API.md section 9).
package backend;

import static backend.Rows.PAGE_SIZE;
import static backend.Rows.actInfo;
import static backend.Rows.busInfo;
import static backend.Rows.follows;
import static backend.Rows.rows;
import static backend.Rows.page;
import static backend.Rows.metres;
import static backend.Rows.distanceText;
import static backend.Rows.text;
import static backend.Rows.age;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Profile actions (saveUserIcon, shared with registration, is in AccountActions). Besides the
 * shared tables they keep "photos" {pid, uid, title, path, type "edit", valid "1", create_time}:
 * a user's album pictures, their bytes in {@link Store#files}.
 * Lists are 10 rows a page, newest first; "total" is the number of pages.
 */
class ProfileActions {

	static void register(Map<String, Action> actions) {
		actions.put("getUserInfo", ProfileActions::getUserInfo);
		actions.put("inviteUser", ProfileActions::inviteUser);
		actions.put("sendFlower", ProfileActions::sendFlower);
		actions.put("getUserListByUid", ProfileActions::getUserListByUid);
		actions.put("getUserActList", ProfileActions::getUserActList);
		actions.put("modifyUserInfo", ProfileActions::modifyUserInfo);
		actions.put("applyBeCoach", ProfileActions::applyBeCoach);
		actions.put("cancelCoach", ProfileActions::cancelCoach);
		// uploadPhoto2 也用于活动图片（type act，PublishActions 先注册），这里只接管 type edit
		final Action other = actions.get("uploadPhoto2");
		actions.put("uploadPhoto2", req -> "edit".equals(req.param("type")) ? uploadPhoto(req)
				: other != null ? other.handle(req) : Action.fail("不支持的图片类型"));
	}

	/**
	 * The profile of uid as owner sees it: user (with its counts), photos (photoNum newest),
	 * follow, inviteRank, lastAct, lastCollectShop, coupon_total / lastCoupon, auction.
	 */
	static JsonObject getUserInfo(Request req) {
		Store store = req.store();
		JsonObject row = store.find("users", "uid", req.param("uid"));
		if (row == null) {
			return Action.fail("用户不存在");
		}
		String uid = req.param("uid");
		String owner = req.param("owner");
		JsonObject json = Action.ok();
		JsonObject user = userInfo(req, row);
		// 手机号只给本人，或活动中选中了对方的一方（查看更多）
		if (uid.equals(owner) || picked(store, uid, owner) || picked(store, owner, uid)) {
			user.addProperty("mobile", text(row, "mobile"));
		}
		json.add("user", user);
		JsonArray photos = new JsonArray();
		List<JsonObject> mine = newestFirst(rows(store, "photos", "uid", uid));
		for (int i = 0; i < mine.size() && i < req.intParam("photoNum", 0); i++) {
			photos.add(mine.get(i).deepCopy());
		}
		json.add("photos", photos);
		json.addProperty("follow", follows(store, owner, uid) ? "1" : "0");
		json.addProperty("inviteRank", String.valueOf(inviteRank(store, uid)));
		List<JsonObject> built = newestFirst(rows(store, "acts", "uid", uid));
		json.add("lastAct", built.isEmpty() ? new JsonObject() : actInfo(store, built.get(0)));
		List<JsonObject> collects = newestFirst(rows(store, "collects", "uid", uid));
		for (JsonObject collect : collects) {
			JsonObject shop = shop(store, collect.get("bid").getAsString());
			if (shop != null) {
				JsonObject last = new JsonObject();
				last.add("bus", busInfo(store, shop));
				json.add("lastCollectShop", last);
				break;
			}
		}
		List<JsonObject> coupons = newestFirst(rows(store, "coupons", "uid", uid));
		json.addProperty("coupon_total", String.valueOf(coupons.size()));
		if (!coupons.isEmpty()) {
			json.add("lastCoupon", coupons.get(0).deepCopy());
		}
		// 参加过竞拍的数量和最近一次竞拍的拍品
		Set<String> autoIds = new LinkedHashSet<String>();
		for (JsonObject bid : newestFirst(rows(store, "bids", "uid", uid))) {
			autoIds.add(bid.get("autoId").getAsString());
		}
		JsonObject auction = new JsonObject();
		auction.addProperty("total", String.valueOf(autoIds.size()));
		if (!autoIds.isEmpty()) {
			JsonObject item = store.find("auctions", "autoId", autoIds.iterator().next());
			if (item != null) {
				auction.add("auction", item.deepCopy());
			}
		}
		json.add("auction", auction);
		return json;
	}

	/** owner invites uid to do sports; uid gets an invite message. */
	static JsonObject inviteUser(Request req) {
		Store store = req.store();
		JsonObject owner = store.find("users", "uid", req.param("owner"));
		JsonObject user = store.find("users", "uid", req.param("uid"));
		if (owner == null || user == null) {
			return Action.fail("用户不存在");
		}
		if (owner == user) {
			return Action.fail("不能邀请自己");
		}
		JsonObject invite = new JsonObject();
		invite.addProperty("owner", req.param("owner"));
		invite.addProperty("uid", req.param("uid"));
		invite.addProperty("create_time", Store.now());
		store.table("invites").add(invite);
		store.message("3", req.param("uid"), req.param("owner"), "", owner.get("nickname").getAsString() + "邀请你一起运动");
		return Action.ok();
	}

	/** uid gives a flower to "to"; the flowers a user got make its charm. */
	static JsonObject sendFlower(Request req) {
		Store store = req.store();
		JsonObject from = store.find("users", "uid", req.param("uid"));
		JsonObject to = store.find("users", "uid", req.param("to"));
		if (from == null || to == null) {
			return Action.fail("用户不存在");
		}
		if (from == to) {
			return Action.fail("不能给自己送花");
		}
		JsonObject flower = new JsonObject();
		flower.addProperty("uid", req.param("uid"));
		flower.addProperty("to", req.param("to"));
		flower.addProperty("create_time", Store.now());
		store.table("flowers").add(flower);
		to.addProperty("flower_total", rows(store, "flowers", "to", req.param("to")).size());
		return Action.ok();
	}

	/** type 0: the users uid follows; type 1: uid's fans. Items {"user":{...}} as owner sees them. */
	static JsonObject getUserListByUid(Request req) {
		Store store = req.store();
		String uid = req.param("uid");
		if (store.find("users", "uid", uid) == null) {
			return Action.fail("用户不存在");
		}
		String type = req.param("type");
		if (!"0".equals(type) && !"1".equals(type)) {
			return Action.fail("列表类型不对");
		}
		List<JsonObject> users = new ArrayList<JsonObject>();
		for (JsonObject follow : newestFirst(rows(store, "follows", "0".equals(type) ? "uid" : "ruid", uid))) {
			JsonObject user = store.find("users", "uid", follow.get("0".equals(type) ? "ruid" : "uid").getAsString());
			if (user != null) {
				JsonObject item = new JsonObject();
				item.add("user", userInfo(req, user));
				users.add(item);
			}
		}
		return page(req, users);
	}

	/**
	 * type 1: open activities uid created; 2: ended activities uid created or signed up for;
	 * 3: activities uid signed up for; 4: venues uid collected ({"bus":{...}}, with "page" = the
	 * number of rows before this page).
	 */
	static JsonObject getUserActList(Request req) {
		Store store = req.store();
		String uid = req.param("uid");
		if (store.find("users", "uid", uid) == null) {
			return Action.fail("用户不存在");
		}
		String type = req.param("type");
		List<JsonObject> items = new ArrayList<JsonObject>();
		if ("4".equals(type)) {
			for (JsonObject collect : newestFirst(rows(store, "collects", "uid", uid))) {
				JsonObject shop = shop(store, collect.get("bid").getAsString());
				if (shop != null) {
					JsonObject item = new JsonObject();
					item.add("bus", busInfo(store, shop));
					items.add(item);
				}
			}
			JsonObject json = page(req, items);
			json.addProperty("page", (Math.max(req.intParam("p", 1), 1) - 1) * PAGE_SIZE);
			return json;
		}
		if (!"1".equals(type) && !"2".equals(type) && !"3".equals(type)) {
			return Action.fail("列表类型不对");
		}
		Set<String> signedUp = new LinkedHashSet<String>();
		for (JsonObject join : rows(store, "act_users", "uid", uid)) {
			signedUp.add(join.get("aid").getAsString());
		}
		for (JsonObject act : newestFirst(store.table("acts"))) {
			String aid = act.get("aid").getAsString();
			boolean built = uid.equals(text(act, "uid"));
			boolean open = "1".equals(text(act, "valid"));
			if ("1".equals(type) ? built && open : "2".equals(type) ? (built || signedUp.contains(aid)) && !open : signedUp.contains(aid)) {
				items.add(userAct(req, act, uid, type));
			}
		}
		return page(req, items);
	}

	/**
	 * Saves the sent profile fields of uid; "未填写" (a field cleared on the form) clears it. sex
	 * "0" 男 / "1" 女, as at registration.
	 */
	static JsonObject modifyUserInfo(Request req) {
		JsonObject user = req.store().find("users", "uid", req.param("uid"));
		if (user == null) {
			return Action.fail("用户不存在");
		}
		int height = req.intParam("height", -1);
		int weight = req.intParam("weight", -1);
		if (height <= 30 || height >= 200) {
			return Action.fail("身高为30 - 200 之间");
		}
		if (weight <= 50 || weight >= 500) {
			return Action.fail("体重为50 - 500 之间");
		}
		String birthday = req.param("birthday");
		if (!birthday.isEmpty() && !"未填写".equals(birthday) && age(birthday) < 0) {
			return Action.fail("生日格式不对");
		}
		if (req.param("nickname").length() > 40) {
			return Action.fail("昵称不能超过40个字");
		}
		user.addProperty("height", String.valueOf(height));
		user.addProperty("weight", String.valueOf(weight));
		for (String key : new String[] { "nickname", "birthday", "intro", "hobby", "school", "company" }) {
			if (req.params.containsKey(key)) {
				String value = req.param(key);
				user.addProperty(key, "未填写".equals(value) ? "" : value);
			}
		}
		if (req.params.containsKey("sex")) {
			user.addProperty("sex", "1".equals(req.param("sex")) ? 1 : 0);
		}
		user.addProperty("updateTime", Store.now());
		return Action.ok();
	}

	/** type edit: the uploaded picture is added to uid's album. */
	static JsonObject uploadPhoto(Request req) {
		Store store = req.store();
		if (store.find("users", "uid", req.param("uid")) == null) {
			return Action.fail("用户不存在");
		}
		if (req.file() == null || req.file().length == 0) {
			return Action.fail("没有收到图片");
		}
		String pid = store.nextId("photos");
		JsonObject photo = new JsonObject();
		photo.addProperty("pid", pid);
		photo.addProperty("uid", req.param("uid"));
		photo.addProperty("title", "");
		photo.addProperty("path", store.saveFile("photo_" + pid + ".jpg", req.file()));
		photo.addProperty("type", "edit");
		photo.addProperty("valid", "1");
		photo.addProperty("create_time", Store.now());
		store.table("photos").add(photo);
		JsonObject json = Action.ok();
		json.addProperty("path", photo.get("path").getAsString());
		return json;
	}

	/** uid becomes a coach at venue bid. */
	static JsonObject applyBeCoach(Request req) {
		JsonObject user = req.store().find("users", "uid", req.param("uid"));
		if (user == null) {
			return Action.fail("用户不存在");
		}
		if (shop(req.store(), req.param("bid")) == null) {
			return Action.fail("场馆不存在");
		}
		if ("1".equals(text(user, "isCoach"))) {
			return Action.fail("你已经是教练了");
		}
		user.addProperty("isCoach", "1");
		user.addProperty("coach_bid", req.param("bid"));
		return Action.ok();
	}

	static JsonObject cancelCoach(Request req) {
		JsonObject user = req.store().find("users", "uid", req.param("uid"));
		if (user == null) {
			return Action.fail("用户不存在");
		}
		if (!"1".equals(text(user, "isCoach"))) {
			return Action.fail("你还不是教练");
		}
		user.addProperty("isCoach", "0");
		user.addProperty("coach_bid", "");
		return Action.ok();
	}

	// ---------------------------------------------------------------- rows as the app reads them

	/** A users row as UserInfo (see {@link Rows#userInfo}) for the request's "owner" (else "uid"). */
	static JsonObject userInfo(Request req, JsonObject row) {
		return Rows.userInfo(req, row, req.param("owner", req.param("uid")));
	}

	/** One getUserActList row: uid's relation to the act, the act, its creator and its venue. */
	private static JsonObject userAct(Request req, JsonObject act, String uid, String type) {
		Store store = req.store();
		String aid = text(act, "aid");
		JsonObject join = NearbyActions.signUp(store, aid, uid);
		JsonObject item = new JsonObject();
		item.addProperty("id", join == null ? "" : text(join, "id"));
		item.addProperty("uid", uid);
		item.addProperty("aid", aid);
		item.addProperty("type", type);
		item.addProperty("status", join == null ? "-1" : text(join, "status"));
		item.addProperty("valid", text(act, "valid"));
		item.addProperty("bid", text(act, "bid"));
		item.addProperty("distance", distanceText(metres(req, act)));
		item.add("act", actInfo(store, act));
		JsonObject creator = store.find("users", "uid", text(act, "uid"));
		if (creator != null) {
			item.add("user", userInfo(req, creator));
		}
		JsonObject shop = shop(store, text(act, "bid"));
		if (shop != null) {
			item.add("bus", busInfo(store, shop));
		}
		return item;
	}

	// ---------------------------------------------------------------- helpers

	/** Rows are kept in the order they were added, so the newest is last. */
	static List<JsonObject> newestFirst(List<JsonObject> rows) {
		List<JsonObject> reversed = new ArrayList<JsonObject>(rows);
		java.util.Collections.reverse(reversed);
		return reversed;
	}

	/** Whether creator picked uid ("1") among those who signed up for one of creator's activities. */
	static boolean picked(Store store, String creator, String uid) {
		for (JsonObject join : rows(store, "act_users", "uid", uid)) {
			JsonObject act = store.find("acts", "aid", text(join, "aid"));
			if ("1".equals(text(join, "status")) && act != null && creator.equals(text(act, "uid"))) {
				return true;
			}
		}
		return false;
	}

	/** The venue with the id (searchShop's bid), or null. */
	static JsonObject shop(Store store, String bid) {
		return bid.isEmpty() ? null : store.find("shops", "id", bid);
	}

	/**
	 * uid's place in the invite ranking (getInviteRankList): 1 + the number of users who brought
	 * in more registered users (users.inviter) than uid.
	 */
	static int inviteRank(Store store, String uid) {
		int mine = rows(store, "users", "inviter", uid).size();
		int rank = 1;
		for (JsonObject user : store.table("users")) {
			if (rows(store, "users", "inviter", text(user, "uid")).size() > mine) {
				rank++;
			}
		}
		return rank;
	}
}
