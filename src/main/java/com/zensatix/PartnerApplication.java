/*
 * Holds process-wide state for the app. onCreate publishes the instance, points Global at the
 * private preferences store, readies toasts and the image loader, and creates the location client
 * that the static coordinate getters read. Activities register themselves in a list so that
 * finishActivity and finishAllActivity can close them. logout logs the chat manager out and then
 * clears the chat account fields.
 */
package com.zensatix;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.baidu.location.LocationClient;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zensatix.tools.Global;
import com.zensatix.tools.ToastUtil;

/**
 * 应用的Application
 * 
 */
public class PartnerApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null before the Application has been created.
	 */
	private static PartnerApplication instance;

	/**
	 * 定位客户端，onCreate 中创建
	 */
	public static LocationClient g_LocationClient;

	/**
	 * 当前存活的activity
	 */
	private List<Activity> activityList = new ArrayList<Activity>();

	// 聊天账号
	private String userName;
	private String password;

	public static PartnerApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 本地存储
		Global.sharedPreferences = getSharedPreferences("yundong", Context.MODE_PRIVATE);
		ToastUtil.init(this);
		// 图片加载
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 定位
		g_LocationClient = new LocationClient(this);
	}

	/**
	 * 定位得到的纬度，没有定位客户端时为0
	 */
	public static double getBDLatitude() {
		// Before onCreate the client is null, so callers get 0 instead of an exception.
		// GpsActivity turns that 0 into the text "0.0".
		if (g_LocationClient == null) {
			return 0;
		}
		return g_LocationClient.getLatitude();
	}

	/**
	 * 定位得到的经度，没有定位客户端时为0
	 */
	public static double getBDLongitude() {
		if (g_LocationClient == null) {
			return 0;
		}
		return g_LocationClient.getLongitude();
	}

	public void addActivity(Activity activity) {
		// Duplicates are skipped, so an activity registered twice sits in the list once and is
		// finished once.
		if (activity != null && !activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/**
	 * 移出列表；还在运行的activity同时被结束（从onDestroy调用时只移出）
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityList.remove(activity);
			// An activity calling this from its own onDestroy is already finishing, so it is only
			// removed from the list and finish is not called a second time.
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				activity.finish();
			}
		}
	}

	/**
	 * 结束所有activity
	 */
	public void finishAllActivity() {
		// The loop walks a copy and the list is emptied first, so a finishActivity call made while
		// the loop runs cannot alter the list being walked.
		List<Activity> activities = new ArrayList<Activity>(activityList);
		activityList.clear();
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 退出聊天，清除聊天账号
	 */
	public void logout(EMCallBack callBack) {
		// The callback's onSuccess runs on the calling thread right after logout returns, with
		// both account fields already null.
		EMChatManager.getInstance().logout();
		userName = null;
		password = null;
		if (callBack != null) {
			callBack.onSuccess();
		}
	}
}
