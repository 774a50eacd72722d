/*
 * Exercises the activity detail screen and the screens it opens (comments, join management and the
 * creator's contact page) against the loopback backend. setUp seeds a creator, one activity and a
 * logged-in viewer. Helpers then write sign-ups and comments straight into server.store, so each
 * test arranges state on the server and watches the screens load it. The reload tests stop and
 * restart the server or turn the network off, and the overridden restartServer carries the store's
 * rows over, so the new server still knows the activity. Tab labels are read from each tab's child
 * tagged "label", and dialogs are accepted through clickAndConfirm.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ShowBigImage;
import com.zensatix.functions.MainActivity;
import com.zensatix.functions.nearby.ui.ActDetailActivity;
import com.zensatix.functions.nearby.ui.CommentActivity;
import com.zensatix.functions.nearby.ui.JoinManagerActivity;
import com.zensatix.functions.nearby.ui.LookMoreActivity;
import com.zensatix.functions.nearby.view.NearActAdapter;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

/** An activity's detail: joining, closing, comments, picking joiners, the creator's contact. */
public class ActDetailTest extends AppTest {

	/**
	 * Creator's user row and activity row, set by setUp and read by the helpers. Tests change act
	 * directly and expect the server to see the change, so act must be the row held in the store.
	 */
	private JsonObject amy;
	private JsonObject act;

	/** amy's open activity for one person; the test then logs in as a new user "me". */
	private JsonObject setUp(boolean loginAsAmy) throws Exception {
		amy = newUser("13800000002", "amy", 31.25, 121.47);
		act = NearbyTest.act(server.store, amy, "游泳", 0.001, 0);
		// The viewer is always created and logged in. When loginAsAmy is set, the creator's
		// profile replaces the viewer's, and the viewer remains a plain user who can be signed up.
		JsonObject me = loginAsNewUser("13800000001", "me");
		if (loginAsAmy) {
			// PersonalInfo takes an org.json object, so the gson row is copied through its JSON
			// text.
			loginAs(new JSONObject(amy.toString()));
		}
		return me;
	}

	/** Opens the detail by aid, as the message list does, and waits for the server's answer. */
	private ActDetailActivity openDetail() {
		ActDetailActivity detail = launch(new Intent(RuntimeEnvironment.getApplication(), ActDetailActivity.class)
				.putExtra("aid", act.get("aid").getAsString()));
		// The creator's nickname appearing is the sign that the server's answer has been applied
		// to the screen.
		waitFor(() -> "amy".equals(((TextView) detail.findViewById(R.id.nickname)).getText().toString()));
		return detail;
	}

	private static String label(Activity activity, int tab) {
		// Each tab holds its caption in a child tagged "label", which changes with the viewer's
		// role and join state.
		return ((TextView) activity.findViewById(tab).findViewWithTag("label")).getText().toString();
	}

