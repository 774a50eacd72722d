/*
 * Tests the nearby tab's two pages, activities and users, against rows placed directly in the
 * server's store. Positions are set in latitude steps of 0.001°, about 111 m each, which fixes the
 * distance order. The static helpers drive the UI: pullDown sends a synthetic drag gesture and
 * choose picks a filter option from the popup. waitForLater and pullUntil advance the main looper
 * clock so that delayed list updates can run. MessagesTest reuses pullDown and pullUntil.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatix.functions.MainActivity;
import com.zensatix.functions.hot.view.UserListAdapter;
import com.zensatix.functions.nearby.model.NearAct;
import com.zensatix.functions.nearby.view.NearActAdapter;
import com.zensatix.functions.personalcenter.PersonalInfoActivity;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.widgets.choosebar.ExpandTabView;
import com.zensatix.yundong.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Store;
import com.google.gson.JsonObject;

/** The nearby tab: activities and users, paged and filtered. */
public class NearbyTest extends AppTest {

	/** Adds an open activity of the creator, dLat degrees north of the default position, on today + days. */
	static JsonObject act(Store store, JsonObject creator, String title, double dLat, int days) {
		// The date is today plus days in the default time zone, and act_time uses that date with a
		// fixed 19:00 time.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, days);
		JsonObject act = new JsonObject();
		// nextId gives each activity its own aid in the "acts" table.
		act.addProperty("aid", store.nextId("acts"));
		act.addProperty("uid", creator.get("uid").getAsString());
		act.addProperty("title", title);
		act.addProperty("tags", "一起" + title);
		act.addProperty("shop_name", "静安游泳馆");
		act.addProperty("address", "南京西路1500号");
		// Only the latitude varies, so for activities of the same kind the distance order follows
		// dLat.
		act.addProperty("latitude", String.valueOf(31.2304 + dLat));
		act.addProperty("longitude", "121.4737");
		act.addProperty("act_time", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 19:00");
		// One person in total and a fee of "0" are what make the row read "1位·免费".
		act.addProperty("person_total", "1");
		act.addProperty("fee", "0");
		act.addProperty("act_pic", store.fileUrl("shop1.png"));
		// valid "1" marks the activity as open.
		act.addProperty("valid", "1");
		act.addProperty("create_time", Store.now());
		store.table("acts").add(act);
		return act;
	}

	/** The list page i (0 activities, 1 users) of the nearby tab. */
	static View page(MainActivity main, int i) {
		// Page order relies on the ViewPager's child order: activities first, users second.
		return ((ViewPager) main.findViewById(R.id.msg_viewPager)).getChildAt(i);
	}

	static ListView list(View page) {
		return ((PullDownListView) page.findViewById(R.id.pulldownlistview)).mListView;
	}

	@SuppressWarnings("unchecked")
	static <T extends BaseAdapter> T adapter(ListView list) {
		// The list adapter is wrapped in a HeaderViewListAdapter because of the footer, so the
		// app's own adapter is taken out of the wrapper.
		return (T) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The list's "加载更多" footer. */
	static TextView footer(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the last position of the wrapped adapter, and its first child is the text
		// view.
		return (TextView) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
	}

	/** Drags the list down by 300 px and lets go. */
	static void pullDown(View pull) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 0, moves through 100 and 300 and is released at 600, all at x
		// 10.
		float[] ys = {0, 100, 300, 600};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			// All events share the down time t and follow each other 10 ms apart, forming one
			// gesture.
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 10, ys[i], 0));
		}
	}

	/** Opens filter tab i of the page's bar and picks the option. */
	static void choose(View page, int tab, int option) {
		((ExpandTabView) page.findViewById(R.id.expandtab_view)).getChildAt(tab).performClick();
		// The filter options are shown in a popup window, so the list is found in the
		// application's latest popup rather than in the activity.
		ListView options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		// The click goes to a freshly bound option row, relying on the listener that getView
		// attaches to it.
		options.getAdapter().getView(option, null, options).performClick();
	}

	/** waitFor that also lets delayed tasks (the list's 100 ms end-of-load update) run. */
	static void waitForLater(BooleanSupplier done) {
		waitFor(() -> {
			// Each poll moves the looper clock forward 100 ms, so tasks posted with a delay run
			// even though no real time passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return done.getAsBoolean();
		});
	}

	/** Pulls the list down until the condition holds, then lets the list's end-of-load update run. */
	static void pullUntil(View pull, BooleanSupplier done) {
		waitForLater(() -> {
			// The condition is checked before each pull, so no extra pull is started once it
			// already holds.
			if (done.getAsBoolean()) return true;
			pullDown(pull);
			return false;
		});
		// A further 200 ms lets the end-of-load update from the last pull finish before the caller
		// goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static String tabTitle(View page, int tab) {
		return ((TextView) ((ExpandTabView) page.findViewById(R.id.expandtab_view)).getChildAt(tab)).getText().toString();
	}

	static List<String> titles(NearActAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// tags is read because the tests overwrite it with a unique label for each activity.
			titles.add(adapter.getItem(i).act.tags);
		}
		return titles;
	}

	@Test
	public void activitiesListNearestFirstPageByPage() throws Exception {
		loginAsNewUser("13800000001", "me");
		JsonObject amy = newUser("13800000002", "amy", 31.25, 121.47);
		// Activities are stored from act12 down to act1, so the nearest-first order cannot come
		// from insertion order.
		for (int i = 12; i >= 1; i--) {
			act(server.store, amy, "游泳", i * 0.001, 0).addProperty("tags", "act" + i);
		}
		MainActivity main = launch(MainActivity.class);
		ListView list = list(page(main, 0));
		NearActAdapter adapter = adapter(list);
		// The first page holds 10 of the 12, nearest first: act1 through act10.
		waitFor(() -> adapter.getCount() == 10);
		assertEquals("act1", adapter.getItem(0).act.tags);
		assertEquals("act10", adapter.getItem(9).act.tags);
		View row = adapter.getView(0, null, list);
		assertEquals("amy", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
		// act1 is 0.001° of latitude north, and 0.001 × about 111 km per degree gives 111 m.
		assertEquals("111m", ((TextView) row.findViewById(R.id.distance)).getText().toString());
		assertEquals("1位·免费", ((TextView) row.findViewById(R.id.free)).getText().toString());

		// The footer is shown only after the delayed end-of-load update, hence waitForLater.
		waitForLater(() -> footer(list).getVisibility() == View.VISIBLE);
		footer(list).performClick();
		// The footer loads the second page, adding act11 and act12 to make 12.
		waitFor(() -> adapter.getCount() == 12);
		assertEquals("act12", adapter.getItem(11).act.tags);
		// No more pages remain, so the footer is hidden.
		waitForLater(() -> footer(list).getVisibility() == View.GONE);

		act(server.store, amy, "游泳", 0, 0).addProperty("tags", "act0");
		pullDown(page(main, 0).findViewById(R.id.pulldownlistview));
		// act0 sits at distance 0, and pulling down reloads only the first page: 10 rows with act0
		// first, so a refresh replaces the rows rather than appending.
		waitFor(() -> adapter.getCount() == 10 && "act0".equals(adapter.getItem(0).act.tags));
	}

	@Test
	public void bothListsLoadAgainAfterAFailedOrOfflineLoad() throws Exception {
		loginAsNewUser("13800000001", "me");
		act(server.store, newUser("13800000002", "amy", 31.25, 121.47), "游泳", 0.001, 0);
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.txt_user).performClick();
		View acts = page(main, 0).findViewById(R.id.pulldownlistview);
		View users = page(main, 1).findViewById(R.id.pulldownlistview);
		NearActAdapter actAdapter = adapter(list(page(main, 0)));
		UserListAdapter userAdapter = adapter(list(page(main, 1)));
		// The users page counts me as well as amy, so it shows 2 rows.
		waitFor(() -> actAdapter.getCount() == 1 && userAdapter.getCount() == 2);
		server.stop();
		pullDown(acts);
		pullDown(users);
		// Both pulls fail while the server is down, and one failure toast is awaited.
		assertEquals("加载数据失败0", waitForToast());
		restartServer();
		act(server.store, newUser("13800000003", "bob", 31.25, 121.47), "跑步", 0.001, 0).addProperty("tags", "bob runs");
		newUser("13800000004", "cat", 31.25, 121.47);
		newUser("13800000006", "eve", 31.25, 121.47);
		// After the restart, the activities list holds only bob's activity, so the reload replaced
		// the old rows.
		pullUntil(acts, () -> "[bob runs]".equals(titles(actAdapter).toString()));
		// The users list holds bob, cat and eve, created after the restart.
		pullUntil(users, () -> userAdapter.getCount() == 3);

		network(false);
		// The toasts are reset so that the offline toast cannot be mistaken for the earlier
		// failure.
		ShadowToast.reset();
		pullDown(acts);
		pullDown(users);
		assertEquals("没有网络", waitForToast());
		network(true);
		act(server.store, newUser("13800000005", "dan", 31.25, 121.47), "瑜伽", 0.002, 0);
		pullUntil(acts, () -> actAdapter.getCount() == 2);
		// dan adds one activity, making 2, and one user, making 4.
		pullUntil(users, () -> userAdapter.getCount() == 4);
	}

	@Test
	public void aRowReboundToAnActivityWithoutItsUserShowsThatActivity() throws Exception {
		loginAsNewUser("13800000001", "me");
		act(server.store, newUser("13800000002", "amy", 31.25, 121.47), "游泳", 0.001, 0);
		MainActivity main = launch(MainActivity.class);
		ListView list = list(page(main, 0));
		NearActAdapter adapter = adapter(list);
		waitFor(() -> adapter.getCount() == 1);
		View row = adapter.getView(0, null, list);
		// The extra item is parsed from JSON that has only a title and no user fields.
		adapter.getData().addAll(NearAct.setNearAct(new JSONObject("{\"list\":[{\"title\":\"跑步\"}]}")));
		// Passing the old row as convertView must reuse it, so the same view is rebound to
		// position 1.
		assertEquals(row, adapter.getView(1, row, list));
		// The nickname must be cleared to "" and not left as "amy" from the earlier binding.
		assertEquals("", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
		assertEquals("跑步", ((TextView) row.findViewById(R.id.type_name)).getText().toString());
		row.findViewById(R.id.portrait).performClick();
		// The portrait of a row with no user shows this toast instead of opening a profile.
		assertEquals("服务器正忙，请稍后重试！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void genderTimeAndTypeFiltersNarrowTheActivities() throws Exception {
		loginAsNewUser("13800000001", "me");
		JsonObject amy = newUser("13800000002", "amy", 31.25, 121.47);
		// sex 1 is what the 女 gender filter matches: two of the three activities are amy's.
		amy.addProperty("sex", 1);
		JsonObject bob = newUser("13800000003", "bob", 31.25, 121.47);
		act(server.store, amy, "游泳", 0.001, 0).addProperty("tags", "amy swims today");
		act(server.store, amy, "瑜伽", 0.002, 1).addProperty("tags", "amy yoga tomorrow");
		act(server.store, bob, "游泳", 0.003, 1).addProperty("tags", "bob swims tomorrow");
		MainActivity main = launch(MainActivity.class);
		View page = page(main, 0);
		NearActAdapter adapter = adapter(list(page));
		waitFor(() -> adapter.getCount() == 3);
		assertEquals("不限", tabTitle(page, 0));

		((PullDownListView) page.findViewById(R.id.pulldownlistview)).onFirstLoad();
		choose(page, 0, 2);// 女, picked while the pull's load is on its way
		waitFor(() -> adapter.getCount() == 2);
		assertEquals("女", tabTitle(page, 0));
		choose(page, 1, 2);// 明天
		waitFor(() -> adapter.getCount() == 1);
		// Filters combine: female plus tomorrow leaves only amy's yoga.
		assertEquals("[amy yoga tomorrow]", titles(adapter).toString());
		choose(page, 0, 0);// 不限
		// Clearing the gender keeps tomorrow, which leaves the two activities for tomorrow.
		waitFor(() -> adapter.getCount() == 2);
		choose(page, 2, 3);// 游泳
		waitFor(() -> adapter.getCount() == 1);
		// Adding the swimming type to tomorrow leaves only bob's.
		assertEquals("[bob swims tomorrow]", titles(adapter).toString());
		assertEquals("游泳", tabTitle(page, 2));
	}

	@Test
	public void usersListFiltersPagesAndOpensAProfile() throws Exception {
		loginAsNewUser("13800000001", "me");
		for (int i = 1; i <= 11; i++) {
			// user1 to user11 lie 0.001° apart northward and all carry an old fixed updateTime.
			newUser("1390000000" + i, "user" + i, 31.2304 + i * 0.001, 121.4737).addProperty("updateTime", "2020-01-01 10:00:00");
		}
		// amy is at 31.3, about 7.7 km north (0.0696° × 111 km), so she sorts last.
		JsonObject amy = newUser("13800000002", "amy", 31.3, 121.4737);
		amy.addProperty("sex", 1);
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.txt_user).performClick();
		View page = page(main, 1);
		ListView list = list(page);
		UserListAdapter adapter = adapter(list);
		waitFor(() -> adapter.getCount() == 10);
		// The list includes the logged-in user first, so the first page is me and then user1 to
		// user9.
		assertEquals("me", adapter.getItem(0).nickname);
		assertEquals("user9", adapter.getItem(9).nickname);
		waitForLater(() -> footer(list).getVisibility() == View.VISIBLE);
		footer(list).performClick();
		// The second page adds user10, user11 and amy: 1 + 11 + 1 = 13.
		waitFor(() -> adapter.getCount() == 13);
		assertEquals("amy", adapter.getItem(12).nickname);

		((PullDownListView) page.findViewById(R.id.pulldownlistview)).onFirstLoad();
		choose(page, 0, 2);// 女, picked while the pull's load is on its way
		// Only amy has sex 1, so the female filter leaves 1 row.
		waitFor(() -> adapter.getCount() == 1);
		assertEquals("女", tabTitle(page, 0));
		choose(page, 0, 0);// 不限
		waitFor(() -> adapter.getCount() == 10);
		choose(page, 1, 1);// 15分钟
		// The 11 users with an old updateTime drop out, leaving me and amy, so amy is row 1.
		waitFor(() -> adapter.getCount() == 2);
		assertEquals("15分钟", tabTitle(page, 1));

		adapter.getView(1, null, list).findViewById(R.id.container).performClick();
		Intent profile = waitForStarted(main);
		assertEquals(PersonalInfoActivity.class.getName(), profile.getComponent().getClassName());
		// Tapping row 1 opens amy's profile.
		assertEquals(amy.get("uid").getAsString(), profile.getStringExtra("uid"));
	}
}
