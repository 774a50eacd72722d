/*
 * Holds one bidder as Gson reads it. Only the icon URL has a getter, so the other two fields are
 * filled but cannot be read from outside.
 */
package com.zensatix.functions.goldmoney.model;

/**
 * One bidder of an auction, an item of "users" in getAuctionList / getAuctionDetail. Read with
 * Gson, so the field names are the JSON keys. Only uicon is shown (ShowUserIconAdapter).
 */
public class Users {

	private String uid;
	private String uicon;
	private String nickname;

	public String getUicon() {
		return uicon;
	}
}