	/** Clicks a view, then confirms the dialog the click opened. */
	private static void clickAndConfirm(View view) {
		// Expects the click to open an AlertDialog at once, since it accepts whichever dialog was
		// shown last.
		view.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static ActDetailActivity.CommentAdapter comments(ActDetailActivity detail) {
		// PullDownListView exposes its inner ListView as mListView, and the comment adapter is
		// read from that list.
		ListView list = ((PullDownListView) detail.findViewById(R.id.pulldownlistview)).mListView;
		return NearbyTest.adapter(list);
	}

	private void addSignUp(JsonObject user, String status) {
		JsonObject sign = new JsonObject();
		sign.addProperty("id", server.store.nextId("act_users"));
		sign.addProperty("aid", act.get("aid").getAsString());
		sign.addProperty("uid", user.get("uid").getAsString());
		// The tests use status "0" for a sign-up still waiting and "1" for a joiner the creator
		// picked.
		sign.addProperty("status", status);
		server.store.table("act_users").add(sign);
	}

	private void comment(String content) {
		JsonObject comment = new JsonObject();
		comment.addProperty("cid", server.store.nextId("comments"));
		comment.addProperty("aid", act.get("aid").getAsString());
		comment.addProperty("uid", amy.get("uid").getAsString());
		comment.addProperty("content", content);
		// Using the current time makes each added comment the newest, so it is expected at item 0
		// after a pull.
		comment.addProperty("create_time", backend.Store.now());
		server.store.table("comments").add(comment);
	}

	/** Starts a new server, holding the stopped one's rows, in its place. */
	@Override
	protected void restartServer() {
		// The stopped store must be captured before super replaces server, or its rows would be
		// lost.
		backend.Store old = server.store;
		super.restartServer();
		// Only these four tables are copied; every other table, msgs included, starts as the new
		// server has it.
		for (String table : new String[] {"users", "acts", "act_users", "comments"}) {
			server.store.table(table).addAll(old.table(table));
		}
	}

	@Test
	public void commentsLoadAgainAfterJoiningAndAfterFailedOrOfflineLoads() throws Exception {
		setUp(false);
		ActDetailActivity detail = openDetail();
		View pull = detail.findViewById(R.id.pulldownlistview);
		ListView list = ((PullDownListView) pull).mListView;
		// Joining comes first, and the label turning to "取消报名" shows the join has been saved.
		clickAndConfirm(detail.findViewById(R.id.tab0));
		waitFor(() -> "取消报名".equals(label(detail, R.id.tab0)));
		// Twelve comments fill the first page of ten and leave two for the load-more footer.
		for (int i = 1; i <= 12; i++) {
			comment("c" + i);
		}
		NearbyTest.pullUntil(pull, () -> comments(detail).getCount() == 10);

		// With the server stopped, a footer tap must fail with the load-failure toast.
		server.stop();
		ShadowToast.reset();
		NearbyTest.footer(list).performClick();
		assertEquals("加载数据失败0", waitForToast());
		restartServer();
		// After the restart the footer is tapped again on each polling round until all twelve
		// comments are shown.
		NearbyTest.waitForLater(() -> {
			if (comments(detail).getCount() == 12) return true;
			NearbyTest.footer(list).performClick();
			return false;
		});

		server.stop();
		ShadowToast.reset();
		NearbyTest.pullDown(pull);
		assertEquals("加载数据失败0", waitForToast());
		restartServer();
		comment("c13");
		// A pull-down reloads from the first page, so the newest comment shows up at item 0.
		NearbyTest.pullUntil(pull, () -> "c13".equals(comments(detail).getItem(0).content));

		// With no active network, a pull is refused with the no-network toast; turning the network
		// back on restores the saved NetworkInfo.
		network(false);
		ShadowToast.reset();
		NearbyTest.pullDown(pull);
		assertEquals("没有网络", waitForToast());
		network(true);
		comment("c14");
		NearbyTest.pullUntil(pull, () -> "c14".equals(comments(detail).getItem(0).content));
	}

	@Test
	public void joinManagerLoadsAgainAfterAFailedOrOfflineLoad() throws Exception {
		JsonObject me = setUp(true);
		addSignUp(me, "0");
		JoinManagerActivity manager = launch(new Intent(RuntimeEnvironment.getApplication(), JoinManagerActivity.class)
				.putExtra("aid", act.get("aid").getAsString()).putExtra("person_total", "1"));
		View pull = manager.findViewById(R.id.pulldownlistview);
		JoinManagerActivity.JoinPeopleAdapter people = NearbyTest.adapter(((PullDownListView) pull).mListView);
		NearbyTest.pullUntil(pull, () -> people.getCount() == 1);
		server.stop();
		NearbyTest.pullDown(pull);
		assertEquals("加载数据失败0", waitForToast());
		restartServer();
		NearbyTest.pullUntil(pull, () -> people.getCount() == 1);

		network(false);
		ShadowToast.reset();
		NearbyTest.pullDown(pull);
		assertEquals("没有网络", waitForToast());
		network(true);
		// A second sign-up added on the server must appear after the next pull succeeds.
		addSignUp(newUser("13800000003", "bob", 31.24, 121.47), "0");
		NearbyTest.pullUntil(pull, () -> people.getCount() == 2);
	}

	@Test
	public void openFromTheListJoinAndSeeThePicture() throws Exception {
		JsonObject me = setUp(false);
		MainActivity main = launch(MainActivity.class);
		// The nearby list on the main screen's first page shows the seeded activity, and tapping
		// its row starts the detail.
		ListView list = NearbyTest.list(NearbyTest.page(main, 0));
		NearActAdapter adapter = NearbyTest.adapter(list);
		waitFor(() -> adapter.getCount() == 1);
		adapter.getView(0, null, list).findViewById(R.id.container).performClick();
		ActDetailActivity detail = launch(waitForStarted(main));
		// view_total reaching "1" shows this opening was counted as a view.
		waitFor(() -> "1".equals(((TextView) detail.findViewById(R.id.view_total)).getText().toString()));
		assertEquals("amy", ((TextView) detail.findViewById(R.id.nickname)).getText().toString());
		assertEquals("游泳", ((TextView) detail.findViewById(R.id.type_name)).getText().toString());
		assertEquals("我要报名", label(detail, R.id.tab0));
		assertEquals("查看更多", label(detail, R.id.tab2));

		clickAndConfirm(detail.findViewById(R.id.tab0));
		assertEquals("参与活动成功", waitForToast());
		waitFor(() -> "取消报名".equals(label(detail, R.id.tab0)));
		assertEquals("1", ((TextView) detail.findViewById(R.id.join_total)).getText().toString());
		// Joining leaves the creator a message of type "1" whose fuid is the joiner.
		JsonObject msg = server.store.find("msgs", "uid", amy.get("uid").getAsString());
		assertEquals("1", msg.get("type").getAsString());
		assertEquals(me.get("uid").getAsString(), msg.get("fuid").getAsString());

		Thread.sleep(850);// the screen ignores a second tap within 800 ms
		detail.findViewById(R.id.act_img).performClick();
		Intent big = waitForStarted(detail);
		assertEquals(ShowBigImage.class.getName(), big.getComponent().getClassName());
		assertEquals(act.get("act_pic").getAsString(), big.getStringExtra("remotepath"));
	}

	@Test
	public void creatorClosesTheActivity() throws Exception {
		setUp(true);
		ActDetailActivity detail = openDetail();
		assertEquals("关闭活动", label(detail, R.id.tab0));
		assertEquals("报名管理", label(detail, R.id.tab2));
		clickAndConfirm(detail.findViewById(R.id.tab0));
		// The expected toast text includes its trailing space.
		assertEquals("成功关闭活动 ", waitForToast());
		waitFor(() -> "重新发布".equals(label(detail, R.id.tab0)));
		assertEquals("0", act.get("valid").getAsString());
	}

	@Test
	public void joiningAnEndedOrUnknownActivityShowsTheServersMessage() throws Exception {
		setUp(false);
		ActDetailActivity detail = openDetail();
		// Ending the activity after the detail has loaded makes the server refuse the join with
		// its own message, and no sign-up row is written.
		act.addProperty("valid", "0");
		clickAndConfirm(detail.findViewById(R.id.tab0));
		assertEquals("活动已结束", waitForToast());
		assertTrue(server.store.table("act_users").isEmpty());

		ShadowToast.reset();
		// No activity has aid 99, so opening it shows the server's not-found message.
		launch(new Intent(RuntimeEnvironment.getApplication(), ActDetailActivity.class).putExtra("aid", "99"));
		assertEquals("活动不存在", waitForToast());
	}

	@Test
	public void commentAndReplyAppearInTheDetail() throws Exception {
		setUp(false);
		ActDetailActivity detail = openDetail();
		// The comment area stays hidden while the activity has no comments.
		assertEquals(View.GONE, detail.findViewById(R.id.comment_container).getVisibility());

		detail.findViewById(R.id.tab1).performClick();
		Intent intent = waitForStarted(detail);
		CommentActivity comment = launch(intent);
		((EditText) comment.findViewById(R.id.txt_content)).setText("  几点集合？ ");
		comment.findViewById(R.id.button_sendmsg).performClick();
		waitFor(comment::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
		// Robolectric does not deliver results between screens, so the detail is handed RESULT_OK
		// by hand, and that result makes it reload its comments.
		shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> comments(detail).getCount() == 1);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.comment_container).getVisibility());
		assertEquals("几点集合？", comments(detail).getItem(0).content);
		// A comment leaves the creator a message of type "4".
		assertEquals("4", server.store.find("msgs", "uid", amy.get("uid").getAsString()).get("type").getAsString());

