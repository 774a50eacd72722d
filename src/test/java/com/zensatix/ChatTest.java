/*
 * Drives the chat screens end to end through the test base's launch and wait helpers. Users are
 * created and logged in first, then MainActivity is launched so it signs in to the chat service,
 * and ChatActivity or PersonalInfoActivity is started by an explicit intent. The static helpers
 * read the message list's adapter and type into the send box, so the assertions check rendered
 * rows rather than internal state. A second chat login, as the other user, lets one test confirm
 * that a sent message appears on the receiving side.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.ShowNewsActivity;
import com.zensatix.functions.MainActivity;
import com.zensatix.functions.personalcenter.PersonalInfoActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.yundong.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

public class ChatTest extends AppTest {

	/** Logs in to chat as the user, as MainActivity does on start. */
	private static void chatLogin(JsonObject user) {
		// A rejected login throws AssertionError from inside the callback, so a bad account shows
		// up as an assertion failure instead of a silently missing session; success and progress
		// are ignored.
		EMChatManager.getInstance().login(user.get("easemob").getAsString(), user.get("easemobpasswd").getAsString(), new EMCallBack() {
			public void onSuccess() {
			}

			public void onError(int code, String message) {
				throw new AssertionError(message);
			}

			public void onProgress(int progress, String status) {
			}
		});
	}

	private static ChatActivity openChat(JsonObject with) {
		// The peer is named by its chat id and nickname, and uicon is always passed empty here.
		return launch(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("userId", with.get("easemob").getAsString())
				.putExtra("nickname", with.get("nickname").getAsString())
				.putExtra("uicon", ""));
	}

	private static String line(ChatActivity chat, int position) {
		// Items are compared through toString, so the assertions below match the adapter's text
		// form of each message, with the sender's label before the text.
		return ((ListView) chat.findViewById(R.id.list)).getAdapter().getItem(position).toString();
	}

	private static int lines(ChatActivity chat) {
		return ((ListView) chat.findViewById(R.id.list)).getAdapter().getCount();
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		// The click sends whatever the box holds; the tests expect the box to be cleared
		// afterwards and a blank text to add no row.
		chat.findViewById(R.id.btn_send).performClick();
	}

	@Test
	public void mainLogsInToChatWithTheStoredAccountAndTheNewsEntryOpens() throws Exception {
		loginAsNewUser("13800000001", "amy");
		MainActivity main = launch(MainActivity.class);
		// The account must be stored before MainActivity launches, because the chat login it
		// performs reads that account; the flag is checked right after launch.
		assertTrue(PersonalInfo.isEasemobLogin());
		main.findViewById(R.id.tab2).performClick();
		// The wait covers tab2's content, and with it menu_msg, not being present as soon as the
		// tab is clicked.
		waitFor(() -> main.findViewById(R.id.menu_msg) != null);
		main.findViewById(R.id.menu_msg).performClick();
		assertEquals(ShowNewsActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
	}

	@Test
	public void wrongChatPasswordShowsTheErrorAndKeepsTheFlagFalse() throws Exception {
		JsonObject amy = newUser("13800000001", "amy", 31.23, 121.47);
		// Overriding the stored chat password before loginAs makes MainActivity's chat login fail,
		// so the expected toast ends with the "ydhb_" prefix followed by the uid.
		amy.addProperty("easemobpasswd", "wrong");
		loginAs(new JSONObject(amy.toString()));
		MainActivity main = launch(MainActivity.class);
		assertTrue(ShadowToast.showedToast("连接超时，请重新登陆ydhb_" + amy.get("uid").getAsString()));
		assertFalse(PersonalInfo.isEasemobLogin());
		main.findViewById(R.id.tab2).performClick();
		waitFor(() -> main.findViewById(R.id.menu_msg) != null);
		main.findViewById(R.id.menu_msg).performClick();
		// With the login flag false, the message menu refuses with a toast instead of starting a
		// screen.
		assertEquals("您的权限不够，请升级！", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the user's page, as a list row would, and waits until it shows them. */
	private static PersonalInfoActivity openPage(JsonObject user) {
		PersonalInfoActivity page = launch(new Intent(RuntimeEnvironment.getApplication(), PersonalInfoActivity.class)
				.putExtra("uid", user.get("uid").getAsString()));
		String nickname = user.get("nickname").getAsString();
		// The title only has to start with the nickname, so any text the page appends after it is
		// allowed.
		waitFor(() -> ((TextView) page.findViewById(R.id.titlebar_title)).getText().toString().startsWith(nickname));
		return page;
	}

	@Test
	public void messageSentFromAnotherUsersPageReachesTheirConversation() throws Exception {
		JsonObject amy = loginAsNewUser("13800000001", "amy");
		JsonObject bob = newUser("13800000002", "bob", 31.23, 121.47);
		// MainActivity runs first so amy's chat session is open before anything is sent from bob's
		// page.
		launch(MainActivity.class);
		PersonalInfoActivity page = openPage(bob);
		page.findViewById(R.id.tab0).performClick();
		// tab0 on another user's page fires a ChatActivity intent; launching that captured intent
		// is what puts bob's name in the header.
		ChatActivity chat = launch(waitForStarted(page));
		assertEquals("bob", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		send(chat, "周六一起游泳？");
		assertEquals(1, lines(chat));
		assertEquals("我：周六一起游泳？", line(chat, 0));
		assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
		// A text of two spaces leaves the count at 1, so blank input is not sent.
		send(chat, "  ");
		assertEquals(1, lines(chat));

		// Switching the login to bob and opening a chat with amy shows the same message from the
		// receiving side, labelled with amy's nickname.
		chatLogin(bob);
		ChatActivity bobs = openChat(amy);
		assertEquals(1, lines(bobs));
		assertEquals("amy：周六一起游泳？", line(bobs, 0));
	}

	@Test
	public void chatOpensOnlyWithBothChatAccounts() throws Exception {
		loginAsNewUser("13800000001", "amy");
		JsonObject bob = newUser("13800000002", "bob", 31.23, 121.47);
		bob.addProperty("easemob", "");
		// MainActivity has not run yet, so amy has no chat session and the tap gives the same
		// refusal as a failed login.
		openPage(bob).findViewById(R.id.tab0).performClick();
		assertEquals("您的权限不够，请升级！", ShadowToast.getTextOfLatestToast());

		// Once MainActivity has logged amy in, the check reaches bob's empty chat id, which gives
		// a different toast and starts no activity.
		launch(MainActivity.class);
		PersonalInfoActivity page = openPage(bob);
		page.findViewById(R.id.tab0).performClick();
		assertEquals("对方用户暂未申请通讯服务，请尝试使用其他方法联系", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
