/*
 * Holds one auction's fields as strings, built from JSON through JsonUtil.getGood and carried
 * between Android components as a Parcelable. Parsing comes in three forms: one that swallows
 * errors and yields null, one that lets errors propagate, and one that reads a "list" array into a
 * list. writeToParcel and CREATOR must handle the twelve fields in exactly the same order.
 */
package com.zensatix.functions.personalcenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensatix.model.Model;
import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CenterAuction implements Parcelable,Model {

	/**
	 * Unlike the other fields it has no default, so it stays null until parsing or unparceling
	 * sets it; Parcel.writeString accepts null.
	 */
	public String startTime ;
	public String picture = "";
	public String valid = "";
	public String personLimit = "";
	public String title = "";
	public String desc = "";
	public String price = "";
	public String totalPerson = "";
	public String autoId = "";
	public String longitude = "";
	public String latitude = "";
	public String  endTime="";
	
	/**
	 * Any exception thrown while parsing is swallowed, and null is returned instead.
	 */
	public static CenterAuction setCenterAuction(JSONObject object) {
		CenterAuction auction = null;
		try {
			auction =JsonUtil.getGood(object.toString(), CenterAuction.class);
		} catch (Exception e) {
		}
		
		return auction;
	}
	
	/**
	 * Same parse without the try, so parsing errors reach the caller.
	 */
	public static CenterAuction setCenterAuctions(JSONObject object) {
		CenterAuction auction = JsonUtil.getGood(object.toString(), CenterAuction.class);
		return auction;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout; createFromParcel reads the fields back one by one in
		// the same sequence, so adding or moving a field means changing both places.
		dest.writeString(startTime);
		dest.writeString(picture);
		dest.writeString(valid);
		dest.writeString(personLimit);
		dest.writeString(title);
		dest.writeString(desc);
		dest.writeString(price);
		dest.writeString(totalPerson);
		dest.writeString(autoId);
		dest.writeString(longitude);
		dest.writeString(latitude);
		dest.writeString(endTime);
	}
		
	public static final Creator<CenterAuction> CREATOR = new Creator<CenterAuction>() {

		@Override
		public CenterAuction createFromParcel(Parcel source) {
			CenterAuction auction = new CenterAuction();
			auction.startTime = source.readString();
			auction.picture = source.readString();
			auction.valid = source.readString();
			auction.personLimit = source.readString();
			auction.title = source.readString();
			auction.desc = source.readString();
			auction.price = source.readString();
			auction.totalPerson = source.readString();
			auction.autoId = source.readString();
			auction.longitude = source.readString();
			auction.latitude = source.readString();
			auction.endTime = source.readString();
			return auction;
		}

		@Override
		public CenterAuction[] newArray(int size) {
			return new CenterAuction[size];
		}
	};

	/**
	 * Returns an empty list when "list" is missing (the exception is caught and logged) or when
	 * its first slot is null or absent, which includes an empty array. Otherwise each element is
	 * parsed in turn, and if one fails, the items parsed before it are kept.
	 */
	public static Collection<? extends CenterAuction> setCenterAuctionList(JSONObject object) {
		List<CenterAuction> auctions = new ArrayList<CenterAuction>();
		try {
			JSONArray list = object.getJSONArray("list");
			if (list.isNull(0)) {
				return auctions;
			}
			for (int i = 0; i < list.length(); i++) {
				JSONObject jsObject =list.getJSONObject(i);
				CenterAuction auction = JsonUtil.getGood(jsObject.toString(), CenterAuction.class);
				auctions.add(auction);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return auctions;
	}
}
