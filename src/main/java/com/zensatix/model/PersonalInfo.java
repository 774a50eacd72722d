/*
 * Keeps the signed-in user's data in static fields. Each setter updates its field and writes the
 * value through Global.setParam under a "personalinfo_" key. Each getter returns its field, and
 * while the field is still null it loads the value once through Global.getParam with an
 * empty-string default. setPersonalInfo fills every field from a JSON object and marks the user
 * logged in, while loginout resets only the two login flags.
 */
package com.zensatix.model;

import android.util.Log;

import com.zensatix.tools.Global;

import org.json.JSONObject;

public class PersonalInfo {
	private static boolean login;
	/**
	 * A true value in memory is returned without rereading storage. A false value is checked again
	 * against the stored flag on every call while that key exists, so a login stored elsewhere is
	 * picked up.
	 */
	public static boolean isLogin() {
		Log.i("CYLOG", "isLogin="+login);
		if(!login&&Global.sharedPreferences.contains("personalinfo_login")){
			login = Global.getParam("personalinfo_login",false);
		}
		Log.i("CYLOG", "isLogin=="+login);
		return login;
	}
	
	private static boolean easemobLogin;
	/**
	 * Uses the same caching rule as isLogin, applied to the easemobLogin flag.
	 */
	public static boolean isEasemobLogin() {
		if(!easemobLogin&&Global.sharedPreferences.contains("personalinfo_easemobLogin")){
			easemobLogin = Global.getParam("personalinfo_easemobLogin",false);
		}
		return easemobLogin;
	}
	
	/**
	 * uid, nickname, uicon and the easemob values stay in memory and in storage, so their getters
	 * still return the previous user's data after this call.
	 */
	public static void loginout(){
		setLogin(false);
		setEasemobLogin(false);
	}
	
	private static void setLogin(boolean login) {
		PersonalInfo.login = login;
		Log.i("CYLOG", "isLogin="+login);
		Global.setParam("personalinfo_login", login);
	}
	
	public static void setEasemobLogin(boolean easemobLogin) {
		PersonalInfo.easemobLogin = easemobLogin;
		Global.setParam("personalinfo_easemobLogin", easemobLogin);
	}

	/**
	 * Nothing changes unless the object has "uid"; any other key that is missing becomes an empty
	 * string. setLogin(true) runs last, after all the profile values are stored.
	 */
	public static void setPersonalInfo(JSONObject object){
		try {
			Log.i("CYLOG","easemob="+object.optString("easemob"));
			if(object.has("uid")){
				setId(object.optString("uid", ""));
				setNickname(object.optString("nickname", ""));
				setUicon(object.optString("uicon", ""));
				setEasemob(object.optString("easemob", ""));
				setEasemobpasswd(object.optString("easemobpasswd", ""));
				setLogin(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String easemob;
	private static String easemobpasswd;
	private static String uicon;
	private static String nickname;
	private static void setEasemob(String easemob){
		PersonalInfo.easemob = easemob;
		Global.setParam("personalinfo_easemob", easemob);
		Log.i("CYLOG","easemob="+easemob);
	}
	
	private static void setEasemobpasswd(String easemobpasswd){
		PersonalInfo.easemobpasswd = easemobpasswd;
		Global.setParam("personalinfo_easemobpasswd", easemobpasswd);
	}
	
	public static void setUicon(String uicon){
		PersonalInfo.uicon = uicon;
		Global.setParam("personalinfo_uicon", uicon);
	}
	
	public static void setNickname(String nickname){
		PersonalInfo.nickname = nickname;
		Global.setParam("personalinfo_nickname", nickname);
	}
	
	private static String uid;
	private static void setId(String uid) {
		PersonalInfo.uid = uid;
		Log.i("CYLOG","PersonalInfo.uid="+PersonalInfo.uid);
		Global.setParam("personalinfo_id", uid);
	}

	public static String getid() {
		// Null means the value has not yet been loaded in this process. Once it is loaded, even as
		// an empty string, the stored value is not read again until setId replaces it.
		if(uid==null){
			uid = Global.getParam("personalinfo_id", "");
			Log.i("CYLOG","PersonalInfo.uid="+uid);
		}
		return uid;
	}
	
	public static String getNickname() {
		if(nickname==null){
			nickname = Global.getParam("personalinfo_nickname", "");
		}
		return nickname;
	}
	
	public static String getUicon() {
		if(uicon==null){
			uicon = Global.getParam("personalinfo_uicon", "");
		}
		return uicon;
	}
	
	public static String getEasemob() {
		if(easemob==null){
			easemob = Global.getParam("personalinfo_easemob", "");
		}
		return easemob;
	}
	
	public static String getEasemobpasswd() {
		if(easemobpasswd==null){
			easemobpasswd = Global.getParam("personalinfo_easemobpasswd", "");
		}
		return easemobpasswd;
	}
}
