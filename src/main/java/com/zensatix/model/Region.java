/*
 * Holds a district name together with its list of sub-district strings. set reads an object's
 * "list" array and maps each element through JsonUtil.getGood; on any exception it logs the error
 * and returns what it had collected. Parceling writes the name first and then the string list.
 */
package com.zensatix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Region implements Parcelable, Model {
	public String district_name = "";
	public ArrayList<String> districts = new ArrayList<String>();

	public static List<Region> set(JSONObject object) {
		List<Region> regions = new ArrayList<Region>();
		try {
			JSONArray list = object.getJSONArray("list");
			if (!list.isNull(0)) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject jsObject = list.getJSONObject(i);

					Region region = JsonUtil.getGood(jsObject.toString(), Region.class);
					regions.add(region);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return regions;
	}

	public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {

		@Override
		public Region createFromParcel(Parcel source) {
			Region region = new Region();
			region.district_name = source.readString();
			// readStringList fills an existing list, so this read depends on the field initializer
			// having created districts first.
			source.readStringList(region.districts);
			return region;
		}

		@Override
		public Region[] newArray(int size) {
			return new Region[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(district_name);
		parcel.writeStringList(districts);

	}
}
