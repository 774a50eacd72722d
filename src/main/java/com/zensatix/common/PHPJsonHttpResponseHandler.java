package com.zensatix.common;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 请求结果处理类
 */
public abstract class PHPJsonHttpResponseHandler extends JsonHttpResponseHandler {

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		// Only a status of exactly "OK" counts as success. A missing status gives "" from
		// optString and goes to onFailure with code 0 and the "msg" text.
		boolean status = "OK".equals(response.optString("status"));
		if (!status) {
			onFailure(0, response.optString("msg"));
		} else {
			onSuccess(statusCode, response);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		// A body that is not JSON, and a failure with no body (below), reach the two-argument
		// onFailure with this text, which the callers show.
		onFailure(statusCode, "无效的网络连接");
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		onFailure(statusCode, "无效的网络连接");
	}

	public abstract void onFailure(int statusCode, String responseString);

	public abstract void onSuccess(int statusCode, JSONObject response);

}
