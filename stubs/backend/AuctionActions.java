// Backend stand-in (not part of the app): auctions (API.md section 8).
package backend;

import static backend.Rows.PAGE_SIZE;
import static backend.Rows.text;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Auctions are the seeded rows of table "auctions" (autoId, bid = venue id, title, picture,
 * price = 起拍价, startTime, endTime, personLimit, valid "1"/"0", desc, latitude, longitude).
 * Bids are rows of "bids" {autoId, uid, price, create_time}. An auction runs while valid is "1"
 * and its endTime has not passed; its current price ("gold", in 金币) is the best bid, or the
 * starting price while nobody has bid, and a new bid must be higher.
 */
class AuctionActions {

	static void register(Map<String, Action> actions) {
		actions.put("getAuctionList", AuctionActions::getAuctionList);
		actions.put("getAuctionDetail", AuctionActions::getAuctionDetail);
		actions.put("auction", AuctionActions::auction);
		actions.put("getUserAuctionList", AuctionActions::getUserAuctionList);
	}

	/** The running auctions, order 1 nearest to latitude/longitude first, 2 most bidders first; page p. */
	static JsonObject getAuctionList(Request req) {
		Store store = req.store();
		final double lat = req.doubleParam("latitude", 0);
		final double lng = req.doubleParam("longitude", 0);
		List<JsonObject> running = new ArrayList<JsonObject>();
		for (JsonObject auction : store.table("auctions")) {
			if (isRunning(auction)) {
				running.add(auction);
			}
		}
		if (req.intParam("order", 1) == 2) {
			running.sort(Comparator.comparingInt((JsonObject a) -> bestBids(store, a).size()).reversed());
		} else {
			running.sort(Comparator.comparingDouble((JsonObject a) -> distance(a, lat, lng)));
		}
		return page(store, running, req.intParam("p", 1));
	}

	/**
	 * info: the auction as in the list, plus myPrice (uid's best bid, "未出价" before any),
	 * betterBill (how many bidders offer more than uid), desc, and the addresses of its page
	 * (auctionURL = shareURL) and of its venue's page (shopURL).
	 */
	static JsonObject getAuctionDetail(Request req) {
		Store store = req.store();
		JsonObject auction = store.find("auctions", "autoId", req.param("aid"));
		if (auction == null) {
			return Action.fail("拍卖不存在");
		}
		Map<String, Integer> bids = bestBids(store, auction);
		Integer mine = bids.get(req.param("uid"));
		int better = 0;
		for (int price : bids.values()) {
			if (mine == null || price > mine) {
				better++;
			}
		}
		JsonObject info = item(store, auction);
		info.addProperty("myPrice", mine == null ? "未出价" : String.valueOf(mine));
		info.addProperty("betterBill", better);
		String page = auctionPage(store, auction, bids);
		info.addProperty("auctionURL", page);
		info.addProperty("shareURL", page);
		JsonObject shop = store.find("shops", "id", text(auction, "bid"));
		info.addProperty("shopURL", shop == null ? "" : shopPage(store, shop));
		JsonObject json = Action.ok();
		json.add("info", info);
		return json;
	}

	/** uid bids price (whole 金币) on auction aid; it must be running and the price above its current price. */
	static JsonObject auction(Request req) {
		Store store = req.store();
		String uid = req.param("uid");
		if (store.find("users", "uid", uid) == null) {
			return Action.fail("请先登录");
		}
		JsonObject auction = store.find("auctions", "autoId", req.param("aid"));
		if (auction == null) {
			return Action.fail("拍卖不存在");
		}
		if (!isRunning(auction)) {
			return Action.fail("拍卖已结束");
		}
		String text = req.param("price").trim();
		if (text.isEmpty()) {
			return Action.fail("请输入出价");
		}
		int price;
		try {
			price = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return Action.fail("出价须为整数金币");
		}
		Map<String, Integer> bids = bestBids(store, auction);
		int current = currentPrice(auction, bids);
		if (price <= current) {
			return Action.fail("出价须高于当前价" + current + "金币");
		}
		JsonObject bid = new JsonObject();
		bid.addProperty("autoId", text(auction, "autoId"));
		bid.addProperty("uid", uid);
		bid.addProperty("price", String.valueOf(price));
		bid.addProperty("create_time", Store.now());
		store.table("bids").add(bid);
		JsonObject json = Action.ok();
		json.addProperty("personTotal", bestBids(store, auction).size());
		json.addProperty("betterBill", 0);
		json.addProperty("msg", "出价成功");
		return json;
	}

