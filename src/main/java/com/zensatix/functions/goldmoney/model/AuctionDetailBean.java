/*
 * Mirrors the auction detail response for Gson. The outer class carries the countdown value that
 * the screen reads and updates. Info carries the page content, all as text, with read-only
 * accessors.
 */
package com.zensatix.functions.goldmoney.model;

import java.util.List;

/**
 * The getAuctionDetail response, read with Gson: the auction under "info", and the optional
 * top-level "surplusTime" that the screen's countdown also writes back.
 */
public class AuctionDetailBean {

	private String surplusTime;
	private Info info;

	public String getSurplusTime() {
		return surplusTime;
	}

	public void setSurplusTime(String surplusTime) {
		this.surplusTime = surplusTime;
	}

	public Info getInfo() {
		return info;
	}

	/**
	 * The auction itself. remainingTime is whole seconds as text; desc may hold HTML.
	 */
	public static class Info {
		private List<Users> users;
		private String shareURL;
		private String picture;
		private String title;
		private String remainingTime;
		private String totalPerson;
		private String gold;
		private String myPrice;
		private String betterBill;
		private String desc;
		/**
		 * Both links stay null when the server leaves them out. WebViewActivity then loads
		 * nothing, because it skips an empty url.
		 */
		private String auctionURL;
		private String shopURL;

		public List<Users> getUsers() {
			return users;
		}

		public String getShareURL() {
			return shareURL;
		}

		public String getPicture() {
			return picture;
		}

		public String getTitle() {
			return title;
		}

		public String getRemainingTime() {
			return remainingTime;
		}

		public String getTotalPerson() {
			return totalPerson;
		}

		public String getGold() {
			return gold;
		}

		public String getMyPrice() {
			return myPrice;
		}

		public String getBetterBill() {
			return betterBill;
		}

		public String getDesc() {
			return desc;
		}

		public String getAuctionURL() {
			return auctionURL;
		}

		public String getShopURL() {
			return shopURL;
		}
	}
}
