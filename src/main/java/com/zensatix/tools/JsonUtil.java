/*
 * Converts JSON text into objects of a given class, or into lists of them, with one shared Gson
 * instance.
 */
package com.zensatix.tools;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * json与对象转换（Gson，字段名即json的键）
 * 
 */
public class JsonUtil {

	private static Gson gson = new Gson();

	/**
	 * 单个对象；空串得到null
	 */
	public static <T> T getGood(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	/**
	 * json数组转成列表
	 */
	public static <T> List<T> getGoods(String json, Class<T> clazz) {
		// The runtime List<clazz> type makes Gson build clazz elements instead of generic maps.
		return gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
	}
}
