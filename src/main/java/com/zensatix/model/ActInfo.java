/*
 * Holds one activity record as public fields, built either from a JSON object through
 * JsonUtil.getGood or from an Android Parcel. Every field starts with a non-null default: empty
 * strings, and 0 for sex. writeToParcel and CREATOR.createFromParcel move the same twenty fields
 * in one fixed order, and that shared order is what lets a parcel written by one be read by the
 * other.
 */
package com.zensatix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensatix.tools.JsonUtil;

import org.json.JSONObject;

public class ActInfo implements Parcelable, Model {
	public String aid = "";
	public String uid = "";
	public int sex = 0;
	public String bid = "";
	public String city = "";
	public String title = "";
	public String pic = "";
	public String act_pic = "";
	public String shop_name = "";
	public String address = "";
	public String latitude = "";
	public String longitude = "";
	public String tags = "";
	public String act_time = "";
	public String person_total = "";
	public String join_total = "";
	public String comment_total = "";
	public String view_total = "";
	public String fee = "";
	public String intro = "";

	/**
	 * The object is turned back into JSON text for JsonUtil.getGood, and nothing is caught here,
	 * so whatever that call throws reaches the caller, unlike BusInfo.setBus.
	 */
	public static ActInfo setAct(JSONObject object) {
		return JsonUtil.getGood(object.toString(), ActInfo.class);
	}

	public static final Parcelable.Creator<ActInfo> CREATOR = new Parcelable.Creator<ActInfo>() {

		@Override
		public ActInfo createFromParcel(Parcel source) {
			// A Parcel carries no field names, so reads must follow writeToParcel's order exactly;
			// sex is the only int and is read third, and any mismatch shifts every later field.
			ActInfo act = new ActInfo();
			act.aid = source.readString();
			act.uid = source.readString();
			act.sex = source.readInt();
			act.bid = source.readString();
			act.city = source.readString();
			act.title = source.readString();
			act.pic = source.readString();
			act.act_pic = source.readString();
			act.shop_name = source.readString();
			act.address = source.readString();
			act.latitude = source.readString();
			act.longitude = source.readString();
			act.tags = source.readString();
			act.act_time = source.readString();
			act.person_total = source.readString();
			act.join_total = source.readString();
			act.comment_total = source.readString();
			act.view_total = source.readString();
			act.fee = source.readString();
			act.intro = source.readString();
			return act;
		}

		@Override
		public ActInfo[] newArray(int size) {
			return new ActInfo[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This write order is the layout that CREATOR reads back, so any field added or removed
		// must change both methods at the same position.
		parcel.writeString(aid);
		parcel.writeString(uid);
		parcel.writeInt(sex);
		parcel.writeString(bid);
		parcel.writeString(city);
		parcel.writeString(title);
		parcel.writeString(pic);
		parcel.writeString(act_pic);
		parcel.writeString(shop_name);
		parcel.writeString(address);
		parcel.writeString(latitude);
		parcel.writeString(longitude);
		parcel.writeString(tags);
		parcel.writeString(act_time);
		parcel.writeString(person_total);
		parcel.writeString(join_total);
		parcel.writeString(comment_total);
		parcel.writeString(view_total);
		parcel.writeString(fee);
		parcel.writeString(intro);
	}
}
