/*
 * Checks which screen the start screen opens, and how PHPJsonHttpResponseHandler routes server
 * answers to onSuccess or onFailure. The handler test sends its requests through NetClient and
 * polls the Recorder fields until they are set. Last, it stops the server to get a request with no
 * answer.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import android.content.ContentValues;

import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.MainActivity;
import com.zensatix.functions.StartActivity;
import com.zensatix.functions.personalcenter.account.LoginActivity;
import com.zensatix.tools.Global;
import com.zensatix.tools.NetClient;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startGoesToLoginWhenNobodyIsLoggedIn() {
		StartActivity start = launch(StartActivity.class);
		Intent next = waitForStarted(start);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void startGoesToMainWhenLoggedInAndKeepsCityAndRegions() throws Exception {
		loginAs(new JSONObject().put("uid", "1").put("nickname", "amy"));
		StartActivity start = launch(StartActivity.class);
		Intent next = waitForStarted(start);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// global_regions may still be empty when the main screen's intent appears, so the test
		// polls for it before reading the city or the regions.
		waitFor(() -> !Global.getParam("global_regions", "").isEmpty());
		assertEquals("上海", Global.getParam("global_city", ""));
		JSONObject regions = new JSONObject(Global.getParam("global_regions", ""));
		assertEquals(true, regions.getJSONArray("list").getJSONObject(0).has("district_name"));
	}

	/** Records which way PHPJsonHttpResponseHandler sent an answer. */
	private static class Recorder extends PHPJsonHttpResponseHandler {
		/**
		 * This stays null until a callback fires, and the waitFor calls below poll on that.
		 */
		String result;

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			result = "ok " + response.optString("city");
		}

		@Override
		public void onFailure(int statusCode, String responseString) {
			result = "failure " + statusCode + " " + responseString;
		}
	}

	@Test
	public void onlyStatusOkSucceedsOtherStatusesFailWithTheirMsgAndNoJsonOrNoAnswerFailsToo() {
		ContentValues position = new ContentValues();
		position.put("latitude", 31.23);
		position.put("longitude", 121.47);
		Recorder ok = new Recorder();
		NetClient.get("getGPS", position, ok);
		Recorder refused = new Recorder();
		NetClient.get("getGPS", new ContentValues(), refused);
		waitFor(() -> ok.result != null && refused.result != null);
		assertEquals("ok 上海", ok.result);
		// "缺少坐标" is the msg that AccountActions.getGPS fails with when either coordinate is
		// missing. It must reach onFailure with status 0.
		assertEquals("failure 0 缺少坐标", refused.result);

		Recorder notJson = new Recorder();
		NetClient.get("files/shop1.png", null, notJson);
		waitFor(() -> notJson.result != null);
		// A file answers 200 with a body that is not JSON. That also goes to onFailure, with the
		// HTTP status and a fixed message instead of a server msg.
		assertEquals("failure 200 无效的网络连接", notJson.result);

		// Once the server is stopped no answer arrives at all, which gives status 0 and the same
		// fixed message.
		server.stop();
		Recorder noAnswer = new Recorder();
		NetClient.get("getGPS", position, noAnswer);
		waitFor(() -> noAnswer.result != null);
		assertEquals("failure 0 无效的网络连接", noAnswer.result);
	}
}
