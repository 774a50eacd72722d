/*
 * Holds one business record as public string fields and fills it from JSON in three ways: from a
 * single object (setBus), from a "list" whose elements wrap the record under "bus" (setBuses), or
 * from a "list" of bare records (setBusInfo). Only review_count, the three *_total fields and
 * collectTotal start at "0"; the other fields start null. Parceling writes and reads the nineteen
 * fields in one matching order.
 */
package com.zensatix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusInfo implements Parcelable, Model {
	public String id;
	public String business_id;
	public String regions;
	public String categories;
	public String avg_rating;
	public String rating_img;
	public String avg_price;
	public String review_count = "0";
	public String name;
	public String address;
	public String photo_url;
	public String latitude;
	public String longitude;
	public String telephone;
	public String ing_total = "0";
	public String all_total = "0";
	public String coach_total = "0";
	public String city;
	public String collectTotal ="0";

	/**
	 * Any exception, including the NullPointerException from a null object, is swallowed and null
	 * is returned, so callers must check the result for null.
	 */
	public static BusInfo setBus(JSONObject object) {
		BusInfo bus = null;
		try {
			bus = JsonUtil.getGood(object.toString(), BusInfo.class);
		} catch (Exception e) {
		}
		return bus;
	}
	
	/**
	 * getJSONArray throws JSONException when "list" is missing or is not an array, and that
	 * exception goes to the caller. isNull(0) is true both for an empty array and for a null first
	 * element, and in either case an empty list comes back.
	 */
	public static List<BusInfo> setBuses(JSONObject object) throws JSONException {
		List<BusInfo> buses = new ArrayList<BusInfo>();
			JSONArray list = object.getJSONArray("list");
			if (!list.isNull(0)) {
				for (int i = 0; i < list.length(); i++) {
					// optString returns the "bus" value as text, with a nested object coming back
					// as its JSON string, for JsonUtil to map.
					BusInfo bus = JsonUtil.getGood(list.getJSONObject(i).optString("bus"), BusInfo.class);
					buses.add(bus);
				}
			}
		return buses;
	}

	public static final Parcelable.Creator<BusInfo> CREATOR = new Parcelable.Creator<BusInfo>() {

		@Override
		public BusInfo createFromParcel(Parcel source) {
			// The reads use the same order as writeToParcel; a mismatch would shift every later
			// field.
			BusInfo bus = new BusInfo();
			bus.id = source.readString();
			bus.business_id = source.readString();
			bus.regions = source.readString();
			bus.categories = source.readString();
			bus.avg_rating = source.readString();
			bus.rating_img = source.readString();
			bus.avg_price = source.readString();
			bus.review_count = source.readString();
			bus.name = source.readString();
			bus.address = source.readString();
			bus.photo_url = source.readString();
			bus.latitude = source.readString();
			bus.longitude = source.readString();
			bus.telephone = source.readString();
			bus.ing_total = source.readString();
			bus.all_total = source.readString();
			bus.coach_total = source.readString();
			bus.city = source.readString();
			bus.collectTotal = source.readString();
			return bus;
		}

		@Override
		public BusInfo[] newArray(int size) {
			return new BusInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(business_id);
		parcel.writeString(regions);
		parcel.writeString(categories);
		parcel.writeString(avg_rating);
		parcel.writeString(rating_img);
		parcel.writeString(avg_price);
		parcel.writeString(review_count);
		parcel.writeString(name);
		parcel.writeString(address);
		parcel.writeString(photo_url);
		parcel.writeString(latitude);
		parcel.writeString(longitude);
		parcel.writeString(telephone);
		parcel.writeString(ing_total);
		parcel.writeString(all_total);
		parcel.writeString(coach_total);
		parcel.writeString(city);
		parcel.writeString(collectTotal);
	}

	/**
	 * Runs the same loop as setBuses but maps each whole element and catches every exception. It
	 * returns the records gathered before a failure, so a missing "list" gives an empty list.
	 */
	public static Collection<? extends BusInfo> setBusInfo(JSONObject object) {
		List<BusInfo> buses = new ArrayList<BusInfo>();
		try {
			JSONArray list = object.getJSONArray("list");
			if (!list.isNull(0)) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject jsObject = list.getJSONObject(i);
	
					BusInfo bus = JsonUtil.getGood(jsObject.toString(), BusInfo.class);
					buses.add(bus);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buses;
	}
}
