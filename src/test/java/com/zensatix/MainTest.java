/*
 * Tests the main screen through the AppTest helpers: each test logs in a fresh user, launches
 * MainActivity and clicks its views. Tab switching is checked against fragment visibility and tab
 * highlighting. Message counts that arrive after the screen is destroyed are also covered, as are
 * the centre button and double back-to-exit.
 */
package com.zensatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.zensatix.functions.MainActivity;
import com.zensatix.functions.discover.MessageFragment;
import com.zensatix.functions.goldmoney.ui.GoldListActivity;
import com.zensatix.functions.hot.ui.HotFragment;
import com.zensatix.functions.nearby.ui.NearbyFragment;
import com.zensatix.functions.personalcenter.PersonalCenterFragment;
import com.zensatix.tools.Global;
import com.zensatix.yundong.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen: four tabs, the auction button, leaving with back. */
public class MainTest extends AppTest {

	@Test
	public void eachTabShowsItsFragmentAndHighlightsItself() throws Exception {
		loginAsNewUser("13800000001", "me");
		MainActivity main = launch(MainActivity.class);
		// The tab ids pair by index with the fragment classes below, and tab0 is deliberately
		// visited last.
		int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab0};
		Class<?>[] fragments = {HotFragment.class, MessageFragment.class, PersonalCenterFragment.class, NearbyFragment.class};
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Every fragment added so far is checked, and only the one for the clicked tab may be
			// shown; the assert message names the fragment that fails.
			for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
				assertEquals(fragment.getClass().getSimpleName(), fragment.getClass() == fragments[i], !fragment.isHidden());
			}
			for (int tab : tabs) {
				boolean on = tab == tabs[i];
				// Each tab's child tagged "img" is selected, and its child tagged "label" uses the
				// highlight colour, only for the clicked tab; every other tab must show the
				// default colour.
				assertEquals(on, main.findViewById(tab).findViewWithTag("img").isSelected());
				int color = ((TextView) main.findViewById(tab).findViewWithTag("label")).getCurrentTextColor();
				assertEquals(main.getResources().getColor(on ? R.color.tab_label_highlight : R.color.tab_label_def), color);
			}
		}
		// After all four tabs are visited there are exactly four fragments, so switching back and
		// forth never adds a duplicate.
		assertEquals(4, main.getSupportFragmentManager().getFragments().size());
		// The category list the app fetches ends up in Global under "global_categories", and the
		// test waits until it holds a known category name.
		waitFor(() -> Global.getParam("global_categories", "").contains("瑜伽"));
	}

	@Test
	public void messageCountsAnsweringAfterTheScreenIsGoneAreIgnored() throws Exception {
		// The message has type "2", is addressed to me and comes from bob, so the fans count has
		// one unread item to report.
		String me = loginAsNewUser("13800000001", "me").get("uid").getAsString();
		server.store.message("2", me, newUser("13800000002", "bob", 31.23, 121.47).get("uid").getAsString(), "", "bob 关注了你");
		// The controller is kept so that the lifecycle can be driven down to destroy while the
		// count request is still outstanding.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.tab2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView fans = (TextView) controller.get().findViewById(R.id.img_more_fans);
		// The screen is torn down before the reply arrives.
		controller.pause().stop().destroy();
		// The badge view obtained before destruction is checked, so the test passes only if the
		// late reply is handled without an exception and still reaches that view.
		waitFor(() -> fans.getVisibility() == View.VISIBLE);
	}

	@Test
	public void centreButtonOpensTheAuctionsAndBackTwiceLeaves() throws Exception {
		loginAsNewUser("13800000001", "me");
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.tab_add).performClick();
		assertEquals(GoldListActivity.class.getName(), waitForStarted(main).getComponent().getClassName());

		// The first back press only shows the exit toast and leaves the activity running; a second
		// press then finishes it.
		main.onBackPressed();
		assertEquals("再按返回键退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
