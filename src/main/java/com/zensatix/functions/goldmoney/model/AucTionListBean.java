/*
 * Holds the auction list as Gson fills it. The nested AucTion class mirrors each list item and
 * gives rows read access. surplusTime is the only field the app itself writes.
 */
package com.zensatix.functions.goldmoney.model;

import java.util.List;

/**
 * The whole getAuctionList / getUserAuctionList response, read with Gson. Field names are the
 * JSON keys. Only "list" is kept; the callers read "total" from the JSONObject themselves.
 */
public class AucTionListBean {

	/**
	 * Stays null when the response has no "list" key.
	 */
	private List<AucTion> list;

	public List<AucTion> getList() {
		return list;
	}

	/**
	 * One auction of the list. All values are text as the server sends them; remainingTime is
	 * whole seconds. surplusTime is not sent by the list: the row countdown writes the seconds it
	 * has left into it, so a rebound row goes on from there.
	 */
	public static class AucTion {
		private List<Users> users;
		private String picture;
		private String title;
		private String totalPerson;
		private String gold;
		private String surplusTime;
		private String remainingTime;
		private String autoId;

		public List<Users> getUsers() {
			return users;
		}

		public String getPicture() {
			return picture;
		}

		public String getTitle() {
			return title;
		}

		public String getTotalPerson() {
			return totalPerson;
		}

		public String getGold() {
			return gold;
		}

		public String getSurplusTime() {
			return surplusTime;
		}

		public void setSurplusTime(String surplusTime) {
			this.surplusTime = surplusTime;
		}

		public String getRemainingTime() {
			return remainingTime;
		}

		public String getAutoId() {
			return autoId;
		}
	}
}
