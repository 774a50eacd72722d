/*
 * Holds a user profile as public fields and builds it from JSON or from a Parcel. set maps each
 * element of an object's "list" array directly, setInvites and setUserList map each element's
 * "user" value instead, and setUser maps a single object. The list readers catch every exception
 * and return whatever they had built. The total fields, gold and follow default to "0", intro
 * defaults to a fixed non-empty text, and the rest start null. writeToParcel and CREATOR move
 * thirty-four values in one matching order, with sex as the only int and rankList last as a string
 * list.
 */
package com.zensatix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfo implements Parcelable, Model {
	public String id;
	public String easemob;
	public String uid;
	public String mobile;
	public String nickname;
	public String city;
	public String birthday;
	public String updateTime;
	public int sex;
	public String uicon;
	public String height;
	public String weight;
	/**
	 * This default text stays only when nothing replaces it. A parcel always overwrites it, and
	 * the result is null if the writer's intro was null.
	 */
	public String intro = "这家伙什么都没写~";
	public String hobby;
	public String school;
	public String company;
	public String collect_total = "0";
	public String build_total = "0";
	public String ﬁnished_total = "0";
	public String join_total = "0";
	public String photo_total = "0";
	public String follow_total = "0";
	public String gold = "0";
	public String fans_total = "0";
	public String coupon_total = "0";
	public String lastLogin;
	public String older;
	public String constellation;
	public String distance;
	public String charm;
	public String follow = "0";
	public String level;
	public String isCoach;
	/**
	 * Initialized so that createFromParcel can fill it with readStringList, which needs an
	 * existing list.
	 */
	public ArrayList<String> rankList = new ArrayList<String>();

	/**
	 * Each element is mapped whole. An empty array or a null first element yields an empty list,
	 * and a failure at element n returns the first n users.
	 */
	public static List<UserInfo> set(JSONObject object) {
		List<UserInfo> users = new ArrayList<UserInfo>();
		try {
			JSONArray list = object.getJSONArray("list");
			if (list != null && !list.isNull(0)) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject jsObject = list.getJSONObject(i);
					UserInfo user = JsonUtil.getGood(jsObject.toString(), UserInfo.class);
					users.add(user);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Each element wraps the profile under "user", and optString returns that value as JSON text;
	 * this method behaves the same as setUserList.
	 */
	public static List<UserInfo> setInvites(JSONObject object) {
		List<UserInfo> users = new ArrayList<UserInfo>();
		try {
			JSONArray list = object.getJSONArray("list");
			if (list != null && !list.isNull(0)) {
				for (int i = 0; i < list.length(); i++) {
					UserInfo user = JsonUtil.getGood(list.getJSONObject(i).optString("user"), UserInfo.class);
					users.add(user);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}
	
	/**
	 * Reads the object's "list" array, whose elements hold a "user" key; any exception is logged
	 * and the list built so far is returned.
	 */
	public static List<UserInfo> setUserList(JSONObject object) {
		List<UserInfo> users = new ArrayList<UserInfo>();
		try {
			JSONArray list = object.getJSONArray("list");
			if (!list.isNull(0)) {
				for (int i = 0; i < list.length(); i++) {
					UserInfo user = JsonUtil.getGood(list.getJSONObject(i).optString("user"), UserInfo.class);
					users.add(user);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Exceptions from JsonUtil.getGood, and the NullPointerException from a null object, reach the
	 * caller.
	 */
	public static UserInfo setUser(JSONObject object) {
		return JsonUtil.getGood(object.toString(), UserInfo.class);
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

		@Override
		public UserInfo createFromParcel(Parcel source) {
			// Reads must mirror writeToParcel's order; sex is read with readInt in the ninth
			// position.
			UserInfo user = new UserInfo();
			user.id = source.readString();
			user.easemob = source.readString();
			user.uid = source.readString();
			user.mobile = source.readString();
			user.nickname = source.readString();
			user.city = source.readString();
			user.birthday = source.readString();
			user.updateTime = source.readString();
			user.sex = source.readInt();
			user.uicon = source.readString();
			user.height = source.readString();
			user.weight = source.readString();
			user.intro = source.readString();
			user.hobby = source.readString();
			user.school = source.readString();
			user.company = source.readString();
			user.collect_total = source.readString();
			user.build_total = source.readString();
			user.ﬁnished_total = source.readString();
			user.join_total = source.readString();
			user.photo_total = source.readString();
			user.follow_total = source.readString();
			user.gold = source.readString();
			user.fans_total = source.readString();
			user.coupon_total = source.readString();
			user.lastLogin = source.readString();
			user.older = source.readString();
			user.constellation = source.readString();
			user.distance = source.readString();
			user.charm = source.readString();
			user.follow = source.readString();
			user.level = source.readString();
			user.isCoach = source.readString();
			source.readStringList(user.rankList);
			return user;
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This order is the parcel layout that CREATOR expects. rankList is written last and read
		// last with readStringList, so new fields must go in at matching positions in both
		// methods.
		parcel.writeString(id);
		parcel.writeString(easemob);
		parcel.writeString(uid);
		parcel.writeString(mobile);
		parcel.writeString(nickname);
		parcel.writeString(city);
		parcel.writeString(birthday);
		parcel.writeString(updateTime);
		parcel.writeInt(sex);
		parcel.writeString(uicon);
		parcel.writeString(height);
		parcel.writeString(weight);
		parcel.writeString(intro);
		parcel.writeString(hobby);
		parcel.writeString(school);
		parcel.writeString(company);
		parcel.writeString(collect_total);
		parcel.writeString(build_total);
		parcel.writeString(ﬁnished_total);
		parcel.writeString(join_total);
		parcel.writeString(photo_total);
		parcel.writeString(follow_total);
		parcel.writeString(gold);
		parcel.writeString(fans_total);
		parcel.writeString(coupon_total);
		parcel.writeString(lastLogin);
		parcel.writeString(older);
		parcel.writeString(constellation);
		parcel.writeString(distance);
		parcel.writeString(charm);
		parcel.writeString(follow);
		parcel.writeString(level);
		parcel.writeString(isCoach);
		parcel.writeStringList(rankList);
	}
}
