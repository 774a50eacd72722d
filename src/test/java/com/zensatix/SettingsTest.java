/*
 * Robolectric tests that drive the settings, about and version screens and check what they start,
 * show or store. A test that needs a different release first rewrites the server's "appversion"
 * row with publish. Most tests then reach the settings screen through openSettings. Each step taps
 * a view and waits for the resulting intent, dialog, toast or visibility change before it asserts.
 */
package com.zensatix;

import static com.zensatix.AccountsTest.screenText;
import static com.zensatix.AccountsTest.tap;
import static com.zensatix.AccountsTest.toastSays;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zensatix.functions.StartActivity;
import com.zensatix.functions.personalcenter.account.LoginActivity;
import com.zensatix.functions.personalcenter.settings.AboutActivity;
import com.zensatix.functions.personalcenter.settings.SettingActivity;
import com.zensatix.functions.personalcenter.settings.VersionInfoActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.Global;
import com.zensatix.yundong.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import com.google.gson.JsonObject;

public class SettingsTest extends AppTest {

	/** The installed app is versionName 1.0, versionCode 1; this publishes another release. */
	private void publish(String version, int build) {
		// Only the row with id "2" is changed, and only its version and build fields; its other
		// fields keep the values they had.
		JsonObject release = server.store.find("appversion", "id", "2");
		release.addProperty("version", version);
		release.addProperty("build", build);
	}

	/** Signed in, past the start screen (which looks up the city), on the settings screen. */
	private SettingActivity openSettings() throws Exception {
		loginAsNewUser("13800000001", "阿明");
		waitForStarted(launch(StartActivity.class));
		// Waiting until global_city is filled lets the start screen's city lookup finish before
		// the settings screen opens.
		waitFor(() -> !Global.getParam("global_city", "").isEmpty());
		return launch(SettingActivity.class);
	}

	@Test
	public void logOutClosesEveryScreenAndTheNextStartGoesToLogin() throws Exception {
		SettingActivity settings = openSettings();
		tap(settings.findViewById(R.id.setting_about));
		AboutActivity about = launch(waitForStarted(settings));
		tap(settings.findViewById(R.id.setting_exit));
		assertEquals(LoginActivity.class.getName(), waitForStarted(settings).getComponent().getClassName());
		// The about screen was opened after settings, yet both must be finishing, so logging out
		// closes more than the tapped screen.
		assertTrue(settings.isFinishing() && about.isFinishing());
		assertFalse(PersonalInfo.isLogin());
		// With true as the fallback, these assertions pass only when the flags are stored as
		// false, not when they are merely absent.
		assertFalse(Global.getParam("personalinfo_login", true));
		assertFalse(Global.getParam("personalinfo_easemobLogin", true));
		Intent next = waitForStarted(launch(StartActivity.class));
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void versionCheckOpensTheDownloadWhenTheServerIsNewer() throws Exception {
		// Build 2 is above the installed build 1, so the check has to treat this release as newer.
		publish("1.1", 2);
		SettingActivity settings = openSettings();
		assertEquals("V1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());
		tap(settings.findViewById(R.id.setting_version));
		Intent download = waitForStarted(settings);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// publish changes only version and build, so the expected address is still the file
		// yundong-1.0.apk even though the release now says 1.1.
		assertEquals(server.store.fileUrl("yundong-1.0.apk"), download.getDataString());
		toastSays("使用浏览器进行下载");
	}

	@Test
	public void versionCheckSaysUpToDateForTheSameOrAnOlderVersion() throws Exception {
		SettingActivity settings = openSettings();
		tap(settings.findViewById(R.id.setting_version));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog same = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前已是最新版本！", shadowOf(same).getMessage().toString());

		publish("0.9", 0);
		tap(settings.findViewById(R.id.setting_version));
		// The first dialog is still the latest one, so a plain non-null wait would pass at once.
		// Waiting for a different dialog makes sure the second check has answered.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != same);
		assertEquals("当前已是最新版本！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No intent was started from the settings screen, so neither the equal release nor the
		// older one opened a download.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() throws Exception {
		SettingActivity settings = openSettings();
		tap(settings.findViewById(R.id.setting_about));
		Intent intent = waitForStarted(settings);
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		String text = screenText(launch(intent).getWindow().getDecorView());
		assertTrue(text, text.contains("找运动伙伴") && text.contains("版本 V1.0"));
	}

	@Test
	public void versionScreenDownloadsANewerBuild() throws Exception {
		publish("1.1", 2);
		VersionInfoActivity screen = launch(VersionInfoActivity.class);
		View button = screen.findViewById(R.id.button_down_app);
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		assertTrue(((TextView) screen.findViewById(R.id.txt_down_app)).getText().toString().contains("1.1"));
		tap(button);
		assertEquals(View.GONE, button.getVisibility());
		// The one-element array lets the lambda below store the intent it finds, because a lambda
		// can only capture effectively final locals.
		Intent[] install = new Intent[1];
		// The install intent is read from the application, not from the version screen. Each poll
		// takes the next started intent until one appears.
		waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The intent's data is a local file path, and its bytes must equal the stored apk exactly.
		byte[] downloaded = Files.readAllBytes(new File(install[0].getData().getPath()).toPath());
		assertArrayEquals(server.store.files.get("yundong-1.0.apk"), downloaded);
	}

	@Test
	public void versionScreenSaysUpToDateForTheSameBuild() {
		VersionInfoActivity screen = launch(VersionInfoActivity.class);
		View upToDate = screen.findViewById(R.id.txt_version_info);
		waitFor(() -> upToDate.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.button_down_app).getVisibility());
		assertTrue(((TextView) screen.findViewById(R.id.txt_version)).getText().toString().endsWith("1.0"));
	}
}
