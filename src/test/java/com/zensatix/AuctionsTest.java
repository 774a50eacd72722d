/*
 * Covers the gold-coin auction screens against the backend's seeded auctions: the list, the detail
 * with bidding, sharing and web pages, and the user's own auctions. Tests add copies of auctions
 * and bids to server.store, then wait for rows, texts or toasts. Several tests also check that
 * countdown threads end when a screen is destroyed. countdowns() records the threads running a
 * class's code before the screen opens, and after destroy every such thread must be one that was
 * recorded before. Pulls go through pullAgain, which lets the previous load's pull UI settle and
 * clears old toasts first.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensatix.functions.goldmoney.ui.GoldListActivity;
import com.zensatix.functions.goldmoney.ui.GoldListAdapter;
import com.zensatix.functions.goldmoney.ui.NewGoldDeatilActivity;
import com.zensatix.functions.goldmoney.ui.WebViewActivity;
import com.zensatix.functions.personalcenter.myAuction.MyAuctionList;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

public class AuctionsTest extends AppTest {

	@Test
	public void listFillsByPagesCountsDownAndOpensDetail() {
		// Eleven copies (autoId 4 to 14) join the two running seeded auctions: 13 rows, a first
		// page of 10 and a second of 3.
		for (int i = 4; i <= 14; i++) {// 和种子里的两场进行中的拍卖一起共13场，两页
			// deepCopy gives each row its own object, so setting autoId does not change auction 3
			// or the other copies.
			JsonObject auction = server.store.find("auctions", "autoId", "3").deepCopy();
			auction.addProperty("autoId", String.valueOf(i));
			server.store.table("auctions").add(auction);
		}
		GoldListActivity activity = launch(GoldListActivity.class);
		ListView list = listOf(activity.findViewById(R.id.pulldownlistview));
		waitFor(() -> rowCount(list) == 10);
		View row = list.getChildAt(0);
		assertEquals("静安游泳馆月卡", text(row, R.id.discover_list_txt));// 离得最近的在前
		assertEquals("50", text(row, R.id.gold));
		assertEquals("暂无人出价，快来抢拍", text(row, R.id.show_state));
		TextView time = row.findViewById(R.id.show_time);
		waitFor(() -> time.getText().length() > 0);
		String shown = time.getText().toString();
		// The countdown starts with the whole days left, and its text changing afterwards shows
		// that it keeps ticking.
		assertTrue(shown, shown.startsWith(daysLeft("2030-12-31T22:00:00")));
		waitFor(() -> !time.getText().toString().equals(shown));

		tapLoadMore(list);
		waitFor(() -> rowCount(list) == 13);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After the last page is loaded, the load-more view is hidden.
		assertEquals(View.GONE, loadMoreView(list).getVisibility());

		row.findViewById(R.id.discover_list_img).performClick();
		Intent detail = waitForStarted(activity);
		assertEquals(NewGoldDeatilActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("aid"));
	}

	@Test
	public void heatOrderPutsTheMostBidFirst() throws Exception {
		// A bid of 90 on auction 3 makes it the most-bid auction, so sorting by heat puts it
		// first.
		bid("3", newUser("13900000001", "bob", 31.2, 121.4), 90);
		GoldListActivity activity = launch(GoldListActivity.class);
		ListView list = listOf(activity.findViewById(R.id.pulldownlistview));
		waitFor(() -> rowCount(list) == 2);
		assertEquals("静安游泳馆月卡", text(list.getChildAt(0), R.id.discover_list_txt));
		TextView choose = activity.findViewById(R.id.choose);
		choose.performClick();
		assertEquals("热度", choose.getText().toString());
		waitFor(() -> "羽毛球十次卡".equals(text(list.getChildAt(0), R.id.discover_list_txt)));
		assertEquals("1人", text(list.getChildAt(0), R.id.people));
		TextView time = list.getChildAt(0).findViewById(R.id.show_time);
		waitFor(() -> time.getText().toString().startsWith(daysLeft("2030-06-30T22:00:00")));
		assertEquals("90", text(list.getChildAt(0), R.id.gold));
		// An auction with bids shows the row of bidders.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.hori_listView).getVisibility());
	}

	@Test
	public void higherBidBecomesMyPriceAndTheBest() throws Exception {
		loginAsNewUser("13800000001", "amy");
		bid("1", newUser("13900000001", "bob", 31.2, 121.4), 60);
		NewGoldDeatilActivity detail = openDetail("1");
		assertEquals("您的出价：未出价", text(detail, R.id.my_price));
		// The other user's bid of 60 puts one bidder ahead of the viewer before the viewer bids.
		assertEquals("您的前面有1位，比你价格合适", text(detail, R.id.intro));
		((EditText) detail.findViewById(R.id.input_price)).setText("75");
		detail.findViewById(R.id.send_price).performClick();
		assertEquals("已出价", waitForToast());
		waitFor(() -> "您的出价：75".equals(text(detail, R.id.my_price)));
		assertEquals("75", text(detail, R.id.gold));
		assertEquals("2", text(detail, R.id.person));
		assertEquals("您的前面有0位，比你价格合适", text(detail, R.id.intro));
		// Both bidders now appear in the bidders row, and the price field is cleared after a
		// successful bid.
		assertEquals(2, ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.hori_listView)).getChildAt(0)).getChildCount());
		assertEquals("", text(detail, R.id.input_price));
	}

	@Test
	public void emptyLowOrLateBidsAreRefusedWithTheServersMessage() throws Exception {
		loginAsNewUser("13800000001", "amy");
		bid("1", newUser("13900000001", "bob", 31.2, 121.4), 60);
		NewGoldDeatilActivity detail = openDetail("1");
		assertEquals("请输入出价", placeBid(detail, ""));
		// Equal to the current price and a fractional price are both refused with the server's own
		// messages.
		assertEquals("出价须高于当前价60金币", placeBid(detail, "60"));
		assertEquals("出价须为整数金币", placeBid(detail, "6.5"));
		NewGoldDeatilActivity ended = openDetail("2");
		// Auction 2 is shown as ended, and a bid on it is refused.
		waitFor(() -> "已结束".equals(text(ended, R.id.remain_time)));
		assertEquals("拍卖已结束", placeBid(ended, "100"));
	}

	@Test
	public void shareHandsThePageAndPictureToTheChooser() throws Exception {
		NewGoldDeatilActivity detail = openDetail("1");
		detail.findViewById(R.id.check_type).performClick();
		Intent chooser = waitForStarted(detail);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the auction page's URL, a newline, then the picture's URL.
		assertEquals(server.store.fileUrl("auction1.html") + "\n" + server.store.fileUrl("auction1.png"),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void auctionAndVenuePagesOpenInTheWebView() throws Exception {
		NewGoldDeatilActivity detail = openDetail("1");
		detail.findViewById(R.id.paimai_intro).performClick();
		WebViewActivity page = launch(waitForStarted(detail));
		assertEquals("拍卖详情", text(page, R.id.titlebar_title));
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(server.store.fileUrl("auction1.html"), url);
		// The page is fetched from the loopback server to check that it holds the auction's own
		// content.
		String html = fetch(url);
		assertTrue(html, html.contains("静安游泳馆月卡") && html.contains("拍卖规则") && html.contains("一个月内不限次数游泳"));

		Thread.sleep(850);// 连点保护
		detail.findViewById(R.id.shop_message).performClick();
		page = launch(waitForStarted(detail));
		assertEquals("商家详情", text(page, R.id.titlebar_title));
		assertTrue(fetch(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl()).contains("静安游泳馆"));
	}

	@Test
	public void myAuctionsListBidsRunningAndEndedOnTop() throws Exception {
		JsonObject amy = loginAsNewUser("13800000001", "amy");
		JsonObject bob = newUser("13900000001", "bob", 31.2, 121.4);
		bid("1", amy, 60);
		bid("2", amy, 30);
		bid("2", bob, 25);
		// An end time in the past makes auction 3 ended, with the other user's 100 above the
		// viewer's 90. The ended tab is expected to list only auction 2, where the viewer's 30
		// tops 25.
		server.store.find("auctions", "autoId", "3").addProperty("endTime", "2025-01-01 10:00:00");
		bid("3", amy, 90);
		bid("3", bob, 100);
		MyAuctionList activity = launch(MyAuctionList.class);
		ViewPager pager = activity.findViewById(R.id.msg_viewPager);
		waitFor(() -> pager.getChildCount() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));// 两页在100毫秒后加载
		ListView auctioning = listOf(pager.getChildAt(0).findViewById(R.id.pulldownlistview));
		ListView auctioned = listOf(pager.getChildAt(1).findViewById(R.id.pulldownlistview));
		waitFor(() -> rowCount(auctioning) == 1 && rowCount(auctioned) == 1);
		assertEquals("静安游泳馆月卡", text(auctioning.getChildAt(0), R.id.discover_list_txt));
		assertEquals("瑜伽体验课", text(auctioned.getChildAt(0), R.id.discover_list_txt));
		assertEquals("30", text(auctioned.getChildAt(0), R.id.gold));
		activity.findViewById(R.id.auctioned).performClick();
		// Tapping the ended tab moves the pager to page 1.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void listLoadsAgainAfterFailuresEmptiesWhenAllEndAndStopsCountingWhenClosed() throws Exception {
		// Threads already running the adapter's code, from this or earlier tests, are excluded
		// from the later check.
		Set<Thread> before = countdowns(GoldListAdapter.class);
		// The controller is kept so the screen can be destroyed at the end.
		ActivityController<GoldListActivity> screen = Robolectric.buildActivity(GoldListActivity.class).setup();
		View pull = screen.get().findViewById(R.id.pulldownlistview);
		ListView list = listOf(pull);
		waitFor(() -> rowCount(list) == 2);
		System.setProperty("yundong.server", System.getProperty("yundong.server") + "files/");// 404, not JSON
		pullAgain(pull);
		assertEquals("无效的网络连接", waitForToast());
		// A stopped server gives the load-failure toast, and no network gives the no-network
		// toast.
		server.stop();
		pullAgain(pull);
		assertEquals("加载数据失败0", waitForToast());
		restartServer();
		network(false);
		pullAgain(pull);
		assertEquals("没有网络", waitForToast());
		network(true);
		// Once every auction has ended, the list must empty down to its footer.
		for (JsonObject auction : server.store.table("auctions")) {
			auction.addProperty("endTime", "2025-01-01 10:00:00");
		}
		pullAgain(pull);
		waitFor(() -> list.getChildCount() == list.getFooterViewsCount());
		screen.pause().stop().destroy();
		// After destroy, no thread running the adapter's code may be one that did not exist before
		// the screen opened.
		waitFor(() -> before.containsAll(countdowns(GoldListAdapter.class)));
	}

	@Test
	public void myAuctionTabsShowFailuresLoadAgainEmptyAndStopCountingWhenClosed() throws Exception {
		JsonObject amy = loginAsNewUser("13800000001", "amy");
		bid("1", amy, 60);
		server.store.find("auctions", "autoId", "3").addProperty("endTime", "2025-01-01 10:00:00");
		bid("3", amy, 90);
		Set<Thread> before = countdowns(GoldListAdapter.class);
		ActivityController<MyAuctionList> screen = Robolectric.buildActivity(MyAuctionList.class).setup();
		ViewPager pager = screen.get().findViewById(R.id.msg_viewPager);
		waitFor(() -> pager.getChildCount() == 2);
		String base = System.getProperty("yundong.server");
		// Each tab must report an invalid reply, then empty out once the bids table is cleared.
		for (int tab = 0; tab < 2; tab++) {
			View pull = pager.getChildAt(tab).findViewById(R.id.pulldownlistview);
			ListView list = listOf(pull);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			waitFor(() -> rowCount(list) == 1);
			System.setProperty("yundong.server", base + "files/");// 404, not JSON
			pullAgain(pull);
			assertEquals("无效的网络连接", waitForToast());
			System.setProperty("yundong.server", base);
			server.store.table("bids").clear();
			pullAgain(pull);
			waitFor(() -> list.getChildCount() == list.getFooterViewsCount());
		}
		screen.pause().stop().destroy();
		waitFor(() -> before.containsAll(countdowns(GoldListAdapter.class)));
	}

	@Test
	public void aBidRestartsTheCountdownFromTheNewEndAndClosingStopsIt() throws Exception {
		loginAsNewUser("13800000001", "amy");
		Set<Thread> before = countdowns(NewGoldDeatilActivity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewGoldDeatilActivity.class).putExtra("aid", "1");
		ActivityController<NewGoldDeatilActivity> screen = Robolectric.buildActivity(NewGoldDeatilActivity.class, intent).setup();
		NewGoldDeatilActivity detail = screen.get();
		waitFor(() -> text(detail, R.id.remain_time).startsWith(daysLeft("2030-12-31T22:00:00")));
		// Written in the store's end-time format, two hours from now.
		String end = LocalDateTime.now().plusHours(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		server.store.find("auctions", "autoId", "1").addProperty("endTime", end);
		assertEquals("已出价", placeBid(detail, "75"));
		// The countdown restarts from the new end: just under two hours remain, so it reads "01时".
		waitFor(() -> text(detail, R.id.remain_time).startsWith("01时"));
		screen.pause().stop().destroy();
		waitFor(() -> before.containsAll(countdowns(NewGoldDeatilActivity.class)));
	}

	/** Lets the last load's pull UI finish, forgets the toasts and pulls the list down. */
	private static void pullAgain(View pull) {
		// The 100 ms lets the previous pull finish before the next pull, and the reset keeps an
		// old toast from satisfying the next wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ShadowToast.reset();
		NearbyTest.pullDown(pull);
	}

	/** The threads running code of the class (countdowns), this test's and earlier tests' alike. */
	private static Set<Thread> countdowns(Class<?> type) {
		Set<Thread> threads = new HashSet<>();
		// Matching by name prefix also catches nested and anonymous classes such as Type$1.
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(type.getName())) threads.add(thread);
			}
		});
		return threads;
	}

	private NewGoldDeatilActivity openDetail(String aid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewGoldDeatilActivity.class).putExtra("aid", aid);
		NewGoldDeatilActivity detail = launch(intent);
		// A non-empty title shows the detail has loaded from the server.
		waitFor(() -> text(detail, R.id.title).length() > 0);
		return detail;
	}

	/** Types the price, taps 出价 and returns the toast. */
	private static String placeBid(NewGoldDeatilActivity detail, String price) throws InterruptedException {
		// Waits out the screen's 800 ms guard so this tap is not ignored.
		Thread.sleep(850);// 800毫秒内的连点会被忽略
		ShadowToast.reset();
		((EditText) detail.findViewById(R.id.input_price)).setText(price);
		detail.findViewById(R.id.send_price).performClick();
		return waitForToast();
	}

	/** Adds uid's bid to the server's bids table. */
	private void bid(String autoId, JsonObject user, int price) {
		JsonObject bid = new JsonObject();
		bid.addProperty("autoId", autoId);
		bid.addProperty("uid", user.get("uid").getAsString());
		bid.addProperty("price", String.valueOf(price));
		bid.addProperty("create_time", "2026-01-01 10:00:00");
		server.store.table("bids").add(bid);
	}

	static ListView listOf(View pullDownListView) {
		return ((PullDownListView) pullDownListView).mListView;
	}

	/** Rows loaded, without the "加载更多" footer. */
	static int rowCount(ListView list) {
		// The adapter count includes footers, so 10 rows plus the load-more footer give 11 − 1 =
		// 10.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	static View loadMoreView(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the adapter's last item, and its first child is the view that is shown or
		// hidden.
		return ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
	}

	/** Taps "加载更多" once the list has said there is more. */
	static void tapLoadMore(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, loadMoreView(list).getVisibility());
		loadMoreView(list).performClick();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** How the countdown starts for an auction ending at endTime: "<whole days>天". */
	private static String daysLeft(String endTime) {
		// toDays truncates, so 3 days and 20 hours left gives "3天".
		return Duration.between(LocalDateTime.now(), LocalDateTime.parse(endTime)).toDays() + "天";
	}

	private static String fetch(String url) throws Exception {
		// Reads the whole body as UTF-8 and closes the stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
