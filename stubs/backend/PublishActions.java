// Backend stand-in (not part of the app): publishing an activity (API.md section 5).
package backend;

import static backend.Rows.distanceText;
import static backend.Rows.text;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonObject;

class PublishActions {

	static void register(Map<String, Action> actions) {
		actions.put("searchShop", PublishActions::searchShop);
		actions.put("uploadPhoto2", PublishActions::uploadPhoto2);
		actions.put("addNewAct", PublishActions::addNewAct);
	}

	/**
	 * The venues of the city whose name or address holds the keyword (all of them without one),
	 * nearest the sent position first, ten a page. total is the number of venues found, not of
	 * pages; each item is {bid, business_id, name, address, photo_url, latitude, longitude,
	 * distance}.
	 */
	static JsonObject searchShop(Request req) {
		double latitude = req.doubleParam("latitude", Double.NaN);
		double longitude = req.doubleParam("longitude", Double.NaN);
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return Action.fail("缺少坐标");
		}
		String city = req.param("city", "上海");
		String keyword = req.param("keyword").trim();
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject shop : req.store().table("shops")) {
			if (!city.equals(text(shop, "city"))) {
				continue;
			}
			if (!keyword.isEmpty() && !text(shop, "name").contains(keyword) && !text(shop, "address").contains(keyword)) {
				continue;
			}
			JsonObject item = new JsonObject();
			item.addProperty("bid", text(shop, "id"));
			item.addProperty("business_id", text(shop, "business_id"));
			item.addProperty("name", text(shop, "name"));
			item.addProperty("address", text(shop, "address"));
			item.addProperty("photo_url", text(shop, "photo_url"));
			item.addProperty("latitude", text(shop, "latitude"));
			item.addProperty("longitude", text(shop, "longitude"));
			double metres = AccountActions.distance(latitude, longitude,
					shop.get("latitude").getAsDouble(), shop.get("longitude").getAsDouble());
			item.addProperty("metres", metres);
			item.addProperty("distance", distanceText(metres));
			found.add(item);
		}
		found.sort((a, b) -> Double.compare(a.get("metres").getAsDouble(), b.get("metres").getAsDouble()));
		for (JsonObject item : found) {
			item.remove("metres");
		}
		// 每页 10 个场馆；total 是场馆数（app 按 total/10+1 算页数）
		JsonObject json = Rows.page(req, found);
		json.addProperty("total", found.size());
		return json;
	}

	/**
	 * Keeps the uploaded picture in the store's files and answers its address as path. type
	 * "act" is an activity picture, which addNewAct then receives as act_pic.
	 */
	static JsonObject uploadPhoto2(Request req) {
		if (req.store().find("users", "uid", req.param("uid")) == null) {
			return Action.fail("请先登录");
		}
		byte[] file = req.file();
		if (file == null || file.length == 0) {
			return Action.fail("没有收到图片");
		}
		String name = req.param("type", "photo") + "_" + req.store().nextId("uploads") + ".jpg";
		JsonObject json = Action.ok();
		json.addProperty("path", req.store().saveFile(name, file));
		return json;
	}

	/**
	 * Adds an open activity to "acts" for the user uid at the venue business_id. The app sends the
	 * sport type as title and the subject as tags, fee "0" free / "1" paid, and act_pic as the
	 * Base64 text of a picture address; the row keeps them as the lists show them (fee "免费" /
	 * "付费", act_pic the plain address). The time must be "yyyy-MM-dd HH:mm", not before now.
	 */
	static JsonObject addNewAct(Request req) {
		Store store = req.store();
		JsonObject user = store.find("users", "uid", req.param("uid"));
		if (user == null) {
			return Action.fail("请先登录");
		}
		if (req.param("title").isEmpty()) {
			return Action.fail("请选择活动类型");
		}
		// 重新发布时 app 把活动的 bid（场馆 id）当作 business_id 发来
		JsonObject shop = store.find("shops", "business_id", req.param("business_id"));
		if (shop == null) {
			shop = store.find("shops", "id", req.param("business_id"));
		}
		if (shop == null) {
			return Action.fail("请选择场馆");
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		format.setLenient(false);
		Date time;
		try {
			time = format.parse(req.param("time"));
		} catch (ParseException e) {
			return Action.fail("请选择活动时间");
		}
		if (time.getTime() + 60000 <= System.currentTimeMillis()) {
			return Action.fail("活动时间已过，请重新选择");
		}
		int person = req.intParam("person", 0);
		if (person <= 0) {
			return Action.fail("人数请大于0！");
		}
		String picture = "";
		if (!req.param("act_pic").isEmpty()) {
			try {
				picture = new String(Base64.getDecoder().decode(req.param("act_pic")), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return Action.fail("活动图片地址有误");
			}
		}

		JsonObject act = new JsonObject();
		act.addProperty("aid", store.nextId("acts"));
		act.addProperty("uid", text(user, "uid"));
		act.add("sex", user.get("sex"));
		act.addProperty("bid", text(shop, "id"));
		act.addProperty("city", req.param("city", text(shop, "city")));
		act.addProperty("title", req.param("title"));
		act.addProperty("tags", req.param("tags"));
		act.addProperty("pic", picture);
		act.addProperty("act_pic", picture);
		act.addProperty("shop_name", req.param("name", text(shop, "name")));
		act.addProperty("address", req.param("addr", text(shop, "address")));
		act.addProperty("latitude", text(shop, "latitude"));
		act.addProperty("longitude", text(shop, "longitude"));
		act.addProperty("act_time", format.format(time));
		act.addProperty("person_total", String.valueOf(person));
		act.addProperty("join_total", "0");
		act.addProperty("comment_total", "0");
		act.addProperty("view_total", "0");
		act.addProperty("fee", "1".equals(req.param("fee")) ? "付费" : "免费");
		act.addProperty("intro", req.param("intro"));
		act.addProperty("valid", "1");
		act.addProperty("create_time", Store.now());
		store.table("acts").add(act);

		JsonObject json = Action.ok();
		json.addProperty("aid", act.get("aid").getAsString());
		return json;
	}
}
