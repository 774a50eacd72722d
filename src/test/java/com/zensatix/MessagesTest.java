/*
 * Tests message notifications and the message lists, using amy as the logged-in user and bob as
 * the sender of messages placed directly in the server's store. From the arguments used here,
 * store.message takes a type, the recipient uid, the sender uid, an activity id and the text. The
 * types are "1" join, "2" follow, "3" invite and "4" comment. The static helpers read list rows by
 * asking the adapter for fresh views. Because of this, taps and texts depend only on what getView
 * binds.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zensatix.functions.MainActivity;
import com.zensatix.functions.discover.MsgContentActivity;
import com.zensatix.functions.nearby.ui.ActDetailActivity;
import com.zensatix.functions.personalcenter.PersonalInfoActivity;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

public class MessagesTest extends AppTest {

	/**
	 * Amy's uid, set by amyAndBob before any message is stored.
	 */
	private String me;
	/**
	 * Bob's uid, the sender of most of the stored messages.
	 */
	private String other;

	/** Logs in as amy and creates bob, who does things to her. */
	private void amyAndBob() throws Exception {
		me = loginAsNewUser("13800000001", "amy").get("uid").getAsString();
		JsonObject bob = newUser("13800000002", "bob", 31.23, 121.47);
		// Bob gets an icon URL served by the test server, so rows that show the sender have an
		// image to load.
		bob.addProperty("uicon", server.store.fileUrl("shop1.png"));
		other = bob.get("uid").getAsString();
	}

	private static ListAdapter rows(MsgContentActivity screen) {
		// The list is reached through the PullDownListView's public mListView field.
		return ((PullDownListView) screen.findViewById(R.id.pulldownlistview)).mListView.getAdapter();
	}

	/** The text of the row's content, as the list shows it. */
	private static String row(MsgContentActivity screen, int position) {
		// A null convertView makes the adapter inflate a new row, so the text is exactly what
		// binding produces for that position.
		View row = rows(screen).getView(position, null, null);
		return ((TextView) row.findViewById(R.id.intro)).getText().toString();
	}

	/** Rows in the list, the load-more footer not counted. */
	private static int rowCount(MsgContentActivity screen) {
		// A result of 0 therefore means an empty list, even though the footer row is still
		// present.
		return rows(screen).getCount() - 1;
	}

	private static MsgContentActivity openCategory(String type, String name) {
		// "type" selects which category the screen loads, and "name" becomes its title bar text.
		return launch(new Intent(RuntimeEnvironment.getApplication(), MsgContentActivity.class)
				.putExtra("type", type).putExtra("name", name));
	}

	private static void tapRow(MsgContentActivity screen, int position) {
		// The click is made on a freshly bound row, so it exercises the listener that getView
		// attaches to the container.
		rows(screen).getView(position, null, null).findViewById(R.id.container).performClick();
	}

	private static String badge(MainActivity main, int id) {
		TextView badge = (TextView) main.findViewById(id);
		// A hidden badge reads as "", so callers can use isEmpty() to test for "not shown".
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	@Test
	public void followInviteJoinAndCommentShowTheirCountsAndTheDot() throws Exception {
		amyAndBob();
		// Four categories are filled for amy: two joins, for activities 7 and 8, and one each of
		// follow, invite and comment.
		server.store.message("2", me, other, "", "bob 关注了你");
		server.store.message("3", me, other, "", "bob 邀请了你");
		server.store.message("1", me, other, "7", "bob 报名了你的活动");
		server.store.message("1", me, other, "8", "bob 报名了你的活动");
		server.store.message("4", me, other, "7", "bob 评论了你的活动");
		// This follow is addressed to bob, so amy's fans badge must still read 1.
		server.store.message("2", other, me, "", "amy 关注了你");
		MainActivity main = launch(MainActivity.class);
		View dot = main.findViewById(R.id.msg_dot);
		waitFor(() -> dot.getVisibility() == View.VISIBLE);

		main.findViewById(R.id.tab2).performClick();
		// The test waits for the join badge first, then reads the other badges; the two joins give
		// a join count of 2.
		waitFor(() -> !badge(main, R.id.img_more_join).isEmpty());
		assertEquals("2", badge(main, R.id.img_more_join));
		assertEquals("1", badge(main, R.id.img_more_fans));
		assertEquals("1", badge(main, R.id.img_more_invite));
		assertEquals("1", badge(main, R.id.img_more_comment));
	}

	@Test
	public void onceReadTheDotAndTheCountAreHidden() throws Exception {
		amyAndBob();
		server.store.message("2", me, other, "", "bob 关注了你");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.tab2).performClick();
		// Both the fans count and the red dot must appear before the category is opened.
		waitFor(() -> badge(main, R.id.img_more_fans).equals("1") && main.findViewById(R.id.msg_dot).getVisibility() == View.VISIBLE);

		main.findViewById(R.id.menu_fans).performClick();
		// The started intent is launched as a real MsgContentActivity, and the test waits for its
		// single row to load.
		MsgContentActivity fans = launch(waitForStarted(main));
		waitFor(() -> rowCount(fans) == 1);
		// Pausing and resuming the main screen makes it refresh, and now that the list has been
		// viewed, the count must be gone and the dot hidden.
		controller.pause().resume();
		waitFor(() -> badge(main, R.id.img_more_fans).isEmpty() && main.findViewById(R.id.msg_dot).getVisibility() != View.VISIBLE);
	}

	@Test
	public void pushedMessageReloadsTheDot() throws Exception {
		amyAndBob();
		server.store.message("3", me, other, "", "bob 邀请了你");
		MainActivity main = launch(MainActivity.class);
		View dot = main.findViewById(R.id.msg_dot);
		waitFor(() -> dot.getVisibility() == View.VISIBLE);
		// The only stored message is marked read on the server directly, without any app action,
		// so only the broadcast can make the dot update.
		server.store.table("msgs").get(0).addProperty("read", "1");
		main.sendBroadcast(new Intent(MainActivity.MESSAGE_RECEIVED_ACTION));
		waitFor(() -> dot.getVisibility() != View.VISIBLE);
		server.store.message("4", me, other, "7", "bob 评论了你的活动");
		// A new unread comment plus another broadcast must bring the dot back.
		main.sendBroadcast(new Intent(MainActivity.MESSAGE_RECEIVED_ACTION));
		waitFor(() -> dot.getVisibility() == View.VISIBLE);
	}

	@Test
	public void categoryListsNewestFirstAndOpensWhatEachIsAbout() throws Exception {
		amyAndBob();
		server.store.message("1", me, other, "7", "bob 报名了你的活动《游泳》");
		server.store.message("1", me, other, "8", "bob 报名了你的活动《瑜伽》");
		server.store.message("2", me, other, "", "bob 关注了你");

		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.tab2).performClick();
		// The test waits until the message fragment's menu is in the view tree before clicking it.
		waitFor(() -> main.findViewById(R.id.menu_join) != null);
		main.findViewById(R.id.menu_join).performClick();
		MsgContentActivity joins = launch(waitForStarted(main));
		waitFor(() -> rowCount(joins) == 2);
		// The title comes from the category name passed in the intent.
		assertEquals("新报名", ((TextView) joins.findViewById(R.id.titlebar_title)).getText().toString());
		// Newest first: the second join stored (《瑜伽》, activity 8) is row 0, and the first (《游泳》,
		// activity 7) is row 1.
		assertEquals("bob 报名了你的活动《瑜伽》", row(joins, 0));
		assertEquals("bob 报名了你的活动《游泳》", row(joins, 1));
		tapRow(joins, 1);
		Intent act = shadowOf(joins).getNextStartedActivity();
		assertEquals(ActDetailActivity.class.getName(), act.getComponent().getClassName());
		// Tapping row 1 opens the activity page for the join's activity id, "7".
		assertEquals("7", act.getStringExtra("aid"));

		MsgContentActivity fans = openCategory("2", "新粉丝");
		waitFor(() -> rowCount(fans) == 1);
		tapRow(fans, 0);
		Intent user = shadowOf(fans).getNextStartedActivity();
		assertEquals(PersonalInfoActivity.class.getName(), user.getComponent().getClassName());
		// A follow row opens the profile of the sender, bob.
		assertEquals(other, user.getStringExtra("uid"));
	}

	@Test
	public void clearingAfterConfirmingEmptiesTheListAndTheServer() throws Exception {
		amyAndBob();
		server.store.message("4", me, other, "7", "bob 评论了你的活动");
		server.store.message("3", me, other, "", "bob 邀请了你");
		MsgContentActivity comments = openCategory("4", "新评论");
		waitFor(() -> rowCount(comments) == 1);

		// The title bar's edit button asks for confirmation, and the clearing only happens after
		// the positive button is pressed.
		comments.findViewById(R.id.titlebar_edit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("清空数据成功", waitForToast());
		// When the list is emptied, the empty view is shown.
		waitFor(() -> rowCount(comments) == 0 && comments.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(1, server.store.table("msgs").size());
		// Only the comment category is cleared on the server, so the invite (type "3") is the one
		// row left.
		assertEquals("3", server.store.table("msgs").get(0).get("type").getAsString());
	}

	@Test
	public void pullingAgainAfterAFailedOrOfflineLoadReloadsTheList() throws Exception {
		amyAndBob();
		server.store.message("2", me, other, "", "bob 关注了你");
		MsgContentActivity fans = openCategory("2", "新粉丝");
		View pull = fans.findViewById(R.id.pulldownlistview);
		NearbyTest.pullUntil(pull, () -> rowCount(fans) == 1);
		server.stop();
		NearbyTest.pullDown(pull);
		// While the server is down, the pull reports a load failure as a toast.
		assertEquals("加载数据失败0", waitForToast());
		restartServer();
		// After the restart, the users and messages are created again before pulling.
		amyAndBob();
		server.store.message("2", me, other, "", "bob 关注了你");
		server.store.message("3", me, other, "", "bob 邀请了你");
		server.store.message("2", me, other, "", "bob 又关注了你");
		// There are two follows and one invite, so the fans list now has 2 rows.
		NearbyTest.pullUntil(pull, () -> rowCount(fans) == 2);

		network(false);
		// The toasts are reset so that waitForToast cannot return the earlier failure text instead
		// of the offline one.
		ShadowToast.reset();
		NearbyTest.pullDown(pull);
		assertEquals("没有网络", waitForToast());
		network(true);
		server.store.message("2", me, other, "", "bob 再关注了你");
		// Once back online, a third follow must appear on the next successful pull.
		NearbyTest.pullUntil(pull, () -> rowCount(fans) == 3);
	}

	@Test
	public void aListTheServerRefusesShowsItsMessage() throws Exception {
		amyAndBob();
		// No "type" extra is sent, and the server's refusal text is shown to the user as a toast.
		launch(new Intent(RuntimeEnvironment.getApplication(), MsgContentActivity.class).putExtra("name", "新报名"));
		assertEquals("消息类型不对", waitForToast());
	}
}
