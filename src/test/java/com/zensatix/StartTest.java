package com.zensatix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zensatix.functions.MainActivity;
import com.zensatix.functions.StartActivity;
import com.zensatix.functions.personalcenter.account.LoginActivity;
import com.zensatix.tools.Global;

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
		waitFor(() -> !Global.getParam("global_regions", "").isEmpty());
		assertEquals("上海", Global.getParam("global_city", ""));
		JSONObject regions = new JSONObject(Global.getParam("global_regions", ""));
		assertEquals(true, regions.getJSONArray("list").getJSONObject(0).has("district_name"));
	}
}
