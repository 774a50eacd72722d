/*
 * Describes a user image and turns a JSON array into a list of them through JsonUtil.getGood.
 */
package com.zensatix.functions.personalcenter.model;

import android.util.Log;

import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserImage {

	public String pid = "";
	public String uid = "";
	public String title = "";
	public String path = "";
	public String create_time = "";
	public String valid = "";
	public String type = "";

	public UserImage() {
		super();
	}

	/**
	 * Every field except path keeps its empty default.
	 */
	public UserImage(String path) {
		super();
		this.path = path;
	}

	public static List<UserImage> set(JSONArray list) {
		List<UserImage> userImages = new ArrayList<UserImage>();
		try {
			Log.i("CYLOG", "list="+list);
			// A null array, or one whose first slot is null or absent, gives an empty list; an
			// exception partway through the loop keeps the images parsed so far.
			if (list != null&&!list.isNull(0)) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject jsObject = list.getJSONObject(i);
					UserImage image = JsonUtil.getGood(jsObject.toString(), UserImage.class);
					userImages.add(image);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userImages;
	}
}
