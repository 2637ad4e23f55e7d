/*
 * Robolectric tests for the Home2 launcher, which builds its buttons into home.ll at run time and
 * borrows its helpers and the per-test AppConnect reset from HomeTest. connect seeds the shared
 * points object's balance and "gfan" config before an activity is opened. clickAndIdle lets the
 * answers that object posts to the main looper arrive. Unlike Home, Home2 keeps both its
 * free-start counter and its points callbacks on the single lsh.san5 preferences file.
 */
package lsh.tsdg;

import static lsh.tsdg.HomeTest.assertOpened;
import static lsh.tsdg.HomeTest.assertRefusedWith;
import static lsh.tsdg.HomeTest.assertRunCopiesAndOpens;
import static lsh.tsdg.HomeTest.assertUnpackedOnce;
import static lsh.tsdg.HomeTest.clickAndIdle;
import static lsh.tsdg.HomeTest.connect;
import static lsh.tsdg.HomeTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Home2Test {

	/**
	 * The reset is an instance method of HomeTest. Static fields outlive a test here, so without
	 * it a balance or config from an earlier test would carry over.
	 */
	@Before
	public void releaseAppConnect() {
		new HomeTest().releaseAppConnect();
	}

	/**
	 * Joins the text of every child of home.ll with single spaces, and trim drops the last one. An
	 * empty container gives an empty string, and a child that is not a Button throws
	 * ClassCastException.
	 */
	static String buttons(Home2 home) {
		String words = "";
		for (int i = 0; i < home.ll.getChildCount(); i++) {
			words += ((Button) home.ll.getChildAt(i)).getText() + " ";
		}
		return words.trim();
	}

	@Test
	public void openingCountsDownFreeStartsAndShowsOffersOnlyForNo() throws Exception {
		Home2 home = Robolectric.setupActivity(Home2.class);
		// 9 as the default tells a missing key from a stored 0. With no config, the first opening
		// shows no offers button and leaves the counter at 0 with a free start.
		assertEquals("开始游戏 退出游戏", buttons(home));
		assertTrue(home.biao);
		assertEquals(0, prefs("lsh.san5").getInt("biao", 9));

		// A gfan value of "no" adds the offers button between start and exit and takes the free
		// start away. "yes" hides the button again and gives it back.
		connect(0, "no");
		home = Robolectric.setupActivity(Home2.class);
		assertEquals("开始游戏 推荐列表 退出游戏", buttons(home));
		assertFalse(home.biao);

		connect(0, "yes");
		home = Robolectric.setupActivity(Home2.class);
		assertEquals("开始游戏 退出游戏", buttons(home));
		assertTrue(home.biao);
	}

	@Test
	public void freeStartUnpacksDataOnceSpendsAndOpensGame() throws Exception {
		Home2 home = Robolectric.setupActivity(Home2.class);
		clickAndIdle(home.startButton);
		assertOpened(home);
		// getPoints answered 0 and spending 10 failed: each callback took one from lsh.san5
		assertEquals(-2, prefs("lsh.san5").getInt("biao", 9));
		assertUnpackedOnce(home.startButton);
	}

	@Test
	public void yesOpensGameWithoutFreeStart() throws Exception {
		// A counter of 0 before opening uses up the free start, so the yes config alone opens the
		// game. The click is not idled, so no points answer is needed.
		prefs("lsh.san5").edit().putInt("biao", 0).commit();
		connect(0, "yes");
		Home2 home = Robolectric.setupActivity(Home2.class);
		home.startButton.performClick();
		assertOpened(home);
	}

	@Test
	public void refusedStartExplainsByGfan() throws Exception {
		prefs("lsh.san5").edit().putInt("biao", 0).commit();
		Home2 home = Robolectric.setupActivity(Home2.class);
		home.startButton.performClick();
		// Without a connect call the config holds no gfan value, which getConfig turns into an
		// empty string, and the unidled click gets the no-server-connection message.
		assertRefusedWith(home, "没有连接服务器，请确定您的手机已经联网。");

		connect(9, "no");
		home = Robolectric.setupActivity(Home2.class);
		// The idled first click lets the posted balance of 9 arrive. The second click is refused
		// for having fewer than 10 points.
		clickAndIdle(home.startButton);
		home.startButton.performClick();
		assertRefusedWith(home, "您的积分不足，至少需要10的积分，您当前的积分为9\n请点击推荐列表获取积分");
	}

	@Test
	public void offersButtonAsksForOfferList() throws Exception {
		connect(0, "no");
		Home2 home = Robolectric.setupActivity(Home2.class);
		home.offersButton.performClick();
		assertFalse(ShadowLog.getLogsForTag("AppConnect").isEmpty());
	}

	@Test
	public void pointsOfTenAllowElseSharedCounterDecides() {
		Home2 home = Robolectric.setupActivity(Home2.class);
		// Callbacks are called directly, without the looper. A total of 10 allows the start and
		// leaves the counter where opening put it.
		home.getUpdatePoints("points", 10);
		assertTrue(home.biao);
		assertEquals(0, prefs("lsh.san5").getInt("biao", 9));

		// Below 10, every callback, success or failure, takes one from the same counter: 0 becomes
		// -1, then -2, and the start stays refused.
		home.getUpdatePoints("points", 9);
		assertFalse(home.biao);
		home.getUpdatePointsFailed("offline");
		assertFalse(home.biao);
		assertEquals(-2, prefs("lsh.san5").getInt("biao", 9));
	}

	@Test
	public void runCopiesEmulatorFilesAndOpensGame() throws Exception {
		Home2 home = Robolectric.setupActivity(Home2.class);
		// Home2 is passed as both the activity and the Runnable whose run copies the files.
		assertRunCopiesAndOpens(home, home);
	}
}
