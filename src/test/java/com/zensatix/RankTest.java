/*
 * Robolectric tests for two ranking screens and for inviting a contact by SMS. Each ranking screen
 * is a ViewPager of list pages with title tabs and a sliding cursor. Tests seed server.store
 * tables (flowers, follows, acts, and users carrying an inviter), then read the names that each
 * page's rows show. Pages load asynchronously and start late, so helpers advance the main looper
 * in 100 ms steps through waitUntil, and they find a page by where the pager laid it out. Taps
 * share one static lastTap time, which spaces every tap across the whole run. A ContentProvider
 * registered under the contacts authority serves the contacts that the invite flow reads.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensatix.functions.personalcenter.inviterank.InviteCharmRankListActivity;
import com.zensatix.functions.personalcenter.rank.CharmRankListActivity;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class RankTest extends AppTest {

	@Test
	public void charmRankingListsEachTypeAndTitlesAndSwipesMoveTogether() {
		JsonObject amy = newUser("13900000001", "amy", 31.23, 121.47);
		JsonObject bob = newUser("13900000002", "bob", 31.24, 121.48);
		JsonObject cat = newUser("13900000003", "cat", 31.25, 121.49);
		add("flowers", "uid", cat, "to", bob);
		add("flowers", "uid", amy, "to", bob);
		add("flowers", "uid", cat, "to", amy);
		add("follows", "uid", bob, "ruid", amy);
		add("follows", "uid", cat, "ruid", amy);
		add("follows", "uid", amy, "ruid", cat);
		// A null other makes add put a fresh aid from the acts table in the second column.
		add("acts", "uid", cat, "aid", null);
		newUser("13900000004", "dan", 31.2, 121.4).addProperty("inviter", bob.get("uid").getAsString());

		CharmRankListActivity screen = launch(CharmRankListActivity.class);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.msg_viewPager);
		assertEquals(Arrays.asList("bob", "amy"), waitForNames(pager, 0));
		String bobRow = rows(list(pager, 0)).get(0);
		// A row joins name, age and distance. The age varies, so only its digits are matched.
		assertTrue(bobRow, bobRow.matches("bob \\d+岁 1\\.2km"));

		tap(screen.findViewById(R.id.txt_godson_experience));
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Arrays.asList("amy", "cat"), waitForNames(pager, 1));
		assertCursorUnder(screen, R.id.txt_godson_experience);

		// A swipe must move the cursor under the third title just as a title tap does.
		swipeLeft(pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(Arrays.asList("cat"), waitForNames(pager, 2));
		assertCursorUnder(screen, R.id.txt_mental_health);

		tap(screen.findViewById(R.id.txt_teacher_classroom));
		assertEquals(Arrays.asList("bob"), waitForNames(pager, 3));
		assertCursorUnder(screen, R.id.txt_teacher_classroom);
	}

	@Test
	public void aRankPageLoadsTheNextTenWhenMoreIsTapped() {
		JsonObject fan = newUser("13900000000", "fan", 31.23, 121.47);
		for (int i = 1; i <= 11; i++) {
			JsonObject user = newUser("139000001" + (10 + i), "u" + i, 31.23, 121.47);
			for (int n = 0; n < 20 - i; n++) {
				add("flowers", "uid", fan, "to", user);
			}
		}
		CharmRankListActivity screen = launch(CharmRankListActivity.class);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.msg_viewPager);
		List<String> names = waitForNames(pager, 0);
		assertEquals(10, names.size());
		assertEquals("u1", names.get(0));
		TextView more = more(pager, 0);
		waitUntil(() -> more.getVisibility() == View.VISIBLE);
		tap(more);
		waitUntil(() -> names(list(pager, 0)).size() == 11);
		assertEquals("u11", names(list(pager, 0)).get(10));
		waitUntil(() -> more.getVisibility() == View.GONE);
	}

	@Test
	public void inviteRankingRanksInvitersThisMonthAllTimeAndLastMonth() {
		JsonObject amy = newUser("13900000001", "amy", 31.23, 121.47);
		JsonObject bob = newUser("13900000002", "bob", 31.23, 121.47);
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		String lastMonth = new SimpleDateFormat("yyyy-MM").format(last.getTime()) + "-15 10:00:00";
		invited(amy, null);
		invited(amy, null);
		invited(bob, null);
		invited(bob, lastMonth);
		invited(bob, lastMonth);
		invited(bob, lastMonth);

		InviteCharmRankListActivity screen = launch(InviteCharmRankListActivity.class);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.msg_viewPager);
		assertEquals(Arrays.asList("amy", "bob"), waitForNames(pager, 0));
		tap(screen.findViewById(R.id.txt_godson_experience));
		assertEquals(Arrays.asList("bob", "amy"), waitForNames(pager, 1));
		tap(screen.findViewById(R.id.txt_mental_health));
		assertEquals(Arrays.asList("bob"), waitForNames(pager, 2));
		assertCursorUnder(screen, R.id.txt_mental_health);
	}

	@Test
	public void invitingAContactOpensTheSmsComposerToTheirNumberWithMyId() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		JsonObject me = loginAsNewUser("13900000001", "amy");
		InviteCharmRankListActivity screen = launch(InviteCharmRankListActivity.class);

		Intent sms = pickContact(screen, "7");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800001111", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").endsWith("别忘了填写我的ID" + me.get("uid").getAsString()));
	}

	@Test
	public void contactRulesLastNumberWinsNoNumberStillOpensCancelOpensNothing() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		loginAsNewUser("13900000001", "amy");
		InviteCharmRankListActivity screen = launch(InviteCharmRankListActivity.class);

		assertEquals("smsto:13500002222", pickContact(screen, "8").getDataString());
		assertEquals("smsto:", pickContact(screen, "9").getDataString());

		tap(screen.findViewById(R.id.titlebar_edit));
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivityForResult removes what it returns. After the picker's intent was
		// taken, null means the cancel started nothing new.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	@Test
	public void emptyRankingAndFailuresAreShownOnThePage() {
		CharmRankListActivity screen = launch(CharmRankListActivity.class);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.msg_viewPager);
		TextView empty = (TextView) waitForPage(pager, 0).findViewById(android.R.id.empty);
		waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("暂无数据", empty.getText().toString());

		server.stop();
		tap(screen.findViewById(R.id.txt_godson_experience));
		assertEquals("加载数据失败0", waitForToast());

		ShadowToast.reset();
		network(false);
		InviteCharmRankListActivity invites = launch(InviteCharmRankListActivity.class);
		View page = waitForPage((ViewPager) invites.findViewById(R.id.msg_viewPager), 0);
		assertEquals("没有网络", waitForToast());
		// When offline, the page's empty view carries the same message as the toast.
		assertEquals("没有网络", ((TextView) page.findViewById(android.R.id.empty)).getText().toString());
	}

	@Test
	public void everyRankPageRefreshesAgainAfterAFailedOrOfflineLoad() {
		JsonObject amy = newUser("13900000001", "amy", 31.23, 121.47);
		add("flowers", "uid", amy, "to", amy);
		add("follows", "uid", amy, "ruid", amy);
		add("acts", "uid", amy, "aid", null);
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		invited(amy, null);
		invited(amy, new SimpleDateFormat("yyyy-MM").format(last.getTime()) + "-15 10:00:00");

		ViewPager charm = (ViewPager) launch(CharmRankListActivity.class).findViewById(R.id.msg_viewPager);
		for (int i = 0; i < 4; i++) {
			refreshesAfterFailures(charm, i, amy);
		}
		ViewPager invites = (ViewPager) launch(InviteCharmRankListActivity.class).findViewById(R.id.msg_viewPager);
		for (int i = 0; i < 3; i++) {
			refreshesAfterFailures(invites, i, amy);
		}
	}

	/**
	 * Pulls the page down while its requests get a body that is not JSON, then an error status,
	 * then with no network: each time the header completes; then a refresh shows amy's new name.
	 */
	private void refreshesAfterFailures(ViewPager pager, int position, JsonObject amy) {
		pager.setCurrentItem(position);
		// The page's first load finishes before failures are injected, so they only meet the
		// pull-down refresh.
		waitForNames(pager, position);
		PullDownListView pull = (PullDownListView) waitForPage(pager, position).findViewById(R.id.pulldownlistview);
		// The PullDownListView's first child is its header text, which reads "下拉刷新" again once a
		// refresh has ended.
		TextView header = (TextView) pull.getChildAt(0);
		String base = System.getProperty("yundong.server");
		String[] failures = { "files/", "nowhere/", null };
		String[] toasts = { "无效的网络连接", "加载数据失败404", "没有网络" };
		for (int f = 0; f < 3; f++) {
			// Appends a bad path to the base address kept in the system property. A null entry
			// keeps the base and turns the network off instead.
			System.setProperty("yundong.server", base + (failures[f] == null ? "" : failures[f]));
			network(failures[f] != null);
			ShadowToast.reset();
			pull.onFirstLoad();
			assertEquals(toasts[f], waitForToast());
			waitUntil(() -> header.getText().toString().equals("下拉刷新"));
		}
		// Restores the base address, so later pages and tests reach the real endpoints.
		System.setProperty("yundong.server", base);
		network(true);
		// The nickname changes only in the store. The page can show "amy"+position only after a
		// real reload, and each page expects a different name, so a list left over from an earlier
		// page cannot pass.
		amy.addProperty("nickname", "amy" + position);
		pull.onFirstLoad();
		waitUntil(() -> names(list(pager, position)).equals(Arrays.asList("amy" + position)));
	}

	/** The phone's contacts: 7 Lily (one mobile), 8 Max (home then mobile), 9 Ned (no number). */
	public static class Contacts extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// An in-memory database with two tables shaped like the contacts and phone data
			// columns. In the phones table, data1 is the number and data2 the type, where 1 is
			// home and 2 is mobile in ContactsContract.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table contacts (_id integer primary key, display_name text, has_phone_number integer)");
			db.execSQL("create table phones (_id integer primary key, contact_id integer, data1 text, data2 integer)");
			db.execSQL("insert into contacts values (?, ?, ?), (?, ?, ?), (?, ?, ?)", new Object[] { 7, "Lily", 1, 8, "Max", 1, 9, "Ned", 0 });
			db.execSQL("insert into phones values (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
					new Object[] { 1, 7, "13800001111", 2, 2, 8, "021-5555", 1, 3, 8, "13500002222", 2 });
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> path = uri.getPathSegments();
			// Contact lookups take the id from the URI's last segment and ignore the given
			// selection. Every other URI is answered from phones with the caller's selection and
			// order.
			if (path.get(0).equals("contacts")) {
				return db.query("contacts", projection, "_id=?", new String[] { uri.getLastPathSegment() }, null, null, null);
			}
			// data/phones
			return db.query("phones", projection, selection, args, null, null, order);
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

	/** Taps the invite button, picks the contact as the phone's picker would, returns the next screen. */
	private static Intent pickContact(Activity screen, String contactId) {
		tap(screen.findViewById(R.id.titlebar_edit));
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
		// Builds contacts/lookup/key7/7 for contact 7, as a picker result would. The provider
		// reads the id from the final segment.
		Uri picked = ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("lookup").appendPath("key" + contactId)
				.appendPath(contactId).build();
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult[] next = new IntentForResult[1];
		// A one-element array lets the lambda hand out the intent it polled.
		waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
		return next[0].intent;
	}

	private void add(String table, String key, JsonObject user, String key2, JsonObject other) {
		JsonObject row = new JsonObject();
		row.addProperty(key, user.get("uid").getAsString());
		// With no other user, the second column gets the table's next id, which add uses for an
		// act's aid. Every row gets the same fixed create_time.
		row.addProperty(key2, other == null ? server.store.nextId(table) : other.get("uid").getAsString());
		row.addProperty("create_time", "2024-01-01 10:00:00");
		server.store.table(table).add(row);
	}

	/**
	 * JUnit creates a new instance for each test, so the count restarts, and the numbers it builds
	 * (13700000001, 13700000002, …) stay unique within a test.
	 */
	private int invitedCount;

	/** A new user who registered with inviter's id, at createTime (null = now). */
	private void invited(JsonObject inviter, String createTime) {
		JsonObject user = newUser("1370000000" + ++invitedCount, "x", 31.23, 121.47);
		user.addProperty("inviter", inviter.get("uid").getAsString());
		if (createTime != null) {
			user.addProperty("create_time", createTime);
		}
	}

	/** Lets the app's clock run (its pages start 100 ms after they are shown) until done holds. */
	private static void waitUntil(BooleanSupplier done) {
		waitFor(() -> {
			// Every poll moves the app's clock 100 ms forward before checking.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return done.getAsBoolean();
		});
	}

	/**
	 * Static, so the spacing also holds between tests that run one after another.
	 */
	private static long lastTap;

	/** Taps a view as a person would, once the screen's double-tap guard (800 ms) has passed. */
	private static void tap(View view) {
		// Waits out whatever remains of 850 ms since the previous tap. For example, a tap 300 ms
		// after the last one sleeps for 550 ms.
		long wait = lastTap + 850 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		lastTap = System.currentTimeMillis();
		view.performClick();
		// Runs the click's queued work on the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the pager's page slide finish, as the screen's frames would. */
	private static void settle(ViewPager pager) {
		waitUntil(() -> {
			// computeScroll moves the pager's scroller one step. The slide is done when scrollX
			// equals page × width, for example 960 for page 2 at a width of 480.
			pager.computeScroll();
			return pager.getScrollX() == pager.getCurrentItem() * pager.getWidth();
		});
	}

	/** Drags the pager from right to left across most of its width. */
	private static void swipeLeft(ViewPager pager) {
		settle(pager);
		// The drag starts at 90% of the width and makes seven moves of 10% each, 50 ms apart, so
		// it is lifted at 20% after a 70% leftward drag. Settling first makes it start from rest.
		float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 7; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, from - i * 0.1f * pager.getWidth(), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, from - 0.7f * pager.getWidth(), y, 0));
		settle(pager);
	}

	/** The cursor image ends its slide centred under the title. */
	private static void assertCursorUnder(Activity screen, int titleId) {
		View title = screen.findViewById(titleId);
		View cursor = screen.findViewById(R.id.cursor);
		Animation slide = cursor.getAnimation();
		// Runs the cursor's slide to its final frame to get its end translation. Adding the
		// image's starting translation and half the drawable's width gives the cursor's centre.
		// For example, a title at left 240 with width 120 needs a centre of 300 ± 2.
		slide.initialize(cursor.getWidth(), cursor.getHeight(), cursor.getWidth(), cursor.getHeight());
		slide.setStartTime(0);
		Transformation end = new Transformation();
		slide.getTransformation(slide.getDuration(), end);
		float[] at = new float[9];
		end.getMatrix().getValues(at);
		float[] start = new float[9];
		((android.widget.ImageView) cursor).getImageMatrix().getValues(start);
		int image = ((android.widget.ImageView) cursor).getDrawable().getIntrinsicWidth();
		float centre = start[Matrix.MTRANS_X] + at[Matrix.MTRANS_X] + image / 2f;
		assertEquals(title.getLeft() + title.getWidth() / 2f, centre, 2f);
	}

	/** The page's root view, once the pager has laid it out at its place. */
	private static View waitForPage(ViewPager pager, int position) {
		final View[] page = new View[1];
		waitUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View child = pager.getChildAt(i);
				// A page counts only after layout has given the pager a width and placed the child
				// at position × width. For example, page 3 at a width of 480 sits at left 1440.
				if (pager.getWidth() > 0 && child.getLeft() == position * pager.getWidth()) {
					page[0] = child;
					return true;
				}
			}
			return false;
		});
		return page[0];
	}

	private static ListView list(ViewPager pager, int position) {
		return ((PullDownListView) waitForPage(pager, position).findViewById(R.id.pulldownlistview)).mListView;
	}

	/** The "加载更多" footer under the page's list. */
	private static TextView more(ViewPager pager, int position) {
		ListView list = list(pager, position);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the last adapter position, and its first child is the text that is shown
		// or hidden.
		return (TextView) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
	}

	/** The names the page's rows show, once it has some. */
	private static List<String> waitForNames(ViewPager pager, int position) {
		waitUntil(() -> !names(list(pager, position)).isEmpty());
		return names(list(pager, position));
	}

	/** Each row's name, age and distance. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// Counts only the wrapped adapter's rows, which leaves out header and footer. Each row
		// view is built fresh.
		for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(text(row, R.id.name) + " " + text(row, R.id.age) + " " + text(row, R.id.distance));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (String row : rows(list)) {
			// Takes the text before the first space. The names used here contain no spaces.
			names.add(row.substring(0, row.indexOf(' ')));
		}
		return names;
	}
}
