/*
 * Sends the app's server requests through one shared AsyncHttpClient, and getAbsoluteUrl turns
 * each action into a full URL. get and post take ContentValues and deliver JSON to a
 * JsonHttpResponseHandler. The two upload methods build a multipart form with a "file" part and
 * pass the reply to a CallBack as text through CallBackHandler. Loading the class also creates the
 * storage folder that ApkUtil writes into.
 */
package com.zensatix.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zensatix.PartnerApplication;

/**
 * 网络请求。action 接在服务器地址后面（如 "getUserInfo"、"v1/appversion/2"）。
 * 
 */
public class NetClient {

	/**
	 * 图片/下载文件的存放目录，不存在时创建
	 */
	public static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/yundong";

	static {
		// Runs once, when the class loads; mkdirs also creates missing parent folders.
		File dir = new File(ALBUM_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/** 应用唯一的请求客户端（ApkUtil 下载也用它） */
	static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * 上传的结果：成功时是服务器返回的内容；失败时是返回的内容，没有内容时为空串
	 */
	public interface CallBack {
		void onReceive(String result);
	}

	/**
	 * 服务器地址，可用系统属性 yundong.server 指定
	 */
	private static String getAbsoluteUrl(String action) {
		return System.getProperty("yundong.server", "http://127.0.0.1:8765/") + action;
	}

	/**
	 * ContentValues 转成请求参数，值都按文本发送
	 */
	private static RequestParams toRequestParams(ContentValues values) {
		// A null map gives null params, so the request carries no parameters at all.
		if (values == null) {
			return null;
		}
		RequestParams params = new RequestParams();
		for (String key : values.keySet()) {
			Object value = values.get(key);
			// toString turns, for example, an Integer 3 into "3".
			params.put(key, value == null ? null : value.toString());
		}
		return params;
	}

	public static void get(String action, ContentValues values, JsonHttpResponseHandler handler) {
		client.get(getAbsoluteUrl(action), toRequestParams(values), handler);
	}

	public static void post(String action, ContentValues values, JsonHttpResponseHandler handler) {
		client.post(getAbsoluteUrl(action), toRequestParams(values), handler);
	}

	/**
	 * 上传图片：表单字段加上 JPEG 格式的图片（文件字段 "file"）
	 */
	public static void postForm(String action, Map<String, String> fields, Bitmap bitmap, Context context,
			CallBack callBack) {
		RequestParams params = toFormParams(fields);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole JPEG, at quality 100, is held in memory before it is sent.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		params.put("file", new ByteArrayInputStream(out.toByteArray()), "upload.jpg", "image/jpeg");
		client.post(context, getAbsoluteUrl(action), params, new CallBackHandler(callBack));
	}

	/**
	 * 上传图片：表单字段加上 Uri 指向的图片（文件字段 "file"）
	 */
	public static void postFormUri(String action, Map<String, String> fields, Uri uri, Context context,
			CallBack callBack) {
		RequestParams params = toFormParams(fields);
		try {
			// File URIs are sent straight from disk. Anything else, such as a content URI, is read
			// through the ContentResolver.
			if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
				// The File overload takes the content type before the file name; the stream
				// overload below takes them the other way round.
				params.put("file", new File(uri.getPath()), "image/jpeg", "upload.jpg");
			} else {
				InputStream in = PartnerApplication.getInstance().getContentResolver().openInputStream(uri);
				// The last argument lets RequestParams close the stream after sending it.
				params.put("file", in, "upload.jpg", "image/jpeg", true);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callBack.onReceive("");
			return;
		}
		client.post(context, getAbsoluteUrl(action), params, new CallBackHandler(callBack));
	}

	private static RequestParams toFormParams(Map<String, String> fields) {
		RequestParams params = new RequestParams();
		if (fields != null) {
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				params.put(entry.getKey(), entry.getValue());
			}
		}
		return params;
	}

	/**
	 * 把返回内容按文本交给CallBack
	 */
	private static class CallBackHandler extends AsyncHttpResponseHandler {

		private CallBack callBack;

		CallBackHandler(CallBack callBack) {
			this.callBack = callBack;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Success and failure hand over the body alike, so a CallBack cannot tell them apart
			// from this call and has to read the content.
			callBack.onReceive(toText(responseBody));
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			callBack.onReceive(toText(responseBody));
		}

		private String toText(byte[] responseBody) {
			if (responseBody == null) {
				// No body, as when the connection itself fails, gives "".
				return "";
			}
			try {
				return new String(responseBody, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return new String(responseBody);
			}
		}
	}
}
