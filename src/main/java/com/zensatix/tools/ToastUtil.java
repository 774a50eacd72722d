/*
 * Shows toasts. showMessage uses the application context stored by init and works from any thread;
 * showShort (short) and show (long) use the context passed in.
 */
package com.zensatix.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示信息
 * 
 */
public class ToastUtil {

	private static Context context;

	/**
	 * 由Application设置，showMessage使用
	 */
	public static void init(Context ctx) {
		// Only the application context is stored, so the static field retains no activity.
		context = ctx.getApplicationContext();
	}

	/**
	 * 用应用的Context显示；可以在任何线程调用
	 */
	public static void showMessage(final String message) {
		// Off the main thread, the toast is posted to the main looper, because a toast needs a
		// looper thread to be created on.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void showShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
