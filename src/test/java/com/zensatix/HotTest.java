/*
 * Exercises the hot tab's venue and people pages, and the venue detail, coupon, gold detail,
 * collected-venue and venue-activity screens, against the test server, whose store tables are
 * seeded directly. Each test seeds rows, opens a screen, then drives the filter drop-downs,
 * pull-to-refresh and the "more" footer, while the helpers poll the rendered list rows until they
 * match. Failures are simulated by pointing the app at a port where nothing listens, or by
 * switching the network off, and recovery is checked by repeating the same action. The main field
 * holds the MainActivity last launched by hotPage, so a test that taps a venue row can take the
 * intent it started.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensatix.functions.MainActivity;
import com.zensatix.functions.goldmoney.ui.GoldDetailActivity;
import com.zensatix.functions.hot.ui.BusDetailActivity;
import com.zensatix.functions.hot.ui.CollectBusListActivity;
import com.zensatix.functions.hot.ui.HotBusActActivity;
import com.zensatix.functions.hot.ui.HotFragment;
import com.zensatix.functions.personalcenter.CouponActivity;
import com.zensatix.functions.personalcenter.UserListActivity;
import com.zensatix.model.BusInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.Global;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HotTest extends AppTest {

	/**
	 * Assigned by hotPage and null until it runs; read where a venue row on the main screen has
	 * started a detail screen.
	 */
	private MainActivity main;

	@Test
	public void venuesNearbyArePagedSortedAndNarrowedByRegionAndSport() {
		// The region drop-down's options come from this param; 浦东新区 is picked from it later.
		Global.setParam("global_regions", "{\"list\":[{\"district_name\":\"静安区\"},{\"district_name\":\"浦东新区\"}]}");
		// Nine venues with ids 11 to 19, each 0.01 degrees further north, from 31.31 to 31.39.
		// Together with the three stored venues that makes 12, so the first page shows 10 and the
		// footer adds the last 2, row 11 being the furthest, 长宁网球馆9.
		for (int i = 1; i <= 9; i++) {
			venue("1" + i, "长宁网球馆" + i, 31.30 + i * 0.01);
		}
		// The coach is bound to venue 2 and the activity to venue 19, so the coach-count and
		// activity-count sorts each get a single leader to assert.
		JsonObject coach = newUser("13900000009", "coach", 31.2, 121.4);
		coach.addProperty("isCoach", "1");
		coach.addProperty("coach_bid", "2");
		act("19", "1", coach);
		View page = hotPage(0);
		ListView list = list(page);
		// Tab 0 is region, tab 1 sort and tab 2 sport, which is the index order choose uses below.
		assertEquals(Arrays.asList("不限", "智能排序", "不限"),
				Arrays.asList(NearbyTest.tabTitle(page, 0), NearbyTest.tabTitle(page, 1), NearbyTest.tabTitle(page, 2)));

		List<String> first = waitForRows(list, R.id.bus_name, 10);
		assertEquals(Arrays.asList("静安游泳馆", "陆家嘴瑜伽会所", "徐汇羽毛球中心", "长宁网球馆1"), first.subList(0, 4));
		assertTrue(text(row(list, 0), R.id.distance).endsWith("km"));
		tap(more(list));
		assertEquals("长宁网球馆9", waitForRows(list, R.id.bus_name, 12).get(11));

		choose(page, 1, "优惠最多");
		assertEquals("陆家嘴瑜伽会所", waitForRows(list, R.id.bus_name, 10).get(0));
		choose(page, 1, "教练最多");
		// The row count stays 10 across sorts, so these two waits poll the first row directly
		// instead of waiting on a count.
		waitFor(() -> rows(list, R.id.bus_name).get(0).equals("徐汇羽毛球中心"));
		choose(page, 1, "活动最多");
		waitFor(() -> rows(list, R.id.bus_name).get(0).equals("长宁网球馆9"));

		// Filters combine: the region alone leaves one venue, adding 游泳 leaves none and shows the
		// empty view, and clearing the region keeps 游泳 and leaves only 静安游泳馆.
		choose(page, 0, "浦东新区");
		assertRows(list, R.id.bus_name, "陆家嘴瑜伽会所");
		choose(page, 2, "游泳");
		waitForRows(list, R.id.bus_name, 0);
		waitFor(() -> page.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
		choose(page, 0, "不限");
		assertRows(list, R.id.bus_name, "静安游泳馆");
	}

	@Test
	public void peopleAreFilteredAndSortedAndFollowedFromTheRow() throws Exception {
		JsonObject me = loginAsNewUser("13900000001", "amy");
		JsonObject bob = newUser("13900000002", "bob", 31.2310, 121.4740);
		JsonObject cat = newUser("13900000003", "cat", 31.30, 121.50);
		cat.addProperty("sex", 1);
		JsonObject dan = newUser("13900000004", "dan", 31.2305, 121.4737);
		// dan's old updateTime is what the 15分钟 filter drops, while cat's sex of 1 makes her the
		// only match for 女.
		dan.addProperty("updateTime", "2020-01-01 10:00:00");
		// Two flower rows go to cat, one from amy and one from bob, which puts cat ahead of the
		// others in the default order asserted below.
		for (JsonObject from : new JsonObject[] { me, bob }) {
			JsonObject flower = new JsonObject();
			flower.addProperty("uid", from.get("uid").getAsString());
			flower.addProperty("to", cat.get("uid").getAsString());
			server.store.table("flowers").add(flower);
		}
		View page = hotPage(1);
		ListView list = list(page);

		assertRows(list, R.id.name, "cat", "amy", "dan", "bob");
		// Row 1 in this order is the logged-in user, whose follow button is hidden.
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.care).getVisibility());
		choose(page, 1, "智能排序");
		assertRows(list, R.id.name, "amy", "dan", "bob", "cat");
		choose(page, 2, "15分钟");
		assertRows(list, R.id.name, "amy", "bob", "cat");
		choose(page, 0, "女");
		assertRows(list, R.id.name, "cat");
		choose(page, 0, "男");
		assertRows(list, R.id.name, "amy", "bob");

		ShadowToast.reset();
		// After 男 the rows are amy and bob, so row 1 is bob; the follow writes one follows row and
		// a msgs row of type "2" addressed to bob.
		tap(row(list, 1).findViewById(R.id.care));
		assertEquals("关注成功", waitForToast());
		assertTrue(row(list, 1).findViewById(R.id.care).isSelected());
		assertEquals(1, server.store.table("follows").size());
		assertEquals("2", server.store.find("msgs", "uid", bob.get("uid").getAsString()).get("type").getAsString());
		choose(page, 0, "不限");
		// With 不限 there are three rows, since dan is still excluded by 15分钟. row() builds a fresh
		// view on every call, so the selected state is read from the reloaded data and not from a
		// kept view.
		waitForRows(list, R.id.name, 3);
		assertTrue(row(list, 1).findViewById(R.id.care).isSelected());

		ShadowToast.reset();
		tap(row(list, 1).findViewById(R.id.care));
		assertEquals("取消关注成功！", waitForToast());
		assertFalse(row(list, 1).findViewById(R.id.care).isSelected());
		assertEquals(0, server.store.table("follows").size());
	}

	@Test
	public void aVenueShowsItsDetailIsCollectedAndOpensItsCoachesAndActivities() throws Exception {
		loginAsNewUser("13900000001", "amy");
		JsonObject coach = newUser("13900000002", "bob", 31.2, 121.4);
		// One valid and one invalid activity at venue 1: ing_total counts only valid "1", while
		// all_total counts both.
		coach.addProperty("isCoach", "1");
		coach.addProperty("coach_bid", "1");
		act("1", "1", coach).addProperty("title", "游泳");
		act("1", "0", coach).addProperty("title", "跑步");
		ListView venues = list(hotPage(0));
		waitForRows(venues, R.id.bus_name, 3);
		tap(row(venues, 0).findViewById(R.id.container));
		// The row tap starts the detail screen from main; launching the captured intent opens it.
		BusDetailActivity detail = launch(waitForStarted(main));

		// lastCoupon becoming visible is the sign that the detail reply has been applied.
		waitFor(() -> detail.findViewById(R.id.lastCoupon).getVisibility() == View.VISIBLE);
		assertEquals("静安游泳馆", text(detail.getWindow().getDecorView(), R.id.bus_name));
		// The regions text keeps a trailing space after the district.
		assertEquals("静安区 ", text(detail.getWindow().getDecorView(), R.id.regions));
		assertEquals("地址：上海市静安区南京西路1500号", label(detail, R.id.address));
		assertEquals("进行中的活动(1)", label(detail, R.id.ing_total));
		assertEquals("全部(2)", label(detail, R.id.all_total));
		assertEquals("教练(1)", label(detail, R.id.coach_total));
		assertEquals("收藏过该场馆的用户(0)", label(detail, R.id.favor_total));
		assertTrue(((TextView) detail.findViewById(R.id.coupo_content)).getText().toString().startsWith("游泳单次票8折"));

		ShadowToast.reset();
		press(detail.findViewById(R.id.titlebar_favour));
		assertEquals("收藏关注成功", waitForToast());
		assertEquals("取消收藏", label(detail, R.id.titlebar_favour));
		// A second screen built from the same intent reloads from the server, so its collect count
		// of 1 reflects the stored collect.
		BusDetailActivity again = launch(detail.getIntent());
		waitFor(() -> label(again, R.id.favor_total).equals("收藏过该场馆的用户(1)"));
		assertEquals("取消收藏", label(again, R.id.titlebar_favour));
		CollectBusListActivity collected = launch(CollectBusListActivity.class);
		assertRows(list(collected.getWindow().getDecorView()), R.id.bus_name, "静安游泳馆");

		press(detail.findViewById(R.id.coach_total));
		Intent coaches = waitForStarted(detail);
		assertEquals(UserListActivity.class.getName(), coaches.getComponent().getClassName());
		// The coach list is asked for with type 5 and the venue's bid.
		assertEquals(5, coaches.getIntExtra("type", 0));
		assertEquals("1", coaches.getStringExtra("bid"));
		UserListActivity coachList = launch(coaches);
		assertRows(list(coachList.getWindow().getDecorView()), R.id.name, "bob");

		press(detail.findViewById(R.id.ing_total));
		HotBusActActivity ongoing = launch(waitForStarted(detail));
		assertRows(list(ongoing.getWindow().getDecorView()), R.id.type_name, "游泳");
		press(detail.findViewById(R.id.all_total));
		HotBusActActivity all = launch(waitForStarted(detail));
		// The activity created later, 跑步, is listed first.
		assertRows(list(all.getWindow().getDecorView()), R.id.type_name, "跑步", "游泳");
	}

	@Test
	public void aCouponOpensFromTheVenueAndAnUnknownOneShowsTheServerMsg() throws Exception {
		loginAsNewUser("13900000001", "amy");
		// busIntent only carries the id and empty regions, so the name and coupon shown come from
		// the server.
		BusDetailActivity detail = launch(busIntent(BusDetailActivity.class, "1"));
		waitFor(() -> detail.findViewById(R.id.lastCoupon).getVisibility() == View.VISIBLE);
		tap(detail.findViewById(R.id.coupon_detail));
		Intent open = waitForStarted(detail);
		// The coupon on venue 1 has cid "2", and CouponActivity loads it by that id.
		assertEquals("2", open.getStringExtra("cid"));
		CouponActivity coupon = launch(open);
		waitFor(() -> texts(coupon.getWindow().getDecorView()).contains("游泳单次票8折"));
		assertTrue(texts(coupon.getWindow().getDecorView()).contains("券号：2"));
		assertTrue(texts(coupon.getWindow().getDecorView()).contains("开始时间：2024-03-01 00:00:00\n结束时间：2030-12-31 23:59:59"));

		// An unknown cid yields the server's message as a toast.
		launch(new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class).putExtra("cid", "99"));
		assertEquals("优惠券不存在", waitForToast());
	}

	@Test
	public void goldDetailAndCollectedVenuesOpenByIntent() throws Exception {
		loginAsNewUser("13900000001", "amy");
		CollectBusListActivity none = launch(CollectBusListActivity.class);
		// No collects rows exist yet, so the list ends up showing its empty view.
		waitFor(() -> none.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);

		GoldDetailActivity gold = launch(busIntent(GoldDetailActivity.class, "3"));
		waitFor(() -> "陆家嘴瑜伽会所".equals(text(gold.getWindow().getDecorView(), R.id.bus_name)));
		assertTrue(((TextView) gold.findViewById(R.id.coupo_content)).getText().toString().startsWith("瑜伽年卡立减300元"));
		// Only one tap is made on this screen, so press's spacing is not needed.
		tap(gold.findViewById(R.id.titlebar_favour));
		assertEquals("收藏关注成功", waitForToast());
		CollectBusListActivity collected = launch(CollectBusListActivity.class);
		assertRows(list(collected.getWindow().getDecorView()), R.id.bus_name, "陆家嘴瑜伽会所");
	}

	@Test
	public void venueRulesExpiredOfferHiddenCollectedElsewhereAndUnknownVenue() throws Exception {
		JsonObject me = loginAsNewUser("13900000001", "amy");
		// A coupon for venue 4 whose end time is already past; the detail screen keeps lastCoupon
		// gone.
		JsonObject expired = new JsonObject();
		expired.addProperty("id", "9");
		expired.addProperty("bid", "4");
		expired.addProperty("uid", "");
		expired.addProperty("title", "乒乓球月卡");
		expired.addProperty("endTime", "2024-01-31 23:59:59");
		server.store.table("coupons").add(expired);
		BusDetailActivity beijing = launch(busIntent(BusDetailActivity.class, "4"));
		waitFor(() -> "朝阳乒乓球馆".equals(text(beijing.getWindow().getDecorView(), R.id.bus_name)));
		assertEquals(View.GONE, beijing.findViewById(R.id.lastCoupon).getVisibility());

		// The collect is written straight to the store, so the screen still offers 收藏; the tap
		// then gets the server's refusal and the label stays unchanged.
		JsonObject collect = new JsonObject();
		collect.addProperty("uid", me.get("uid").getAsString());
		collect.addProperty("bid", "4");
		server.store.table("collects").add(collect);
		tap(beijing.findViewById(R.id.titlebar_favour));
		assertEquals("你已经收藏过该场馆", waitForToast());
		assertEquals("收藏", label(beijing, R.id.titlebar_favour));

		ShadowToast.reset();
		launch(busIntent(GoldDetailActivity.class, "99"));
		assertEquals("场馆不存在", waitForToast());
	}

	@Test
	public void followingSomeoneFollowedElsewhereShowsTheServerMsg() throws Exception {
		JsonObject me = loginAsNewUser("13900000001", "amy");
		JsonObject bob = newUser("13900000002", "bob", 31.2310, 121.4740);
		ListView list = list(hotPage(1));
		assertRows(list, R.id.name, "amy", "bob");
		// The follow is stored behind the list's back; tapping returns the server's message and
		// leaves the button unselected.
		JsonObject follow = new JsonObject();
		follow.addProperty("uid", me.get("uid").getAsString());
		follow.addProperty("ruid", bob.get("uid").getAsString());
		server.store.table("follows").add(follow);
		ShadowToast.reset();
		tap(row(list, 1).findViewById(R.id.care));
		assertEquals("你已经关注了TA", waitForToast());
		assertFalse(row(list, 1).findViewById(R.id.care).isSelected());
	}

	@Test
	public void venuesLoadAgainAfterAFailureOrAnOfflinePullAndLoadAFilterPickedMidLoad() {
		Global.setParam("global_regions", "{\"list\":[{\"district_name\":\"浦东新区\"}]}");
		for (int i = 1; i <= 9; i++) {
			venue("1" + i, "长宁网球馆" + i, 31.30 + i * 0.01);
		}
		View page = hotPage(0);
		ListView list = list(page);
		waitForRows(list, R.id.bus_name, 10);
		// Port 1 makes the footer request fail; the second tap, with the server restored, loads
		// the remaining rows.
		serverDown(true);
		tap(more(list));
		assertEquals("加载数据失败0", waitForToast());
		serverDown(false);
		tap(more(list));
		assertEquals("长宁网球馆9", waitForRows(list, R.id.bus_name, 12).get(11));

		network(false);
		pull(page);
		assertEquals("没有网络", waitForToast());
		network(true);
		pull(page);
		waitForRows(list, R.id.bus_name, 10);

		// pick does not idle, so the refresh from pull is still pending when the region is chosen;
		// the final rows must reflect the region rather than the older unfiltered refresh.
		pull(page);
		pick(page, 0, "浦东新区");
		assertRows(list, R.id.bus_name, "陆家嘴瑜伽会所");
	}

	@Test
	public void peopleLoadAgainAfterAFailureOrAnOfflinePullAndAFollowAnswersForTheTappedUser() throws Exception {
		JsonObject me = loginAsNewUser("13900000001", "amy");
		newUser("13900000002", "bob", 31.2310, 121.4740);
		JsonObject cat = newUser("13900000003", "cat", 31.2320, 121.4750);
		cat.addProperty("sex", 1);
		JsonObject follow = new JsonObject();
		follow.addProperty("uid", me.get("uid").getAsString());
		follow.addProperty("ruid", cat.get("uid").getAsString());
		server.store.table("follows").add(follow);
		View page = hotPage(1);
		ListView list = list(page);
		assertRows(list, R.id.name, "amy", "bob", "cat");

		// bob's follow is tapped and the same view is then rebound to position 2, cat, before the
		// reply is handled. The reply must still mark bob's row, and cat's row stays selected from
		// its stored follow.
		View bobRow = row(list, 1);
		assertTrue(bobRow.findViewById(R.id.care).performClick());
		((HeaderViewListAdapter) list.getAdapter()).getView(2, bobRow, list);
		assertEquals("关注成功", waitForToast());
		assertTrue(row(list, 1).findViewById(R.id.care).isSelected());
		assertTrue(row(list, 2).findViewById(R.id.care).isSelected());

		serverDown(true);
		pull(page);
		assertEquals("加载数据失败0", waitForToast());
		serverDown(false);
		newUser("13900000004", "dan", 31.2330, 121.4760);
		pull(page);
		assertRows(list, R.id.name, "amy", "bob", "cat", "dan");

		network(false);
		pull(page);
		assertEquals("没有网络", waitForToast());
		network(true);
		newUser("13900000005", "eve", 31.2340, 121.4770);
		pull(page);
		assertRows(list, R.id.name, "amy", "bob", "cat", "dan", "eve");

		pull(page);
		pick(page, 0, "女");
		assertRows(list, R.id.name, "cat");
		// Ten more women, f0 to f9, placed further than cat, give 11 matches for 女: the first page
		// shows 10 and the footer adds f9 last.
		for (int i = 0; i < 10; i++) {
			newUser("1390000010" + i, "f" + i, 31.24 + i * 0.001, 121.48).addProperty("sex", 1);
		}
		pull(page);
		waitForRows(list, R.id.name, 10);
		serverDown(true);
		tap(more(list));
		assertEquals("加载数据失败0", waitForToast());
		serverDown(false);
		tap(more(list));
		assertEquals("f9", waitForRows(list, R.id.name, 11).get(10));
	}

	@Test
	public void collectedVenuesAndAVenuesActivitiesLoadAgainAfterAFailureOrAnOfflinePull() throws Exception {
		JsonObject me = loginAsNewUser("13900000001", "amy");
		// The collected list opens while the server is down, so its first load fails with the
		// toast.
		serverDown(true);
		CollectBusListActivity collected = launch(CollectBusListActivity.class);
		assertEquals("加载数据失败0", waitForToast());
		serverDown(false);
		JsonObject collect = new JsonObject();
		collect.addProperty("uid", me.get("uid").getAsString());
		collect.addProperty("bid", "1");
		server.store.table("collects").add(collect);
		View screen = collected.getWindow().getDecorView();
		pull(screen);
		assertRows(list(screen), R.id.bus_name, "静安游泳馆");
		network(false);
		pull(screen);
		assertEquals("没有网络", waitForToast());
		network(true);
		// Emptying collects and pulling must clear the previously shown row.
		server.store.table("collects").clear();
		pull(screen);
		waitForRows(list(screen), R.id.bus_name, 0);

		// Eleven activities at venue 1 span two pages: 10 first, the 11th after the footer, and a
		// pull resets the list to the first 10.
		for (int i = 0; i < 11; i++) {
			act("1", "1", me);
		}
		HotBusActActivity acts = launch(new Intent(RuntimeEnvironment.getApplication(), HotBusActActivity.class)
				.putExtra("bid", "1").putExtra("title", "全部活动"));
		View actsScreen = acts.getWindow().getDecorView();
		waitForRows(list(actsScreen), R.id.type_name, 10);
		serverDown(true);
		tap(more(list(actsScreen)));
		assertEquals("加载数据失败0", waitForToast());
		serverDown(false);
		tap(more(list(actsScreen)));
		waitForRows(list(actsScreen), R.id.type_name, 11);
		network(false);
		pull(actsScreen);
		assertEquals("没有网络", waitForToast());
		network(true);
		pull(actsScreen);
		waitForRows(list(actsScreen), R.id.type_name, 10);
	}

	@Test
	public void aVenueKeepsItsCollectCountThroughAParcelAndAUserListParses() throws Exception {
		BusInfo bus = new BusInfo();
		bus.collectTotal = "3";
		Parcel parcel = Parcel.obtain();
		bus.writeToParcel(parcel, 0);
		// Rewinding to position 0 is needed before reading, or createFromParcel would start past
		// the written data.
		parcel.setDataPosition(0);
		assertEquals("3", BusInfo.CREATOR.createFromParcel(parcel).collectTotal);
		// setUserList reads each nickname from the nested user object of a list entry.
		assertEquals("bob", UserInfo.setUserList(new JSONObject("{\"list\":[{\"user\":{\"nickname\":\"bob\"}}]}")).get(0).nickname);
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the hot tab of the main screen and returns its page (0 venues, 1 people). */
	private View hotPage(int index) {
		main = launch(MainActivity.class);
		tap(main.findViewById(R.id.tab1));
		View hot = null;
		// The last HotFragment found is kept; if none is found, hot stays null and the next line
		// throws.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof HotFragment) {
				hot = fragment.getView();
			}
		}
		tap(hot.findViewById(index == 0 ? R.id.txt_act : R.id.txt_user));
		ViewPager pager = (ViewPager) hot.findViewById(R.id.msg_viewPager);
		assertEquals(index, pager.getCurrentItem());
		// Pager children are not in index order, so the page is identified by the simple class
		// name of its list's wrapped adapter.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			ListAdapter rows = ((HeaderViewListAdapter) list(page).getAdapter()).getWrappedAdapter();
			if (rows.getClass().getSimpleName().equals(index == 0 ? "HotBusAdapter" : "UserListAdapter")) {
				return page;
			}
		}
		throw new AssertionError("no page " + index);
	}

	/** Taps the filter tab, then the option in its drop-down. */
	private static void choose(View page, int tab, String option) {
		pick(page, tab, option);
		// Unlike pick, idling the main looper here lets the filter's work run before the caller
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses as a person would while a reply is on its way: it is not handled in between. */
	private static void pick(View page, int tab, String option) {
		assertTrue(((ViewGroup) page.findViewById(R.id.expandtab_view)).getChildAt(tab).performClick());
		// The options are read from the latest popup window the filter tab opened.
		ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			// Each option view is built with no recycled view and clicked directly once its text
			// matches.
			View item = options.getAdapter().getView(i, null, options);
			if (((TextView) item).getText().toString().equals(option)) {
				assertTrue(item.performClick());
				return;
			}
		}
		throw new AssertionError("no option " + option);
	}

	/** Pulls the list down to refresh it; the request's reply is handled by the next wait. */
	private static void pull(View page) {
		ShadowToast.reset();
		((PullDownListView) page.findViewById(R.id.pulldownlistview)).onFirstLoad();
	}

	/** Points the app at a port where nothing listens, or back at the test's server. */
	private void serverDown(boolean down) {
		ShadowToast.reset();
		// Nothing listens on port 1, so requests fail; false restores the server's own port.
		System.setProperty("yundong.server", "http://127.0.0.1:" + (down ? 1 : server.port()) + "/");
	}

	private Intent busIntent(Class<?> screen, String id) {
		BusInfo bus = new BusInfo();
		bus.id = id;
		bus.regions = "";
		// The distance extra is always "1.0km".
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("bus", bus).putExtra("distance", "1.0km");
	}

	/** A venue of 上海 in 长宁区 for 网球, north of the default position. */
	private void venue(String id, String name, double latitude) {
		JsonObject shop = new JsonObject();
		shop.addProperty("id", id);
		shop.addProperty("business_id", id);
		shop.addProperty("name", name);
		shop.addProperty("city", "上海");
		// regions is stored as a JSON array string, unlike city and categories.
		shop.addProperty("regions", "[\"长宁区\"]");
		shop.addProperty("categories", "网球");
		shop.addProperty("latitude", String.valueOf(latitude));
		shop.addProperty("longitude", "121.4737");
		server.store.table("shops").add(shop);
	}

	private JsonObject act(String bid, String valid, JsonObject creator) {
		JsonObject act = new JsonObject();
		act.addProperty("aid", server.store.nextId("acts"));
		act.addProperty("uid", creator.get("uid").getAsString());
		act.addProperty("bid", bid);
		// valid "1" counts as ongoing on the venue detail screen and "0" does not.
		act.addProperty("valid", valid);
		act.addProperty("title", "网球");
		act.addProperty("fee", "0");
		server.store.table("acts").add(act);
		return act;
	}

	private static ListView list(View page) {
		return ((PullDownListView) page.findViewById(R.id.pulldownlistview)).mListView;
	}

	private static View row(ListView list, int position) {
		// The position goes to the HeaderViewListAdapter, so it counts any header views, and a new
		// row view is built on every call.
		return ((HeaderViewListAdapter) list.getAdapter()).getView(position, null, list);
	}

	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		// The count comes from the wrapped adapter, so the footer is left out of the texts.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			texts.add(text(row(list, i), id));
		}
		return texts;
	}

	private static List<String> waitForRows(ListView list, int id, int count) {
		// The rows are read again after the wait so the list returned is the one that satisfied
		// the count.
		waitFor(() -> rows(list, id).size() == count);
		return rows(list, id);
	}

	/** Waits for the rows to read the texts, and fails showing the rows when they do not. */
	private static void assertRows(ListView list, int id, String... expected) {
		try {
			waitFor(() -> rows(list, id).equals(Arrays.asList(expected)));
		} catch (AssertionError e) {
			// When the wait times out, assertEquals repeats the comparison so the failure message
			// shows the actual rows.
			assertEquals(Arrays.asList(expected), rows(list, id));
		}
	}

	/** The "加载更多" footer, once the list says there is more. */
	private static View more(ListView list) {
		// Position equal to the data count is the first view after the rows, taken as the footer;
		// its first child is the "more" view.
		View footer = row(list, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		View more = ((ViewGroup) footer).getChildAt(0);
		waitFor(() -> {
			// Each poll advances the main looper by 200 ms, so delayed posts that reveal the
			// footer get to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return more.getVisibility() == View.VISIBLE;
		});
		return more;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The text of the child tagged "txt" of a detail row. */
	private static String label(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id).findViewWithTag("txt")).getText().toString();
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Collects depth-first, so a TextView's text comes before those of any children.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static void tap(View view) {
		assertTrue(view.performClick());
		// Idling after the click runs the work the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long lastPress;

	/** Taps a button of a screen that drops a second tap within 800 ms, as a person would: later. */
	private void press(View view) throws InterruptedException {
		// Sleeps until 850 ms have passed since the last press, 50 ms past the 800 ms window; for
		// example, a call 300 ms after the last press sleeps 550 ms.
		Thread.sleep(Math.max(0, lastPress + 850 - System.currentTimeMillis()));
		tap(view);
		// The time is taken after the tap, so the next press counts from the end of this one.
		lastPress = System.currentTimeMillis();
	}
}
