// Backend stand-in (not part of the app): account actions (API.md section 3).
package backend;

import java.util.Map;
import java.util.Random;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class AccountActions {

	static void register(Map<String, Action> actions) {
		actions.put("getGPS", AccountActions::getGPS);
		actions.put("sendSmsCode", AccountActions::sendSmsCode);
		actions.put("userRegister", AccountActions::userRegister);
		actions.put("userLogin", AccountActions::userLogin);
		actions.put("forgotPassword", AccountActions::forgotPassword);
		actions.put("saveUserIcon", AccountActions::saveUserIcon);
	}

	/** 密码：6到20位数字和字母（与注册页、找回密码页的检查相同） */
	private static final String PASSWORD = "[a-zA-Z0-9]{6,20}";

	private static final Random random = new Random();

	/**
	 * Stand-in SMS gateway: a new 6-digit code for the mobile replaces the one sent before, is
	 * kept in table "sms_codes" {mobile, type, code, create_time} and written to the server's
	 * log. type "reg" needs a mobile nobody has registered, "forgot" a registered one.
	 */
	static JsonObject sendSmsCode(Request req) {
		Store store = req.store();
		String mobile = req.param("mobile").trim();
		String type = req.param("type");
		if (mobile.isEmpty()) {
			return Action.fail("号码不能为空");
		}
		if (!"reg".equals(type) && !"forgot".equals(type)) {
			return Action.fail("验证码类型不正确");
		}
		boolean registered = store.find("users", "mobile", mobile) != null;
		if ("reg".equals(type) && registered) {
			return Action.fail("该手机号已注册");
		}
		if ("forgot".equals(type) && !registered) {
			return Action.fail("该手机号未注册");
		}
		store.table("sms_codes").remove(store.find("sms_codes", "mobile", mobile));
		JsonObject sms = new JsonObject();
		sms.addProperty("mobile", mobile);
		sms.addProperty("type", type);
		sms.addProperty("code", String.format("%06d", random.nextInt(1000000)));
		sms.addProperty("create_time", Store.now());
		store.table("sms_codes").add(sms);
		System.out.println("[SMS] " + mobile + " 的验证码（" + type + "）：" + sms.get("code").getAsString());
		return Action.ok();
	}

	/**
	 * Null when code is the one last sent to the mobile for the type, which is then used up;
	 * else the reason to show.
	 */
	private static String useSmsCode(Store store, String mobile, String type, String code) {
		JsonObject sms = store.find("sms_codes", "mobile", mobile);
		if (sms == null || !type.equals(sms.get("type").getAsString()) || !sms.get("code").getAsString().equals(code.trim())) {
			return "验证码错误";
		}
		store.table("sms_codes").remove(sms);
		return null;
	}

	/**
	 * step 1: mobile, password, verifyCode, inviter (a user's id or ""), city, latitude, longitude
	 * create the user and answer the profile at the top level. step 2: uid, sex "0"/"1",
	 * nickname (2 - 10 characters), birthday ("yyyy-MM-dd") complete the profile.
	 */
	static JsonObject userRegister(Request req) {
		Store store = req.store();
		if ("2".equals(req.param("step"))) {
			JsonObject user = store.find("users", "uid", req.param("uid"));
			String nickname = req.param("nickname");
			String birthday = req.param("birthday", "1982-01-01");
			if (user == null) {
				return Action.fail("用户不存在");
			}
			if (nickname.length() < 2 || nickname.length() > 10) {
				return Action.fail("昵称长度为2 - 10 个字符");
			}
			if (!birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
				return Action.fail("生日格式不正确");
			}
			user.addProperty("nickname", nickname);
			user.addProperty("sex", "1".equals(req.param("sex")) ? 1 : 0);
			user.addProperty("birthday", birthday);
			user.addProperty("updateTime", Store.now());
			return Action.ok();
		}
		String mobile = req.param("mobile").trim();
		String password = req.param("password");
		String inviter = req.param("inviter").trim();
		if (mobile.isEmpty()) {
			return Action.fail("号码不能为空");
		}
		if (store.find("users", "mobile", mobile) != null) {
			return Action.fail("该手机号已注册");
		}
		if (!password.matches(PASSWORD)) {
			return Action.fail("密码格式不正确");
		}
		if (!inviter.isEmpty() && store.find("users", "uid", inviter) == null) {
			return Action.fail("邀请人ID不存在");
		}
		String wrongCode = useSmsCode(store, mobile, "reg", req.param("verifyCode"));
		if (wrongCode != null) {
			return Action.fail(wrongCode);
		}
		JsonObject user = store.newUser(mobile, password);
		user.addProperty("inviter", inviter);
		user.addProperty("city", req.param("city"));
		user.addProperty("latitude", req.doubleParam("latitude", 0));
		user.addProperty("longitude", req.doubleParam("longitude", 0));
		return profile(Action.ok(), user);
	}

	/** mobile, password, latitude, longitude: the profile under "info"; the position is kept. */
	static JsonObject userLogin(Request req) {
		JsonObject user = req.store().find("users", "mobile", req.param("mobile").trim());
		if (user == null) {
			return Action.fail("该手机号未注册");
		}
		if (!user.get("password").getAsString().equals(req.param("password"))) {
			return Action.fail("密码错误");
		}
		double latitude = req.doubleParam("latitude", Double.NaN);
		double longitude = req.doubleParam("longitude", Double.NaN);
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			user.addProperty("latitude", latitude);
			user.addProperty("longitude", longitude);
		}
		user.addProperty("lastLogin", Store.now());
		JsonObject json = Action.ok();
		json.add("info", profile(new JsonObject(), user));
		return json;
	}

	/** mobile, password, verifycode (sent with type "forgot"): the new password; the profile at the top level. */
	static JsonObject forgotPassword(Request req) {
		Store store = req.store();
		String mobile = req.param("mobile").trim();
		String password = req.param("password");
		JsonObject user = store.find("users", "mobile", mobile);
		if (user == null) {
			return Action.fail("该手机号未注册");
		}
		if (!password.matches(PASSWORD)) {
			return Action.fail("密码格式不正确");
		}
		String wrongCode = useSmsCode(store, mobile, "forgot", req.param("verifycode"));
		if (wrongCode != null) {
			return Action.fail(wrongCode);
		}
		user.addProperty("password", password);
		return profile(Action.ok(), user);
	}

	/** The uploaded picture (type "edit") becomes uid's avatar; path is its address. */
	static JsonObject saveUserIcon(Request req) {
		Store store = req.store();
		JsonObject user = store.find("users", "uid", req.param("uid"));
		if (user == null) {
			return Action.fail("用户不存在");
		}
		if (req.file() == null || req.file().length == 0) {
			return Action.fail("没有收到图片");
		}
		String name = "icon_" + user.get("uid").getAsString() + "_" + store.nextId("icons") + ".jpg";
		String path = store.saveFile(name, req.file());
		user.addProperty("uicon", path);
		JsonObject json = Action.ok();
		json.addProperty("path", path);
		return json;
	}

	/** Adds what the app keeps of a signed-in user (PersonalInfo) to json. */
	private static JsonObject profile(JsonObject json, JsonObject user) {
		for (String key : new String[] { "uid", "nickname", "uicon", "easemob", "easemobpasswd" }) {
			json.add(key, user.get(key));
		}
		return json;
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
