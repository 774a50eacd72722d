/*
 * Robolectric tests for creating an activity. They drive the creation form, the venue picker and
 * the detail screen against the test server that AppTest holds in server.store. Each test clicks
 * views, answers dialogs through ShadowAlertDialog, and hands activity results back with
 * receiveResult as the system would. It then checks both what the screens show and the rows the
 * server stored. The helpers share one order of steps: clicks that a screen guards go through tap,
 * dialog buttons go through clickPositive so the main looper runs the handler, and ShadowToast is
 * reset before the action whose toast is read.
 */
package com.zensatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensatix.functions.create.ui.AddActionsActivity;
import com.zensatix.functions.create.ui.SelectBusActitvity;
import com.zensatix.functions.MainActivity;
import com.zensatix.functions.nearby.ui.ActDetailActivity;
import com.zensatix.functions.nearby.view.NearActAdapter;
import com.zensatix.tools.Global;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.UtilityFunctions;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

public class PublishTest extends AppTest {

	/** A publish leaves the "reload Nearby" flag set for the next main screen; the next test starts without it. */
	@After
	public void clearNewActFlag() {
		UtilityFunctions.Instance().IsAddedNewAct = false;
	}

	/**
	 * The full round trip. Bob's act gives Nearby one row, and amy opens the form from the title
	 * button. The main screen is paused and stopped here, so that restart().resume() later brings
	 * it back the way returning from the form would.
	 */
	@Test
	public void publishFromNearbyShowsTheNewActivityFirstAndInItsDetail() throws Exception {
		JsonObject bob = newUser("13800000009", "bob", 31.3, 121.4737);
		NearbyTest.act(server.store, bob, "游泳", 0.1, 1);
		JsonObject me = loginAsNewUser("13800000001", "amy");
		ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainScreen.get();
		ListView list = NearbyTest.list(NearbyTest.page(main, 0));
		NearActAdapter adapter = NearbyTest.adapter(list);
		// Waiting for bob's single row first means a later count of 2 can only come from the new
		// act.
		waitFor(() -> adapter.getCount() == 1);
		// 活动类型取自启动时缓存的 getCategories
		waitFor(() -> Global.getParam("global_categories", "").contains("羽毛球"));
		main.findViewById(R.id.title_btn).performClick();
		// launch is given the Intent the main screen started, so the form sees exactly the extras
		// the title button put there.
		AddActionsActivity add = launch(waitForStarted(main));
		mainScreen.pause().stop();

		pickType(add, "羽毛球");
		pickVenue(add, "徐汇羽毛球中心");
		assertEquals("徐汇羽毛球中心", row(add, R.id.create_name));
		pickTime(add, 1);
		String time = row(add, R.id.create_time);
		tap(add, R.id.create_title);
		typeInDialog("周末双打");
		assertEquals("周末双打", row(add, R.id.create_title));
		tap(add, R.id.create_person);
		// The person dialog holds a NumberPicker. Its parent's child at index 1 is the button that
		// applies the value, and the detail's "4位" later proves that 4 was taken.
		NumberPicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
		picker.setValue(4);
		((ViewGroup) picker.getParent()).getChildAt(1).performClick();
		// Switching to the paid option is what makes the detail read "付费" rather than free.
		tap(add, R.id.create_nofree);
		tap(add, R.id.create_intro);
		typeInDialog("自带球拍");
		byte[] photo = pickPhoto(add);

		assertEquals("创建成功", publishConfirmed(add));
		assertTrue(add.isFinishing());
		// The form's title row is stored in the "tags" column, while the chosen type goes to
		// "title" (see the republish test), so the act is looked up by tags.
		JsonObject act = server.store.find("acts", "tags", "周末双打");
		assertEquals(me.get("uid").getAsString(), act.get("uid").getAsString());
		// bid comes from the business_id that the venue picker returned for 徐汇羽毛球中心.
		assertEquals("2", act.get("bid").getAsString());
		String url = act.get("act_pic").getAsString();
		// The server keeps uploads keyed by the last path segment of act_pic. The stored bytes
		// must equal the JPEG written as the crop output, byte for byte.
		assertArrayEquals(photo, server.store.files.get(url.substring(url.lastIndexOf('/') + 1)));

		// 回到附近：列表重新加载，新活动在最前，详情显示填写的内容
		mainScreen.restart().resume();
		waitFor(() -> adapter.getCount() == 2);
		assertEquals("周末双打", adapter.getItem(0).act.tags);
		adapter.getView(0, null, list).findViewById(R.id.container).performClick();
		ActDetailActivity detail = launch(waitForStarted(main));
		// view_total turning "1" marks the detail's load as finished before its other fields are
		// read.
		waitFor(() -> "1".equals(text(detail, R.id.view_total)));
		assertEquals("amy", text(detail, R.id.nickname));
		assertEquals("羽毛球", text(detail, R.id.type_name));
		assertEquals("4位·付费", text(detail, R.id.free));
		assertEquals(time, text(detail, R.id.time));
		assertEquals("徐汇羽毛球中心", text(detail, R.id.club));
		assertEquals("自带球拍", text(detail, R.id.company));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.act_img).getVisibility());
	}

	/**
	 * Each publish attempt is missing the next field, and the toasts come in this order: type,
	 * venue, time, person count. pickTime(-1) picks yesterday at 20:30, which passes the form's
	 * own checks but is always in the past.
	 */
	@Test
	public void publishRefusesMissingFieldsAndShowsServerMessage() throws Exception {
		loginAsNewUser("13800000002", "bob");
		AddActionsActivity add = launch(AddActionsActivity.class);
		assertEquals("请选择活动类型", publishToast(add));
		pickType(add, "游泳");
		assertEquals("请选择场馆", publishToast(add));
		pickVenue(add, "静安游泳馆");
		assertEquals("请选择活动时间", publishToast(add));
		pickTime(add, -1);
		assertEquals("人数请大于0！", publishToast(add));
		// The count starts at 0, hence the "人数请大于0！" toast, and one tap of the add button makes it
		// 1.
		tap(add, R.id.create_person_add);
		assertEquals("1", text(add, R.id.create_person));

		// 时间已过：服务器拒绝，页面留着
		assertEquals("活动时间已过，请重新选择", publishConfirmed(add));
		// A server refusal keeps the form open and stores no act.
		assertFalse(add.isFinishing());
		assertTrue(server.store.table("acts").isEmpty());
	}

	/**
	 * Adds twelve Shanghai shops. Their ids are "10"+i, so shop 3 is "103" and shop 12 is "1012".
	 * The latitude grows by 0.001° per shop, so the distance grows with i.
	 */
	@Test
	public void searchVenuesNarrowsByWordAndPages() throws Exception {
		for (int i = 1; i <= 12; i++) {
			JsonObject shop = new JsonObject();
			shop.addProperty("id", "10" + i);
			shop.addProperty("business_id", "10" + i);
			shop.addProperty("name", "社区球场" + i);
			shop.addProperty("address", "上海市黄浦区人民路" + i + "号");
			shop.addProperty("city", "上海");
			shop.addProperty("latitude", String.valueOf(31.2304 + i * 0.001));
			shop.addProperty("longitude", "121.4737");
			shop.addProperty("photo_url", "");
			server.store.table("shops").add(shop);
		}
		SelectBusActitvity select = launch(SelectBusActitvity.class);
		ListView list = ((PullDownListView) select.findViewById(R.id.pulldownlistview)).mListView;
		// The first page holds 10 rows, nearest first: 社区球场1 at index 0 and 社区球场10 at index 9.
		// 0.001° of latitude is about 111 m, which is why the first shop reads "111m".
		waitForRows(list, 10);
		assertEquals("社区球场1", busName(list, 0));
		assertEquals("111m", ((TextView) rowView(list, 0).findViewById(R.id.distance)).getText().toString());
		assertEquals("社区球场10", busName(list, 9));
		View more = footer(list);
		assertEquals(View.VISIBLE, more.getVisibility());
		// The footer loads the next page. Once every shop is listed, it hides itself.
		more.performClick();
		// 上海的 12 + 3 家，北京的不在内
		waitForRows(list, 15);
		assertEquals(View.GONE, more.getVisibility());

		((EditText) select.findViewById(R.id.search_view)).setText("南京西路");
		waitFor(() -> dataRows(list) == 1);
		assertEquals("静安游泳馆", busName(list, 0));
		((EditText) select.findViewById(R.id.search_view)).setText("没有这家");
		waitFor(() -> dataRows(list) == 0);
		// With no match, the list's empty view shows instead of rows.
		TextView empty = (TextView) select.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("没有数据", empty.getText().toString());

		// Clearing the word goes back to the unfiltered first page of 10.
		tap(select, R.id.img_clear);
		waitForRows(list, 10);
		// Row 2 is 社区球场3. Clicking it finishes the picker with a result carrying its name,
		// business_id and address.
		rowView(list, 2).findViewById(R.id.container).performClick();
		assertTrue(select.isFinishing());
		Intent picked = shadowOf(select).getResultIntent();
		assertEquals("社区球场3", picked.getStringExtra("name"));
		assertEquals("103", picked.getStringExtra("business_id"));
		assertEquals("上海市黄浦区人民路3号", picked.getStringExtra("addr"));
	}

	@Test
	public void venueSearchLoadsTheLatestWordAndRecoversFromFailures() throws Exception {
		// No shops are added here, so only the 3 seeded Shanghai venues load.
		SelectBusActitvity select = launch(SelectBusActitvity.class);
		ListView list = ((PullDownListView) select.findViewById(R.id.pulldownlistview)).mListView;
		EditText search = (EditText) select.findViewById(R.id.search_view);
		waitForRows(list, 3);
		// Two words are typed back to back, and the list must end with the answer for the later
		// word.
		search.setText("上海");
		search.setText("上海市静安");// typed while the first word loads
		waitFor(() -> dataRows(list) == 1 && "静安游泳馆".equals(busName(list, 0)));

		// With the server down, the failure toast carries status 0, and the list stays visible
		// instead of being hidden.
		server.stop();
		search.setText("徐汇");
		assertEquals("加载数据失败0", waitForToast());
		assertEquals(View.VISIBLE, select.findViewById(R.id.pulldownlistview).getVisibility());
		restartServer();
		search.setText("徐汇区");
		waitFor(() -> dataRows(list) == 1 && "徐汇羽毛球中心".equals(busName(list, 0)));

		network(false);
		// Clears the earlier failure toast, so the next toast read belongs to this step.
		ShadowToast.reset();
		search.setText("陆家嘴");
		assertEquals("没有网络", waitForToast());
		assertEquals(View.VISIBLE, select.findViewById(R.id.pulldownlistview).getVisibility());
		network(true);
		search.setText("陆家嘴瑜伽");
		waitFor(() -> dataRows(list) == 1 && "陆家嘴瑜伽会所".equals(busName(list, 0)));
	}

	@Test
	public void closeAndPublishAgainFromTheDetail() throws Exception {
		JsonObject me = loginAsNewUser("13800000003", "cat");
		JsonObject old = new JsonObject();
		// nextId gives the row the next aid from the acts table.
		old.addProperty("aid", server.store.nextId("acts"));
		old.addProperty("uid", me.get("uid").getAsString());
		old.addProperty("bid", "3");
		old.addProperty("title", "瑜伽");
		old.addProperty("tags", "晨练");
		old.addProperty("shop_name", "陆家嘴瑜伽会所");
		old.addProperty("address", "上海市浦东新区世纪大道200号");
		old.addProperty("latitude", "31.2380");
		old.addProperty("longitude", "121.5020");
		old.addProperty("act_time", "2030-01-01 08:00");
		old.addProperty("person_total", "6");
		old.addProperty("fee", "免费");
		old.addProperty("valid", "1");
		server.store.table("acts").add(old);
		MainActivity main = launch(MainActivity.class);
		ListView list = NearbyTest.list(NearbyTest.page(main, 0));
		NearActAdapter adapter = NearbyTest.adapter(list);
		waitFor(() -> adapter.getCount() == 1);
		adapter.getView(0, null, list).findViewById(R.id.container).performClick();
		ActDetailActivity detail = launch(waitForStarted(main));
		waitFor(() -> "关闭活动".equals(((TextView) detail.findViewById(R.id.tab0).findViewWithTag("label")).getText().toString()));
		detail.findViewById(R.id.tab0).performClick();
		clickPositive();
		waitFor(() -> "重新发布".equals(((TextView) detail.findViewById(R.id.tab0).findViewWithTag("label")).getText().toString()));

		tap(detail, R.id.tab0);
		AddActionsActivity add = launch(waitForStarted(detail));
		// The prefill maps title to the type row and tags to the title row. This is the reverse
		// naming of the stored columns.
		assertEquals("瑜伽", row(add, R.id.create_tags));
		assertEquals("晨练", row(add, R.id.create_title));
		assertEquals("陆家嘴瑜伽会所", row(add, R.id.create_name));
		assertEquals("6", text(add, R.id.create_person));
		// A fee of "免费" preselects the free option.
		assertTrue(add.findViewById(R.id.create_free).isSelected());
		// A fresh time is picked before publishing again.
		pickTime(add, 2);
		assertEquals("创建成功", publishConfirmed(add));
		// old is the same object the store holds, so the server's in-place change to valid shows
		// on it.
		assertEquals("0", old.get("valid").getAsString());
		// The republished act is the second row in the table, and it copies every field except the
		// time.
		JsonObject act = server.store.table("acts").get(1);
		assertEquals(me.get("uid").getAsString(), act.get("uid").getAsString());
		assertEquals("瑜伽", act.get("title").getAsString());
		assertEquals("晨练", act.get("tags").getAsString());
		assertEquals("3", act.get("bid").getAsString());
		assertEquals("6", act.get("person_total").getAsString());
		assertEquals("免费", act.get("fee").getAsString());
		assertEquals(row(add, R.id.create_time), act.get("act_time").getAsString());
		assertEquals("1", act.get("valid").getAsString());
	}

	/** Clicks a view of the screen after the screen's double-click guard (800 ms) has passed. */
	private static void tap(Activity activity, int id) throws InterruptedException {
		// Sleeps in real time, 10 ms past the 800 ms window, so consecutive taps are never
		// swallowed.
		Thread.sleep(810);
		activity.findViewById(id).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of a form row's value ("txt"). */
	private static String row(Activity activity, int id) {
		// A form row wraps its value in a child TextView tagged "txt". That child is read, not the
		// row's label.
		return ((TextView) activity.findViewById(id).findViewWithTag("txt")).getText().toString();
	}

	/**
	 * The reset makes the toast read belong to this click. It is read at once, without waiting, so
	 * this helper only serves checks that toast during the click itself.
	 */
	private static String publishToast(AddActionsActivity add) throws InterruptedException {
		ShadowToast.reset();
		tap(add, R.id.titlebar_button);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Publishes, confirms the notice and waits for the answer's toast. */
	private static String publishConfirmed(AddActionsActivity add) throws InterruptedException {
		// The toast is reset after the tap, while the notice is open. That way the toast read is
		// the one that follows the confirm and the server's answer.
		tap(add, R.id.titlebar_button);
		ShadowToast.reset();
		clickPositive();
		return waitForToast();
	}

	private static void pickType(AddActionsActivity add, String type) throws InterruptedException {
		tap(add, R.id.create_tags);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// indexOf gives -1 when the type is not among the dialog items.
		int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(type);
		shadowOf(dialog).clickOnItem(index);
		assertEquals(type, row(add, R.id.create_tags));
	}

	/** Opens the venue picker from the form, taps the venue and hands the result back. */
	private static void pickVenue(AddActionsActivity add, String name) throws InterruptedException {
		tap(add, R.id.create_name);
		// The picker is launched from the very Intent the form started, and its result is returned
		// under that same request. This lets the form match it the way onActivityResult would.
		// Only rows already loaded are searched, and if no name matches, nothing is clicked and
		// the isFinishing assertion fails.
		Intent request = waitForStarted(add);
		SelectBusActitvity select = launch(request);
		ListView list = ((PullDownListView) select.findViewById(R.id.pulldownlistview)).mListView;
		waitFor(() -> dataRows(list) > 0);
		for (int i = 0; i < dataRows(list); i++) {
			if (name.equals(busName(list, i))) {
				rowView(list, i).findViewById(R.id.container).performClick();
				break;
			}
		}
		assertTrue(select.isFinishing());
		shadowOf(add).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
	}

	/** Picks a gallery picture through the photo menu, crops it and waits for the upload; returns the cropped bytes. */
	private static byte[] pickPhoto(AddActionsActivity add) throws Exception {
		// 手机的存储卡可用
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The crop output is written under this album directory, so it must exist before the photo
		// menu is used.
		new File(NetClient.ALBUM_PATH).mkdirs();
		tap(add, R.id.create_photo);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.photo_album).performClick();
		Intent gallery = waitForStarted(add);
		// Returns a gallery content URI. The form answers by starting a crop intent whose "output"
		// extra names the file to fill.
		shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = waitForStarted(add);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 600×600 bitmap compressed as JPEG at quality 90 is written where the crop would write.
		// Then RESULT_OK tells the form to upload that file.
		Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri output = crop.getParcelableExtra("output");
		Files.write(new File(output.getPath()).toPath(), jpeg.toByteArray());
		ShadowToast.reset();
		shadowOf(add).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals("上传图片成功！", waitForToast());
		return jpeg.toByteArray();
	}

	/** Sets the time dialog to today + days, 20:30. */
	private static void pickTime(AddActionsActivity add, int days) throws InterruptedException {
		tap(add, R.id.create_time);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Today plus days, taken from the device clock. DatePicker months are 0-based like
		// Calendar.MONTH, so the month is passed through unchanged.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(day.get(Calendar.YEAR),
				day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		android.widget.TimePicker time = find(dialog.getWindow().getDecorView(), android.widget.TimePicker.class);
		time.setCurrentHour(20);
		time.setCurrentMinute(30);
		clickPositive();
		assertTrue(row(add, R.id.create_time).endsWith(" 20:30"));
	}

	private static void typeInDialog(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fills the first EditText found in the latest dialog's views.
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		clickPositive();
	}

	/** Taps the latest dialog's positive button; the dialog hands the click on through the main looper. */
	private static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs everything already queued on the main looper, including the click handler that
		// the dialog posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the list's rows and runs its delayed footer update. */
	private static void waitForRows(ListView list, int rows) {
		// Requires the exact count, so a partly loaded list does not end the wait early.
		waitFor(() -> dataRows(list) == rows);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static int dataRows(ListView list) {
		// The adapter's count includes header and footer views. For example, 10 rows with one
		// footer give 11, and 11 - 1 - 0 = 10.
		return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}

	/** A row as the list builds it. */
	private static View rowView(ListView list, int position) {
		// Builds a fresh row with no recycled view, so it shows the adapter's current data whether
		// or not the row is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String busName(ListView list, int position) {
		return ((TextView) rowView(list, position).findViewById(R.id.bus_name)).getText().toString();
	}

	/** The list's "加载更多" footer text. */
	private static View footer(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The footer is the adapter's last position, and its first child is the visible text.
		return ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
