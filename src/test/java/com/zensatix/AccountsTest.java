/*
 * Drives the account screens end to end under Robolectric against the loopback backend that
 * AppTest starts: login, two-step registration with an avatar, password reset and the agreement
 * page. Each test seeds users in server.store, types into the screens' fields and taps through
 * tap(), so the screens' double-tap guard never swallows a click. It then waits on toasts, started
 * Intents or store rows. SMS codes are read back from the store's sms_codes table, which is how a
 * test learns the code the server generated. Nothing chains screens automatically; each next
 * screen is launched by hand from the Intent the previous one started.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zensatix.functions.MainActivity;
import com.zensatix.functions.StartActivity;
import com.zensatix.functions.personalcenter.account.ForgetPassActivity;
import com.zensatix.functions.personalcenter.account.LoginActivity;
import com.zensatix.functions.personalcenter.account.PrivateActivity;
import com.zensatix.functions.personalcenter.account.RegisterActivity;
import com.zensatix.functions.personalcenter.account.RegisterStep2Activity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.Global;
import com.zensatix.yundong.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

public class AccountsTest extends AppTest {

	/**
	 * Time of the last tap() in milliseconds. It is static, so the spacing also holds between
	 * tests in the same JVM; it starts at zero, so the first tap never waits.
	 */
	private static long lastTap;

	/** Taps as a person would: after the screens' 800 ms guard against double taps. */
	static void tap(View view) {
		// Waits out whatever is left of 810 ms since the last tap. A tap at 1000 followed by a
		// call at 1300 sleeps 510 ms; a call at 2000 gets a negative wait and clicks at once.
		long wait = lastTap + 810 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Recorded before the click, so the next tap measures from when this one was made.
		lastTap = System.currentTimeMillis();
		view.performClick();
	}

	static void toastSays(String text) {
		// Polls until a toast with exactly this text has been shown; ShadowToast keeps every toast
		// shown since its last reset, so an earlier matching toast also satisfies it.
		waitFor(() -> ShadowToast.showedToast(text));
	}

	/** Types into a register / reset row (the EditText tagged "edit" in the row). */
	private static void type(Activity screen, int row, String text) {
		((TextView) screen.findViewById(row).findViewWithTag("edit")).setText(text);
	}

	/**
	 * Reads the code the server stored for this mobile. It fails if no code row exists, so each
	 * caller first checks the send-code success toast.
	 */
	private String smsCode(String mobile) {
		return server.store.find("sms_codes", "mobile", mobile).get("code").getAsString();
	}

	/**
	 * Returns the login screen right after the tap without waiting; callers wait for a toast or a
	 * started Intent themselves.
	 */
	private static LoginActivity login(String mobile, String password) {
		LoginActivity login = launch(LoginActivity.class);
		((TextView) login.findViewById(R.id.txt_account)).setText(mobile);
		((TextView) login.findViewById(R.id.txt_password)).setText(password);
		tap(login.findViewById(R.id.button_login));
		return login;
	}

	/** Start (which looks up the city) → login → register, as the app opens them. */
	private static RegisterActivity openRegister() {
		// The start screen's started Intent is kept, but the test also waits until Global holds a
		// non-empty global_city, so the city lookup has finished before login opens.
		Intent toLogin = waitForStarted(launch(StartActivity.class));
		waitFor(() -> !Global.getParam("global_city", "").isEmpty());
		LoginActivity login = launch(toLogin);
		tap(login.findViewById(R.id.button_reg));
		// The register screen is built from the Intent that the login screen's register button
		// started.
		return launch(waitForStarted(login));
	}

	@Test
	public void registeredMobileLogsInAndKeepsTheProfile() {
		JsonObject user = newUser("13800000001", "阿明", 31.2304, 121.4737);
		LoginActivity login = login("13800000001", "secret1");
		// A good login starts MainActivity and finishes the login screen, and the stored profile
		// must then match the seeded row, including the easemob credentials.
		assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertTrue(PersonalInfo.isLogin());
		assertEquals(user.get("uid").getAsString(), PersonalInfo.getid());
		assertEquals("阿明", PersonalInfo.getNickname());
		assertEquals(user.get("easemob").getAsString(), PersonalInfo.getEasemob());
		assertEquals(user.get("easemobpasswd").getAsString(), PersonalInfo.getEasemobpasswd());
	}

	@Test
	public void loginNeedsBothFieldsSixCharactersAndTheRightPassword() {
		newUser("13800000001", "阿明", 31.2304, 121.4737);
		// An empty password must do nothing at all: the looper is idled for 300 ms, then there
		// must be no toast and no started screen.
		LoginActivity empty = login("13800000001", "");
		long until = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > until);
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(empty).getNextStartedActivity());

		// Five characters is one below the six-character minimum, which yields the length toast
		// rather than a password check.
		login("13800000001", "12345");
		toastSays("密码小于6位");

		// Seven characters pass the length rule, so this refusal comes from the wrong password;
		// the screen stays open and nobody is logged in.
		LoginActivity wrong = login("13800000001", "wrong12");
		toastSays("密码错误");
		assertFalse(wrong.isFinishing());
		assertNull(shadowOf(wrong).getNextStartedActivity());
		assertFalse(PersonalInfo.isLogin());
	}

	@Test
	public void registerInTwoStepsWithAvatarThenLogIn() {
		JsonObject inviter = newUser("13800000001", "阿明", 31.2304, 121.4737);
		RegisterActivity register = openRegister();
		type(register, R.id.phone_num, "13900000002");
		tap(register.findViewById(R.id.button_get));
		toastSays("验证码发送成功！");
		type(register, R.id.vali_num, smsCode("13900000002"));
		type(register, R.id.pwd_num, "abc123");
		type(register, R.id.invide_num, inviter.get("uid").getAsString());
		tap(register.findViewById(R.id.button_reg));
		// Step one hands over to step two only after code, password and inviter are accepted.
		RegisterStep2Activity step2 = launch(waitForStarted(register));

		((TextView) step2.findViewById(R.id.nickname_txt)).setText("小红");
		tap(step2.findViewById(R.id.gender_female));
		tap(step2.findViewById(R.id.birthday_container));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) shadowOf(picker).getView()).updateDate(1990, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		tap(step2.findViewById(R.id.personal_info_edit));
		// The avatar menu appears as a popup window, and its album entry starts an image picker.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.photo_album).performClick();
		// The picker result is a content Uri, after which the screen starts a crop request; the
		// crop result carries a 340×340 bitmap in the "data" extra, and that bitmap is what gets
		// uploaded.
		Intent pick = shadowOf(step2).getNextStartedActivity();
		shadowOf(step2).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(step2).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(step2).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(340, 340, Bitmap.Config.ARGB_8888)));
		toastSays("上传头像成功！");

		tap(step2.findViewById(R.id.button_reg));
		Intent toLogin = waitForStarted(step2);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		// The new user row must carry everything typed in both steps: nickname, sex 1 for the
		// female choice, birthday and the inviter's uid.
		JsonObject user = server.store.find("users", "mobile", "13900000002");
		assertEquals("小红", user.get("nickname").getAsString());
		assertEquals(1, user.get("sex").getAsInt());
		assertEquals("1990-05-20", user.get("birthday").getAsString());
		assertEquals(inviter.get("uid").getAsString(), user.get("inviter").getAsString());
		String icon = user.get("uicon").getAsString();
		// The uploaded file is found in server.store.files under the last path segment of uicon.
		assertNotNull(server.store.files.get(icon.substring(icon.lastIndexOf('/') + 1)));

		// Logging in as the new user must then expose the same nickname and icon through
		// PersonalInfo.
		LoginActivity login = launch(toLogin);
		((TextView) login.findViewById(R.id.txt_account)).setText("13900000002");
		((TextView) login.findViewById(R.id.txt_password)).setText("abc123");
		tap(login.findViewById(R.id.button_login));
		assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
		assertEquals("小红", PersonalInfo.getNickname());
		assertEquals(icon, PersonalInfo.getUicon());
	}

	@Test
	public void registerRefusesTakenMobileBadPasswordAndWrongCode() {
		newUser("13800000001", "阿明", 31.2304, 121.4737);
		RegisterActivity register = openRegister();
		type(register, R.id.phone_num, "13800000001");
		tap(register.findViewById(R.id.button_get));
		toastSays("该手机号已注册");

		type(register, R.id.phone_num, "13900000002");
		tap(register.findViewById(R.id.button_get));
		toastSays("验证码发送成功！");
		// Picks a code that cannot be the real one: "111111" if the server sent "000000",
		// otherwise "000000".
		type(register, R.id.vali_num, smsCode("13900000002").equals("000000") ? "111111" : "000000");
		type(register, R.id.pwd_num, "abc");
		tap(register.findViewById(R.id.button_reg));
		// A three-character password is refused on the screen itself, through the inline error
		// text.
		assertEquals("密码格式不正确", ((TextView) register.findViewById(R.id.txt_error_msg)).getText().toString());

		type(register, R.id.pwd_num, "abc123");
		// No inviter was typed, so the tap opens a confirmation dialog, and the registration
		// request starts only after it is accepted.
		tap(register.findViewById(R.id.button_reg));
		// 没填邀请人：确认“继续注册”
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toastSays("验证码错误");
		// The wrong code must leave no next screen and no user row for the mobile.
		assertNull(shadowOf(register).getNextStartedActivity());
		assertNull(server.store.find("users", "mobile", "13900000002"));
	}

	@Test
	public void stepTwoRefusesNicknameOutsideTwoToTenCharacters() throws Exception {
		JsonObject user = loginAsNewUser("13800000001", "阿明");
		// One character and eleven characters sit just outside the 2–10 range. Toasts are reset
		// each round, so each check sees only that round's toast.
		for (String nickname : new String[] { "小", "一二三四五六七八九十一" }) {
			ShadowToast.reset();
			RegisterStep2Activity step2 = launch(RegisterStep2Activity.class);
			((TextView) step2.findViewById(R.id.nickname_txt)).setText(nickname);
			tap(step2.findViewById(R.id.button_reg));
			toastSays("昵称长度为2 - 10 个字符");
			assertNull(shadowOf(step2).getNextStartedActivity());
		}
		// The seeded row keeps its nickname, so neither refused attempt reached the server.
		assertEquals("阿明", user.get("nickname").getAsString());
	}

	@Test
	public void resetPasswordThenOnlyTheNewOneLogsIn() {
		newUser("13800000001", "阿明", 31.2304, 121.4737);
		LoginActivity login = launch(LoginActivity.class);
		// The forgot-password link on the login screen starts the reset screen.
		tap(login.findViewById(R.id.txt_forget_password));
		ForgetPassActivity forget = launch(waitForStarted(login));
		type(forget, R.id.phone_num, "13800000001");
		tap(forget.findViewById(R.id.button_get));
		toastSays("验证码发送成功！");
		type(forget, R.id.vali_num, smsCode("13800000001"));
		type(forget, R.id.pwd_num, "newpass1");
		tap(forget.findViewById(R.id.button_reg));
		// A successful reset sends the user back to the login screen.
		assertEquals(LoginActivity.class.getName(), waitForStarted(forget).getComponent().getClassName());

		// After the reset the old password (the newUser default) is refused and the new one logs
		// in.
		LoginActivity withOld = login("13800000001", "secret1");
		toastSays("密码错误");
		assertNull(shadowOf(withOld).getNextStartedActivity());
		LoginActivity withNew = login("13800000001", "newpass1");
		assertEquals(MainActivity.class.getName(), waitForStarted(withNew).getComponent().getClassName());
	}

	@Test
	public void resetRefusesUnregisteredMobileAndWrongCode() {
		newUser("13800000001", "阿明", 31.2304, 121.4737);
		ForgetPassActivity forget = launch(ForgetPassActivity.class);
		type(forget, R.id.phone_num, "13900000009");
		tap(forget.findViewById(R.id.button_get));
		toastSays("该手机号未注册");

		type(forget, R.id.phone_num, "13800000001");
		tap(forget.findViewById(R.id.button_get));
		toastSays("验证码发送成功！");
		type(forget, R.id.vali_num, smsCode("13800000001").equals("000000") ? "111111" : "000000");
		type(forget, R.id.pwd_num, "newpass1");
		tap(forget.findViewById(R.id.button_reg));
		toastSays("验证码错误");
		// After a wrong code the stored password is still the newUser default.
		assertEquals("secret1", server.store.find("users", "mobile", "13800000001").get("password").getAsString());
	}

	@Test
	public void agreementOpensFromRegisterAndShowsItsText() {
		RegisterActivity register = launch(RegisterActivity.class);
		tap(register.findViewById(R.id.txt_user_paper));
		Intent intent = waitForStarted(register);
		assertEquals(PrivateActivity.class.getName(), intent.getComponent().getClassName());
		// Every text in the agreement screen's view tree is gathered so both phrases can be
		// searched.
		String text = screenText(launch(intent).getWindow().getDecorView());
		assertTrue(text, text.contains("用户协议") && text.contains("注册即表示您已阅读并同意本协议"));
	}

	/** Every text the screen shows. */
	static String screenText(View view) {
		// Walks the tree depth first, adding each TextView's text on its own line. Buttons and
		// EditTexts extend TextView, so they count too.
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(screenText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
