/*
 * Downloads an APK over NetClient's shared HTTP client into NetClient.ALBUM_PATH. Once the file is
 * complete it opens the system installer on it; a failure only shows a toast. There is one
 * instance per process, and it keeps the application context for starting the installer.
 */
package com.zensatix.tools;

import java.io.File;

import org.apache.http.Header;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

/**
 * 下载并安装新版本的apk
 * 
 */
public class ApkUtil {

	private static ApkUtil instance;

	private Context context;

	private ApkUtil(Context context) {
		// The application context is kept so the singleton holds no activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized ApkUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ApkUtil(context);
		}
		return instance;
	}

	/**
	 * 下载apk到ALBUM_PATH，完成后打开安装界面
	 */
	public void downApkFile(String url) {
		// The file name comes from the URL path. ".../app-2.apk" gives "app-2.apk", while
		// ".../download?id=3" gives "download" and falls back to "yundong.apk".
		String name = Uri.parse(url).getLastPathSegment();
		if (name == null || !name.endsWith(".apk")) {
			name = "yundong.apk";
		}
		File file = new File(NetClient.ALBUM_PATH, name);
		NetClient.client.get(url, new FileAsyncHttpResponseHandler(file) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// Needed because the intent is started from the application context rather than
				// from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				ToastUtil.showMessage("下载失败");
			}
		});
	}
}
