/*
 * Drives the profile screens under Robolectric against the test server: the my-page tab, the
 * user's own page, the info editor, another user's page, the following and fans lists, history and
 * collected venues, and the coach flow. Each test seeds rows straight into server.store tables
 * (follows, acts, collects, photos, act_users) through the private builders, opens a screen, and
 * then waits on its views or on a toast. Every interaction goes through tap, which sleeps first
 * and then runs the main looper through settle, so steps run strictly one after another. List
 * reads go through list and rows, which also settle first. Photo uploads are acted out by
 * choosePicture, which answers the album picker and the crop screen with shadow results; Pictures
 * is a content provider that only the tests needing a crop without a bitmap register.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zensatix.functions.MainActivity;
import com.zensatix.functions.create.ui.SelectBusActitvity;
import com.zensatix.functions.goldmoney.ui.WebViewActivity;
import com.zensatix.functions.hot.ui.BusDetailActivity;
import com.zensatix.functions.nearby.ui.ActDetailActivity;
import com.zensatix.functions.personalcenter.ApplyCoashActivity;
import com.zensatix.functions.personalcenter.CollectBusActivity;
import com.zensatix.functions.personalcenter.HistoryActActivity;
import com.zensatix.functions.personalcenter.PersonalInfoActivity;
import com.zensatix.functions.personalcenter.PersonalInfoEditorActivity;
import com.zensatix.functions.personalcenter.SelfInfoActivity;
import com.zensatix.functions.personalcenter.UserListActivity;
import com.zensatix.model.ActInfo;
import com.zensatix.model.BusInfo;
import com.zensatix.model.PersonalInfo;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Store;
import com.google.gson.JsonObject;

public class ProfileTest extends AppTest {

	// ---------------------------------------------------------------- 1. my page

	@Test
	public void profileTabShowsMeAndUploadsTheAvatarAndAnAlbumPhoto() throws Exception {
		// The returned JsonObject is the user's row itself: later addProperty calls on it (uid,
		// isCoach, easemob) change what the server answers, and tests read it back to check what
		// the server saved, as with sex, coach_bid and isCoach.
		JsonObject me = loginAsNewUser("13800000020", "小明");
		// One follow from me, so the following count becomes 1 while the fans count stays 0.
		follow(me, newUser("13800000021", "小红", 31.23, 121.47));
		act(me, "羽毛球", "1");
		// setup() runs create, start and resume; the controller is kept so the test can later
		// pause and resume the screen as if coming back from another one.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		tap(main.findViewById(R.id.tab3));
		// The profile fills in asynchronously, so the test waits on the following count before
		// asserting the other header fields.
		waitFor(() -> "1".equals(text(main, R.id.follow_total_num)));
		assertEquals("小明", text(main, R.id.user_nickname));
		assertEquals("0", text(main, R.id.fans_total_num));
		assertEquals("1", text(main, R.id.act_num));
		assertEquals("羽毛球", text(main, R.id.act_name));
		// With neither an avatar nor album photos the grid is empty; after the avatar upload it
		// holds the avatar tile plus the add tile, which is why the wait below expects 2.
		assertEquals(0, tiles(main).size());// 还没有头像和照片

		ShadowToast.reset();
		choosePicture(main, main.findViewById(R.id.icon_header));
		assertEquals("上传头像成功！", waitForToast());
		// Pausing and resuming stands for coming back from the crop screen, and the wait that
		// follows needs both the saved avatar address and the two-tile grid to show that the page
		// reloaded.
		controller.pause().resume();// 从裁剪页回来
		waitFor(() -> me.get("uicon").getAsString().equals(PersonalInfo.getUicon()) && tiles(main).size() == 2);
		// Tile 0 is the avatar at this point, so the picture it opens must be the address stored
		// in the user's uicon.
		assertEquals(me.get("uicon").getAsString(), tapTile(main, 0));

		ShadowToast.reset();
		// Index 1 is the add tile: the grid is the avatar followed by the add tile.
		choosePicture(main, tiles(main).get(1));
		assertEquals("上传图片成功！", waitForToast());
		controller.pause().resume();
		// The path of the first photos row; once a photo exists, tile 0 opens it instead of the
		// avatar.
		String path = server.store.table("photos").get(0).get("path").getAsString();
		waitFor(() -> path.equals(tapTile(main, 0)));

		// 各个入口
		Object[][] links = { { R.id.personal_info_edit, PersonalInfoEditorActivity.class }, { R.id.follow_total, UserListActivity.class },
				{ R.id.act_detail, HistoryActActivity.class }, { R.id.show_gold, WebViewActivity.class } };
		// Each entry is tapped on the same main screen, and the next started intent must name the
		// expected class; the 850 ms wait inside tap keeps these taps from being dropped as double
		// taps.
		for (Object[] link : links) {
			tap(main.findViewById((Integer) link[0]));
			assertEquals(((Class<?>) link[1]).getName(), waitForStarted(main).getComponent().getClassName());
		}
	}

	@Test
	public void ownPageShowsCountsAndLastActivityAndAnAddedPhotoAppears() throws Exception {
		JsonObject me = loginAsNewUser("13800000014", "小明");
		// Storing bytes under me.jpg lets the uicon address set on the next line point at a file
		// the server holds.
		server.store.files.put("me.jpg", new byte[] { 1, 2, 3 });
		me.addProperty("uicon", server.store.fileUrl("me.jpg"));
		JsonObject fan = newUser("13800000015", "小红", 31.23, 121.47);
		follow(fan, me);
		// Her inviter field points at me, giving me one invite. The two users below both name the
		// third user as inviter, so he has 2 invites against my 1, and the page is expected to
		// rank me second.
		fan.addProperty("inviter", me.get("uid").getAsString());// 她经我邀请注册
		JsonObject top = newUser("13800000022", "小刚", 31.23, 121.47);
		newUser("13800000023", "小丽", 31.23, 121.47).addProperty("inviter", top.get("uid").getAsString());
		newUser("13800000024", "小芳", 31.23, 121.47).addProperty("inviter", top.get("uid").getAsString());
		act(me, "羽毛球", "1");
		// The own page is opened for my uid, taken from my row.
		SelfInfoActivity page = launch(new Intent(RuntimeEnvironment.getApplication(), SelfInfoActivity.class)
				.putExtra("uid", me.get("uid").getAsString()));
		waitFor(() -> "小明".equals(text(page, R.id.user_nickname)));
		assertEquals("粉丝(1)", text(page, R.id.fans_total));
		assertEquals("目前排名第2位", text(page, R.id.invite_rank));
		assertEquals("1", text(page, R.id.act_num));
		assertEquals(View.VISIBLE, page.findViewById(R.id.act_detail).getVisibility());
		assertEquals("羽毛球", text(page, R.id.act_name));
		// 没有相册照片时头像占第一格，后面是添加照片的格子
		assertEquals(2, tiles(page).size());

		ShadowToast.reset();
		// Tile 1 is the add tile, because with no album photos the avatar takes the first cell.
		choosePicture(page, tiles(page).get(1));
		assertEquals("上传图片成功！", waitForToast());
		String path = server.store.table("photos").get(0).get("path").getAsString();
		// 上传后页面重新加载，第一格换成新照片
		waitFor(() -> path.equals(tapTile(page, 0)));
		assertEquals(2, tiles(page).size());
		// The file key is the path after its last '/'; a non-empty entry in store.files shows that
		// the cropped bitmap's bytes reached the server.
		assertTrue(server.store.files.get(path.substring(path.lastIndexOf('/') + 1)).length > 0);
	}

	@Test
	public void fourPhotosPutTheAddTileOnANewRowAndOddCropsOrLeavingDoNotCrash() throws Exception {
		JsonObject me = loginAsNewUser("13800000026", "小明");
		// Four photos rows are seeded for me, so the grid should hold four photo tiles plus the
		// add tile, five in all.
		for (int i = 1; i <= 4; i++) {
			JsonObject photo = new JsonObject();
			photo.addProperty("uid", me.get("uid").getAsString());
			photo.addProperty("path", server.store.fileUrl("photo" + i + ".jpg"));
			server.store.table("photos").add(photo);
		}
		Robolectric.setupContentProvider(Pictures.class, "pictures");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		tap(main.findViewById(R.id.tab3));
		SelfInfoActivity page = launch(new Intent(RuntimeEnvironment.getApplication(), SelfInfoActivity.class)
				.putExtra("uid", me.get("uid").getAsString()));
		// The expected toast text comes from the app's string resources rather than a literal.
		String notFound = main.getString(R.string.cant_find_pictures);
		for (Activity screen : new Activity[] { main, page }) {
			// The main tab and the own page show the same user's grid, so both screens get the
			// same checks.
			waitFor(() -> tiles(screen).size() == 5);
			ViewGroup grid = (ViewGroup) screen.findViewById(R.id.person_imgs);
			assertEquals(2, grid.getChildCount());// 一行四张，添加照片的格子另起一行
			assertEquals(4, ((ViewGroup) grid.getChildAt(0)).getChildCount());
			// 裁剪页只给回 Uri、没有图片；Uri 查不到行，或行里没有文件路径
			for (Intent cropped : new Intent[] { new Intent().setData(Uri.parse("content://pictures/none")).putExtra("output", "x"),
					new Intent().setData(Uri.parse("content://pictures/nopath")) }) {
				ShadowToast.reset();
				// Index 4 is the add tile on the second row. The Uri ending in "none" yields an
				// empty cursor from Pictures, and "nopath" yields one row that has only an _id
				// column; each crop result must end in the not-found toast.
				choosePicture(screen, tiles(screen).get(4), cropped);
				assertEquals(notFound, waitForToast());
			}
		}

		// 上传和重新加载都在离开主界面之后才有回应
		ShadowToast.reset();
		// While this thread holds the store's monitor, any server work that synchronizes on the
		// same store has to wait, so the screen is destroyed before that work can answer.
		synchronized (server.store) {
			choosePicture(main, tiles(main).get(4));
			controller.pause().resume().pause().stop().destroy();
		}
		// The success toast still arrives after destroy, which shows the upload reply is handled
		// with no live main screen.
		assertEquals("上传图片成功！", waitForToast());
		// Waiting on the clock simply keeps polling for half a second, leaving room for a late
		// reload reply to run against the destroyed screen; the test passes when nothing throws.
		long until = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > until);
	}

	// ---------------------------------------------------------------- 2. edit my info

	@Test
	public void editedInfoIsSavedAndShownAgain() throws Exception {
		JsonObject me = loginAsNewUser("13800000001", "小明");
		PersonalInfoEditorActivity editor = launch(PersonalInfoEditorActivity.class);
		// The editor loads the profile asynchronously; the nickname row filling in marks the end
		// of the load.
		waitFor(() -> "小明".equals(row(editor, R.id.create_nickname)));
		assertTrue(editor.findViewById(R.id.gender_male).isSelected());
		tap(editor.findViewById(R.id.gender_female));
		((EditText) editor.findViewById(R.id.create_nickname).findViewWithTag("txt")).setText("大明");
		pickNumber(editor, R.id.create_height, 175);
		pickNumber(editor, R.id.create_weight, 65);
		tap(editor.findViewById(R.id.create_birthday));
		// DatePicker months count from zero, so month 4 is May and the saved date is read back
		// later as 1990-05-20.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class).updateDate(1990, 4, 20);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		typeInDialog(editor, R.id.create_intro, "周末爱打球");
		typeInDialog(editor, R.id.create_hobby, "羽毛球");
		typeInDialog(editor, R.id.create_school, "复旦大学");
		typeInDialog(editor, R.id.create_company, "运动公司");
		// Save is the title bar's edit button; on success the editor toasts and finishes itself.
		assertEquals("保存成功", toastAfterTap(editor.findViewById(R.id.titlebar_edit)));
		assertTrue(editor.isFinishing());

		PersonalInfoEditorActivity again = launch(PersonalInfoEditorActivity.class);
		waitFor(() -> "大明".equals(row(again, R.id.create_nickname)));
		// Height and weight are shown back with their units, for example 175 becomes "175 CM".
		assertEquals("175 CM", row(again, R.id.create_height));
		assertEquals("65 KG", row(again, R.id.create_weight));
		assertEquals("1990-05-20", row(again, R.id.create_birthday));
		assertEquals("周末爱打球", row(again, R.id.create_intro));
		assertEquals("羽毛球", row(again, R.id.create_hobby));
		assertEquals("复旦大学", row(again, R.id.create_school));
		assertEquals("运动公司", row(again, R.id.create_company));
		// Choosing female is stored on the server as sex 1.
		assertEquals(1, me.get("sex").getAsInt());
		assertTrue(again.findViewById(R.id.gender_female).isSelected() && !again.findViewById(R.id.gender_male).isSelected());
	}

	@Test
	public void heightAndWeightOutsideTheirRangesAreRefused() throws Exception {
		JsonObject me = loginAsNewUser("13800000002", "小红");
		PersonalInfoEditorActivity editor = launch(PersonalInfoEditorActivity.class);
		waitFor(() -> "小红".equals(row(editor, R.id.create_nickname)));
		// 没填过身高时是 0
		assertEquals("身高为30 - 200 之间", toastAfterTap(editor.findViewById(R.id.titlebar_edit)));
		// A height of 200 is refused as well, while 160 below gets past the height check.
		pickNumber(editor, R.id.create_height, 200);
		assertEquals("身高为30 - 200 之间", toastAfterTap(editor.findViewById(R.id.titlebar_edit)));
		pickNumber(editor, R.id.create_height, 160);
		// With height 160 accepted, a weight of 50 is refused with the weight message.
		pickNumber(editor, R.id.create_weight, 50);
		assertEquals("体重为50 - 300 之间", toastAfterTap(editor.findViewById(R.id.titlebar_edit)));
		// None of the refused saves finished the editor or wrote a height into my row.
		assertTrue(!editor.isFinishing() && !me.has("height"));
	}

	@Test
	public void editorWhoseProfileFailedToLoadChecksTheFormOffersCoachingAndTakesACropWithoutABitmap() throws Exception {
		loginAsNewUser("13800000027", "小明");
		// With the server stopped, the editor's load fails with the "加载数据失败0" toast and keeps an
		// empty form, so its height still fails the check.
		server.stop();
		PersonalInfoEditorActivity editor = launch(PersonalInfoEditorActivity.class);
		assertEquals("加载数据失败0", waitForToast());
		assertEquals("身高为30 - 200 之间", toastAfterTap(editor.findViewById(R.id.titlebar_edit)));
		// The coach button still starts ApplyCoashActivity even though the profile never loaded.
		tap(editor.findViewById(R.id.button_coash));
		assertEquals(ApplyCoashActivity.class.getName(), waitForStarted(editor).getComponent().getClassName());

		Robolectric.setupContentProvider(Pictures.class, "pictures");
		ShadowToast.reset();
		// The crop answer has a Uri and an "output" extra but no bitmap; with Uri "none" Pictures
		// returns no row, so the not-found toast is expected.
		choosePicture(editor, editor.findViewById(R.id.user_add), new Intent().setData(Uri.parse("content://pictures/none")).putExtra("output", "x"));
		assertEquals(editor.getString(R.string.cant_find_pictures), waitForToast());
	}

	// ---------------------------------------------------------------- 3. another user's page

	@Test
	public void followAndUnfollowChangeHerFansCountAndMyFollowingList() throws Exception {
		loginAsNewUser("13800000016", "小明");
		JsonObject her = newUser("13800000017", "小红", 31.2290, 121.4480);
		PersonalInfoActivity page = openPage(her);
		assertEquals("0", text(page, R.id.fans_total));
		// tab2 toggles following: this tap follows her and its label becomes "不关注".
		assertEquals("关注成功", toastAfterTap(page.findViewById(R.id.tab2)));
		assertEquals("不关注", ((TextView) page.findViewById(R.id.tab2).findViewWithTag("label")).getText().toString());
		// Opening her page again reads a fresh fans count from the server.
		assertEquals("1", text(openPage(her), R.id.fans_total));
		UserListActivity following = launch(new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class)
				.putExtra("type", UserListActivity.TYPE_USER_LIST_FOLLOW).putExtra("title", "关注"));
		// The following list is launched without a uid, and it shows my own follows.
		waitFor(() -> rows(following).getCount() == 1);
		assertEquals("小红", rowText(following, 0, R.id.name));

		assertEquals("取消关注成功！", toastAfterTap(page.findViewById(R.id.tab2)));
		assertEquals("关注", ((TextView) page.findViewById(R.id.tab2).findViewWithTag("label")).getText().toString());
		assertEquals("0", text(openPage(her), R.id.fans_total));
		// Relaunching with the same intent loads the list again, now empty; the wait is on the
		// list's empty view.
		UserListActivity none = launch(following.getIntent());
		waitFor(() -> none.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(none).getCount());
	}

	@Test
	public void inviteSendFlowerAndChatOnAnotherUsersPage() throws Exception {
		loginAsNewUser("13800000003", "小明");
		JsonObject her = newUser("13800000004", "小红", 31.2290, 121.4480);
		PersonalInfoActivity page = openPage(her);
		assertEquals("0", text(page, R.id.charm));

		assertEquals("邀请成功！", toastAfterTap(page.findViewById(R.id.titlebar_edit)));
		// The invite is stored as the first msgs row, with type "3" and her uid as the receiver.
		JsonObject invite = server.store.table("msgs").get(0);
		assertEquals("3", invite.get("type").getAsString());
		assertEquals(her.get("uid").getAsString(), invite.get("uid").getAsString());

		assertEquals("送花成功！", toastAfterTap(page.findViewById(R.id.tab1)));
		// A fresh page is opened because the charm count only changes on the server.
		assertEquals("1", text(openPage(her), R.id.charm));

		// Chat only opens when the chat login flag is set as well as her chat account being
		// present.
		PersonalInfo.setEasemobLogin(true);// 主界面登录聊天后
		tap(page.findViewById(R.id.tab0));
		Intent chat = waitForStarted(page);
		// The chat screen gets her chat account id and her nickname as extras.
		assertEquals(her.get("easemob").getAsString(), chat.getStringExtra("userId"));
		assertEquals("小红", chat.getStringExtra("nickname"));
	}

	@Test
	public void chatNeedsBothChatAccountsAndAnUnknownUserShowsTheServersMessage() throws Exception {
		loginAsNewUser("13800000005", "小明");
		JsonObject her = newUser("13800000006", "小红", 31.2290, 121.4480);
		PersonalInfoActivity page = openPage(her);
		// Without the chat login flag, tab0 shows the permission toast rather than opening chat.
		assertEquals("您的权限不够，请升级！", toastAfterTap(page.findViewById(R.id.tab0)));
		PersonalInfo.setEasemobLogin(true);
		her.addProperty("easemob", "");
		PersonalInfoActivity again = openPage(her);
		assertEquals("对方用户暂未申请通讯服务，请尝试使用其他方法联系", toastAfterTap(again.findViewById(R.id.tab0)));

		ShadowToast.reset();
		// Uid "99" has no user row, so the page shows the server's message.
		launch(new Intent(RuntimeEnvironment.getApplication(), PersonalInfoActivity.class).putExtra("uid", "99"));
		assertEquals("用户不存在", waitForToast());
	}

	// ---------------------------------------------------------------- 4. following and fans lists

	@Test
	public void fansListIsPagedAndARowOpensThatUser() throws Exception {
		JsonObject me = loginAsNewUser("13800000007", "小明");
		for (int i = 1; i <= 12; i++) {
			// Phone numbers run from "13900001001" for i = 1 to "13900001012" for i = 12; each new
			// user follows me.
			follow(newUser("1390000" + (1000 + i), "粉丝" + i, 31.23, 121.47), me);
		}
		UserListActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class)
				.putExtra("type", UserListActivity.TYPE_USER_LIST_FANS).putExtra("title", "粉丝"));
		// The first page holds 10 rows, newest fan first, so row 0 is the twelfth fan.
		waitFor(() -> rows(list).getCount() == 10);
		assertEquals("粉丝12", rowText(list, 0, R.id.name));
		assertEquals(View.VISIBLE, loadMore(list).getVisibility());
		tap(loadMore(list));
		// Load more fetches the remaining 2 rows, and since no page remains the footer is hidden.
		waitFor(() -> rows(list).getCount() == 12);
		assertEquals("粉丝1", rowText(list, 11, R.id.name));
		assertEquals(View.GONE, loadMore(list).getVisibility());

		// Row 11 is the first fan; clicking its container opens that user's page with her uid.
		listRow(list, 11).findViewById(R.id.container).performClick();
		Intent open = waitForStarted(list);
		assertEquals(PersonalInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(server.store.find("users", "nickname", "粉丝1").get("uid").getAsString(), open.getStringExtra("uid"));
	}

	@Test
	public void followingListShowsWhomTheGivenUserFollows() throws Exception {
		JsonObject me = loginAsNewUser("13800000008", "小明");
		JsonObject her = newUser("13800000009", "小红", 31.23, 121.47);
		JsonObject him = newUser("13800000010", "小刚", 31.23, 121.47);
		follow(her, him);
		follow(me, her);
		UserListActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class)
				.putExtra("type", UserListActivity.TYPE_USER_LIST_FOLLOW).putExtra("title", "关注").putExtra("uid", her.get("uid").getAsString()));
		waitFor(() -> rows(list).getCount() == 1);
		assertEquals("小刚", rowText(list, 0, R.id.name));
		assertEquals(View.GONE, loadMore(list).getVisibility());
	}

	// ---------------------------------------------------------------- 5. history and collected venues

	@Test
	public void historyListsMyActivitiesByTheChosenTypeAndOpensTheDetail() throws Exception {
		JsonObject me = loginAsNewUser("13800000018", "小明");
		JsonObject her = newUser("13800000019", "小红", 31.2290, 121.4480);
		act(me, "羽毛球", "1");
		act(me, "游泳", "0");
		// Her act, joined by me through the act_users row below with status "0".
		JsonObject joined = act(her, "瑜伽", "1");
		JsonObject signUp = new JsonObject();
		signUp.addProperty("id", "1");
		signUp.addProperty("aid", joined.get("aid").getAsString());
		signUp.addProperty("uid", me.get("uid").getAsString());
		signUp.addProperty("status", "0");
		server.store.table("act_users").add(signUp);
		HistoryActActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), HistoryActActivity.class)
				.putExtra("uid", me.get("uid").getAsString()));
		waitFor(() -> rows(list).getCount() == 1);
		assertEquals("羽毛球", rowText(list, 0, R.id.type_name));
		chooseType(list, "我报名的");
		waitFor(() -> "瑜伽".equals(rowText(list, 0, R.id.type_name)));
		assertEquals("小红", rowText(list, 0, R.id.nickname));
		// The ended filter shows my act whose valid flag is "0".
		chooseType(list, "已结束的");
		waitFor(() -> "游泳".equals(rowText(list, 0, R.id.type_name)));
		assertEquals(1, rows(list).getCount());

		listRow(list, 0).findViewById(R.id.container).performClick();
		Intent open = waitForStarted(list);
		assertEquals(ActDetailActivity.class.getName(), open.getComponent().getClassName());
		// The detail screen gets the whole act as a parcelable, whose title is checked.
		assertEquals("游泳", ((ActInfo) open.getParcelableExtra("act")).title);
	}

	@Test
	public void collectedVenuesAreListedAndOpenTheirDetail() throws Exception {
		JsonObject me = loginAsNewUser("13800000011", "小明");
		// Venues 1 and 3 are collected in that order; the list shows the later one first, so row 1
		// is venue 1, whose id the detail intent carries.
		collect(me, "1");
		collect(me, "3");
		CollectBusActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), CollectBusActivity.class)
				.putExtra("uid", me.get("uid").getAsString()));
		waitFor(() -> rows(list).getCount() == 2);
		assertEquals("陆家嘴瑜伽会所", rowText(list, 0, R.id.bus_name));
		assertEquals("静安游泳馆", rowText(list, 1, R.id.bus_name));
		listRow(list, 1).findViewById(R.id.container).performClick();
		Intent open = waitForStarted(list);
		assertEquals(BusDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", ((BusInfo) open.getParcelableExtra("bus")).id);
	}

	@Test
	public void listsRefreshAgainAfterAnOfflineOrAFailedLoad() throws Exception {
		JsonObject me = loginAsNewUser("13800000028", "小明");
		String uid = me.get("uid").getAsString();
		// Three lists for the same uid, each waited on until its empty view shows.
		Activity[] lists = { launch(new Intent(RuntimeEnvironment.getApplication(), CollectBusActivity.class).putExtra("uid", uid)),
				launch(new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("type", UserListActivity.TYPE_USER_LIST_FANS).putExtra("uid", uid)),
				launch(new Intent(RuntimeEnvironment.getApplication(), HistoryActActivity.class).putExtra("uid", uid)) };
		for (Activity list : lists) waitFor(() -> list.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
		// Round 1 refreshes while offline and round 2 with a uid the server cannot find; either
		// way each of the three lists toasts once, 3 in all. After restoring, one more row of each
		// kind is added, so in round n every list holds n rows.
		for (int n = 1; n <= 2; n++) {
			// A final copy of n so the lambdas below can capture it.
			int round = n;
			ShadowToast.reset();
			if (round == 1) network(false);
			else me.addProperty("uid", "0");// 服务器找不到这个用户，请求失败
			// Each screen is its own refresh listener, so onRefresh is called on it directly
			// instead of pulling the list.
			for (Activity list : lists) ((PullDownListView.OnRefreshListioner) list).onRefresh();
			waitFor(() -> ShadowToast.shownToastCount() == 3);
			network(true);
			me.addProperty("uid", uid);
			collect(me, String.valueOf(round));
			// Phone numbers are "13800000031" and "13800000032", one new fan per round.
			follow(newUser("1380000003" + round, "粉丝" + round, 31.23, 121.47), me);
			act(me, "羽毛球", "1");
			for (Activity list : lists) ((PullDownListView.OnRefreshListioner) list).onRefresh();
			for (Activity list : lists) waitFor(() -> rows(list).getCount() == round);
		}
	}

	// ---------------------------------------------------------------- 6. coach

	@Test
	public void applyToBeACoachThenCancelIt() throws Exception {
		JsonObject me = loginAsNewUser("13800000012", "小明");
		PersonalInfoEditorActivity editor = launch(PersonalInfoEditorActivity.class);
		waitFor(() -> "小明".equals(row(editor, R.id.create_nickname)));
		// The coach button's label shows the current state: apply when not a coach, cancel when
		// one.
		assertEquals("申请成为教练", row(editor, R.id.button_coash));
		tap(editor.findViewById(R.id.button_coash));
		Intent applyIntent = waitForStarted(editor);
		ApplyCoashActivity apply = launch(applyIntent);

		tap(apply.findViewById(R.id.create_name));
		Intent pick = waitForStarted(apply);
		assertEquals(SelectBusActitvity.class.getName(), pick.getComponent().getClassName());
		// Answers the venue picker with venue 2 and its name, which the form shows in its name
		// row.
		shadowOf(apply).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("bid", "2").putExtra("name", "徐汇羽毛球中心"));
		assertEquals("徐汇羽毛球中心", row(apply, R.id.create_name));
		assertEquals("申请成为教练成功", toastAfterTap(apply.findViewById(R.id.titlebar_edit)));
		// A successful application sets RESULT_OK and saves the chosen venue as the user's
		// coach_bid.
		assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
		assertEquals("2", me.get("coach_bid").getAsString());

		// Feeding the apply screen's result back to the editor makes it reload and switch the
		// button to cancel.
		shadowOf(editor).receiveResult(applyIntent, Activity.RESULT_OK, null);
		waitFor(() -> "取消成为教练".equals(row(editor, R.id.button_coash)));
		assertEquals("取消成为教练成功", toastAfterTap(editor.findViewById(R.id.button_coash)));
		assertEquals("申请成为教练", row(editor, R.id.button_coash));
		assertEquals("0", me.get("isCoach").getAsString());
	}

	@Test
	public void applyingNeedsAVenueAndCancellingShowsTheServersMessage() throws Exception {
		JsonObject me = loginAsNewUser("13800000013", "小明");
		ApplyCoashActivity apply = launch(ApplyCoashActivity.class);
		assertEquals("请选择场馆", toastAfterTap(apply.findViewById(R.id.titlebar_edit)));

		// Marking me a coach before opening the editor gives the cancel label; resetting it
		// afterwards makes the cancel request fail with the server's message.
		me.addProperty("isCoach", "1");
		PersonalInfoEditorActivity editor = launch(PersonalInfoEditorActivity.class);
		waitFor(() -> "取消成为教练".equals(row(editor, R.id.button_coash)));
		me.addProperty("isCoach", "0");// 已在别处取消
		assertEquals("你还不是教练", toastAfterTap(editor.findViewById(R.id.button_coash)));
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the user's page and waits until it shows them. */
	private PersonalInfoActivity openPage(JsonObject user) {
		PersonalInfoActivity page = launch(new Intent(RuntimeEnvironment.getApplication(), PersonalInfoActivity.class)
				.putExtra("uid", user.get("uid").getAsString()));
		// Only the title's start is compared with the nickname.
		waitFor(() -> text(page, R.id.titlebar_title).startsWith(user.get("nickname").getAsString()));
		return page;
	}

	/** An acts row created by the user at venue 1, as addNewAct stores it. */
	private JsonObject act(JsonObject creator, String title, String valid) {
		JsonObject act = new JsonObject();
		// The aid comes from the store's next id for acts; valid "1" counts as still running and
		// "0" as ended in the history filters.
		act.addProperty("aid", server.store.nextId("acts"));
		act.addProperty("uid", creator.get("uid").getAsString());
		act.addProperty("title", title);
		act.addProperty("bid", "1");
		act.addProperty("shop_name", "静安游泳馆");
		act.addProperty("act_time", "2030-06-01 10:00");
		act.addProperty("person_total", "4");
		act.addProperty("latitude", "31.2290");
		act.addProperty("longitude", "121.4480");
		act.addProperty("valid", valid);
		act.addProperty("create_time", Store.now());
		server.store.table("acts").add(act);
		return act;
	}

	/** The photo tiles of the page's grid, the add tile last. */
	private static List<View> tiles(Activity screen) {
		// Grid children are rows, and each row holds tiles; flattening them row by row makes index
		// 4, with four photos, the first tile of the second row.
		List<View> tiles = new ArrayList<View>();
		ViewGroup grid = (ViewGroup) screen.findViewById(R.id.person_imgs);
		for (int i = 0; i < grid.getChildCount(); i++) {
			for (int j = 0; j < ((ViewGroup) grid.getChildAt(i)).getChildCount(); j++) tiles.add(((ViewGroup) grid.getChildAt(i)).getChildAt(j));
		}
		return tiles;
	}

	/** Taps the tile and returns the picture address it opens. */
	private static String tapTile(Activity screen, int position) {
		tiles(screen).get(position).performClick();
		// Reads the intent the click started and takes its remotepath extra;
		// getNextStartedActivity also takes that intent off the shadow's queue.
		return shadowOf(screen).getNextStartedActivity().getStringExtra("remotepath");
	}

	/**
	 * Taps the view that opens the photo menu, chooses the album, and answers the picker and the
	 * crop screen as they would: a picture's Uri, then the 340x340 cropped bitmap.
	 */
	private static void choosePicture(Activity screen, View opener) {
		// Without an explicit crop answer, the crop returns a 340x340 bitmap in the "data" extra.
		choosePicture(screen, opener, new Intent().putExtra("data", Bitmap.createBitmap(340, 340, Bitmap.Config.ARGB_8888)));
	}

	private static void choosePicture(Activity screen, View opener, Intent cropped) {
		while (shadowOf(screen).getNextStartedActivity() != null) ;
		tap(opener);
		// The photo menu opens as a popup window; its album entry starts the picker.
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.photo_album));
		Intent pick = waitForStarted(screen);
		// The picker answers with a media Uri, after which the screen is expected to start the
		// crop action.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = waitForStarted(screen);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, cropped);
	}

	/** Pictures by Uri: ".../none" has no row, any other one row without a file path. */
	public static class Pictures extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has only an _id column, so no row ever carries a file path; for "none" it
			// stays empty.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
			if (!"none".equals(uri.getLastPathSegment())) cursor.addRow(new Object[] { 1 });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Opens the "类型" filter and picks the option. */
	private static void chooseType(Activity screen, String option) {
		ViewGroup bar = (ViewGroup) screen.findViewById(R.id.expandtab_view);
		// The first child of the expand-tab bar opens the type popup whose list holds the options.
		bar.getChildAt(0).performClick();
		ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			// Each option is matched by equals on the adapter item; getView builds a fresh item
			// view, and clicking it runs that view's own listener.
			if (option.equals(options.getAdapter().getItem(i))) options.getAdapter().getView(i, null, options).performClick();
		}
		// Lets the list reload that the new type triggers run before the caller reads rows.
		settle();
	}

	/** A follows row, as userFollow stores it. */
	private void follow(JsonObject who, JsonObject whom) {
		JsonObject row = new JsonObject();
		row.addProperty("uid", who.get("uid").getAsString());
		row.addProperty("ruid", whom.get("uid").getAsString());
		// Store.now() gives the create time the server stores for a follow.
		row.addProperty("create_time", Store.now());
		server.store.table("follows").add(row);
	}

	/** A collects row, as collectShop stores it. */
	private void collect(JsonObject who, String bid) {
		JsonObject row = new JsonObject();
		row.addProperty("uid", who.get("uid").getAsString());
		row.addProperty("bid", bid);
		server.store.table("collects").add(row);
	}

	/** Taps as a person would: the screens drop a second tap within 800 ms of the last. */
	private static void tap(View view) {
		try {
			// This is a real wall-clock sleep, so every tap adds 0.85 s to the test's running
			// time.
			Thread.sleep(850);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		view.performClick();
		// Running the looper right after the click lets the handlers and their short delayed posts
		// finish before the caller looks.
		settle();
	}

	private static String toastAfterTap(View view) {
		// Clearing old toasts first means waitForToast can only return what this tap shows.
		ShadowToast.reset();
		tap(view);
		return waitForToast();
	}

	/** Runs what the main looper has due within the next moment (the lists update 100 ms late). */
	private static void settle() {
		// Advances the looper's clock 200 ms and runs everything due by then, so an update posted
		// 100 ms late has run when this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static void pickNumber(Activity screen, int rowId, int value) {
		tap(screen.findViewById(rowId));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Uses the first NumberPicker and the first Button found in the dialog's view tree.
		find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(value);
		find(dialog.getWindow().getDecorView(), Button.class).performClick();
	}

	private static void typeInDialog(Activity screen, int rowId, String text) {
		tap(screen.findViewById(rowId));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		// The positive button applies the typed text, and settle lets the row update.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The first view of the type in the tree. */
	private static <T extends View> T find(View root, Class<T> type) {
		// Searches depth first, checking a view before its children, and returns null when no view
		// of the type exists.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of a form row's child tagged "txt". */
	private static String row(Activity screen, int id) {
		return ((TextView) screen.findViewById(id).findViewWithTag("txt")).getText().toString();
	}

	private static ListView list(Activity screen) {
		settle();
		// mListView is the inner ListView held by the PullDownListView; settle runs first so
		// pending list updates are applied.
		return ((PullDownListView) screen.findViewById(R.id.pulldownlistview)).mListView;
	}

	/** The screen's list adapter, without the load-more footer. */
	private static ListAdapter rows(Activity screen) {
		// The ListView's adapter wraps the data adapter to add the footer; the wrapped one counts
		// data rows only.
		return ((HeaderViewListAdapter) list(screen).getAdapter()).getWrappedAdapter();
	}

	private static View listRow(Activity screen, int position) {
		// getView with no view to reuse builds a new row view from the adapter, so clicks on it
		// run that row's listeners without it being on screen.
		return rows(screen).getView(position, null, list(screen));
	}

	private static String rowText(Activity screen, int position, int id) {
		return ((TextView) listRow(screen, position).findViewById(id)).getText().toString();
	}

	/** The list's "加载更多" footer. */
	private static View loadMore(Activity screen) {
		ListAdapter adapter = list(screen).getAdapter();
		// The last item of the full adapter is the footer; its first TextView is returned, and
		// tests check its visibility.
		return find(adapter.getView(adapter.getCount() - 1, null, list(screen)), TextView.class);
	}
}