		ListView list = ((PullDownListView) detail.findViewById(R.id.pulldownlistview)).mListView;
		comments(detail).getView(0, null, list).findViewById(R.id.container).performClick();
		CommentActivity reply = launch(waitForStarted(detail));
		// Tapping a comment opens the comment screen prefilled with a reply to that comment's
		// author.
		assertEquals("回复me：", ((EditText) reply.findViewById(R.id.txt_content)).getText().toString());
	}

	@Test
	public void anEmptyCommentIsNotSent() throws Exception {
		setUp(false);
		CommentActivity comment = launch(new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
				.putExtra("aid", act.get("aid").getAsString()));
		((EditText) comment.findViewById(R.id.txt_content)).setText("   ");
		comment.findViewById(R.id.button_sendmsg).performClick();
		assertEquals("写点东西文字再发送", waitForToast());
		assertFalse(comment.isFinishing());
		assertTrue(server.store.table("comments").isEmpty());
	}

	@Test
	public void creatorPicksJoinersWhoThenShowWithTheirPhones() throws Exception {
		JsonObject me = setUp(true);
		JsonObject bob = newUser("13800000003", "bob", 31.24, 121.47);
		addSignUp(me, "0");
		addSignUp(bob, "0");
		ActDetailActivity detail = openDetail();
		assertEquals("报名管理", label(detail, R.id.tab2));
		detail.findViewById(R.id.tab2).performClick();
		Intent intent = waitForStarted(detail);
		assertEquals("1", intent.getStringExtra("person_total"));
		JoinManagerActivity manager = launch(intent);
		ListView list = ((PullDownListView) manager.findViewById(R.id.pulldownlistview)).mListView;
		JoinManagerActivity.JoinPeopleAdapter people = NearbyTest.adapter(list);
		waitFor(() -> people.getCount() == 2);

		// The second row's view is built before the first row is tapped and is clicked later from
		// this same reference.
		View bobRow = people.getView(1, null, list);
		people.getView(0, null, list).findViewById(R.id.container).performClick();// me
		assertTrue(people.getView(0, null, list).findViewById(R.id.care).isSelected());
		bobRow.findViewById(R.id.container).performClick();
		manager.findViewById(R.id.titlebar_edit).performClick();
		// person_total is "1", so picking two joiners is refused with a dialog and nothing is
		// saved.
		assertEquals("活动人数超过限制，请重新选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		bobRow.findViewById(R.id.container).performClick();// bob unpicked
		Thread.sleep(850);// the title bar ignores a second tap within 800 ms
		// With one joiner picked, saving needs a confirmation and then starts an SMS to that
		// joiner's mobile.
		clickAndConfirm(manager.findViewById(R.id.titlebar_edit));
		assertEquals("保存成功", waitForToast());
		Intent sms = waitForStarted(manager);
		assertEquals("smsto:13800000001", sms.getDataString());
		// After the save the list holds only the picked joiner, now with the mobile shown.
		waitFor(() -> people.getCount() == 1);
		View row = people.getView(0, null, list);
		assertEquals("me", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("13800000001", ((TextView) row.findViewById(R.id.mobile)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.mobile).getVisibility());
	}

	@Test
	public void aPickedJoinerSeesTheCreatorsPhoneOthersDoNot() throws Exception {
		JsonObject me = setUp(false);
		// A sign-up with status "1" makes the viewer a picked joiner, who may open the creator's
		// contact page.
		addSignUp(me, "1");
		ActDetailActivity detail = openDetail();
		assertEquals("取消报名", label(detail, R.id.tab0));
		detail.findViewById(R.id.tab2).performClick();
		Intent intent = waitForStarted(detail);
		// The contact page receives the creator's uid as "userid".
		assertEquals(amy.get("uid").getAsString(), intent.getStringExtra("userid"));
		LookMoreActivity more = launch(intent);
		waitFor(() -> "13800000002".equals(((TextView) more.findViewById(R.id.mobile)).getText().toString()));
		assertEquals("amy", ((TextView) more.findViewById(R.id.name)).getText().toString());

		// With the sign-ups cleared, the viewer is no longer picked: the tab shows a dialog
		// instead of a screen.
		server.store.table("act_users").clear();
		ActDetailActivity other = openDetail();
		other.findViewById(R.id.tab2).performClick();
		assertEquals("您只有在报名并选中之后才能获得发起者的电话",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(other).getNextStartedActivity());
		// Opening the contact page directly still shows the creator's name, but the server leaves
		// the mobile empty.
		LookMoreActivity direct = launch(intent);
		waitFor(() -> "amy".equals(((TextView) direct.findViewById(R.id.name)).getText().toString()));
		assertEquals("", ((TextView) direct.findViewById(R.id.mobile)).getText().toString());
	}
}
