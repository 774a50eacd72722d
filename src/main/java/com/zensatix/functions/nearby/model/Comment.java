/*
 * Turns the "list" array of a JSON reply into Comment objects. Each element is mapped with
 * JsonUtil.getGood, and its nested "user" text is then mapped separately into a UserInfo.
 */
package com.zensatix.functions.nearby.model;

import com.zensatix.model.UserInfo;
import com.zensatix.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment {

	public String cid = "";
	
	public String create_time = "";
	
	public String content = "";
	
	public UserInfo user = new UserInfo();

	
	public static List<Comment> setComment(JSONObject object) {

		List<Comment> comments = new ArrayList<Comment>();
		try {
			JSONArray list = object.optJSONArray("list");
			// A missing list, or one whose first slot is null or absent, gives an empty result.
			// Any parsing exception is printed, and the comments gathered so far are still
			// returned.
			if (null != list && !list.isNull(0)) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject jsObject = list.getJSONObject(i);
					Comment comment = JsonUtil.getGood(
							jsObject.toString(), Comment.class);
					comment.user = JsonUtil.getGood(
							jsObject.optString("user"), UserInfo.class);
					comments.add(comment);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return comments;
	}

	
}