	/**
	 * uid's auctions, page p: type 1 the running ones uid has bid on (ending first first), type 0
	 * the ended ones where uid's bid is the best (latest ended first).
	 */
	static JsonObject getUserAuctionList(Request req) {
		Store store = req.store();
		String uid = req.param("uid");
		boolean won = "0".equals(req.param("type"));
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (JsonObject auction : store.table("auctions")) {
			Map<String, Integer> bids = bestBids(store, auction);
			if (!bids.containsKey(uid) || isRunning(auction) == won) {
				continue;
			}
			if (!won || uid.equals(bids.keySet().iterator().next())) {
				mine.add(auction);
			}
		}
		Comparator<JsonObject> byEnd = Comparator.comparing((JsonObject a) -> text(a, "endTime"));
		mine.sort(won ? byEnd.reversed() : byEnd);
		return page(store, mine, req.intParam("p", 1));
	}

	/** total = number of pages, list = the rows of page p (1-based). */
	private static JsonObject page(Store store, List<JsonObject> auctions, int p) {
		JsonObject json = Rows.page(auctions, p, PAGE_SIZE);
		JsonArray list = new JsonArray();
		for (JsonElement auction : json.getAsJsonArray("list")) {
			list.add(item(store, auction.getAsJsonObject()));
		}
		json.add("list", list);
		return json;
	}

	/** The auction's keys plus users (the bidders, best first), totalPerson, gold and remainingTime. */
	private static JsonObject item(Store store, JsonObject auction) {
		Map<String, Integer> bids = bestBids(store, auction);
		JsonArray users = new JsonArray();
		for (String uid : bids.keySet()) {
			users.add(Rows.brief(store, uid));
		}
		JsonObject item = auction.deepCopy();
		item.add("users", users);
		item.addProperty("totalPerson", String.valueOf(bids.size()));
		item.addProperty("gold", String.valueOf(currentPrice(auction, bids)));
		item.addProperty("remainingTime", String.valueOf(remainingSeconds(auction)));
		return item;
	}

	/** Each bidder's best bid, highest first. */
	private static Map<String, Integer> bestBids(Store store, JsonObject auction) {
		String autoId = text(auction, "autoId");
		Map<String, Integer> best = new LinkedHashMap<String, Integer>();
		for (JsonObject bid : store.table("bids")) {
			if (autoId.equals(text(bid, "autoId"))) {
				best.merge(text(bid, "uid"), Integer.parseInt(text(bid, "price")), Math::max);
			}
		}
		Map<String, Integer> sorted = new LinkedHashMap<String, Integer>();
		best.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
				.forEach(e -> sorted.put(e.getKey(), e.getValue()));
		return sorted;
	}

	/** The best bid, or the starting price while there is none. */
	private static int currentPrice(JsonObject auction, Map<String, Integer> bids) {
		return bids.isEmpty() ? Integer.parseInt(text(auction, "price")) : bids.values().iterator().next();
	}

	private static boolean isRunning(JsonObject auction) {
		return "1".equals(text(auction, "valid")) && remainingSeconds(auction) > 0;
	}

	/** Whole seconds from now to endTime, 0 once it has passed. */
	private static long remainingSeconds(JsonObject auction) {
		long end = Rows.millis(text(auction, "endTime"));
		return Math.max(0, (end - System.currentTimeMillis()) / 1000);
	}

	/** Metres between the auction's place and the given one. */
	private static double distance(JsonObject auction, double lat, double lng) {
		return AccountActions.distance(Double.parseDouble(text(auction, "latitude")), Double.parseDouble(text(auction, "longitude")), lat, lng);
	}

	/** Writes the auction's page (picture, prices, end time, rules, description) to the files; returns its address. */
	private static String auctionPage(Store store, JsonObject auction, Map<String, Integer> bids) {
		String name = "auction" + text(auction, "autoId") + ".html";
		String html = "<html><head><meta charset=\"utf-8\"><title>" + text(auction, "title") + "</title></head><body>"
				+ "<h2>" + text(auction, "title") + "</h2><img src=\"" + text(auction, "picture") + "\" width=\"100%\">"
				+ "<p>起拍价：" + text(auction, "price") + "金币　当前价：" + currentPrice(auction, bids) + "金币　出价人数："
				+ bids.size() + "</p><p>结束时间：" + text(auction, "endTime") + "</p>"
				+ "<h3>拍卖规则</h3><p>每次出价须高于当前价；结束时出价最高者拍得。</p>"
				+ "<h3>商品描述</h3>" + text(auction, "desc") + "</body></html>";
		return store.saveFile(name, html.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes the venue's page (name, address, telephone, sports, price) to the files; returns its address. */
	private static String shopPage(Store store, JsonObject shop) {
		String name = "shop" + text(shop, "id") + ".html";
		String html = "<html><head><meta charset=\"utf-8\"><title>" + text(shop, "name") + "</title></head><body>"
				+ "<h2>" + text(shop, "name") + "</h2><img src=\"" + text(shop, "photo_url") + "\" width=\"100%\">"
				+ "<p>地址：" + text(shop, "address") + "</p><p>电话：" + text(shop, "telephone") + "</p>"
				+ "<p>项目：" + text(shop, "categories") + "　人均：" + text(shop, "avg_price") + "元</p></body></html>";
		return store.saveFile(name, html.getBytes(StandardCharsets.UTF_8));
	}
}
