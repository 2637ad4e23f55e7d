/*
 * Robolectric tests for the Home launcher, plus shared helpers that Home2Test also imports. The
 * points service is one shared AppConnect object: releaseAppConnect clears it before each test,
 * and connect seeds its balance and "gfan" config by reflection. Its answers wait on the main
 * looper until clickAndIdle or an explicit idle runs them. The assert helpers read the outcome
 * from the started activity, the latest alert dialog, files under external storage and the
 * lsh.san5 and lsh.heroes2 preferences. Home counts free starts on opening in lsh.san5 but spends
 * a separate counter in lsh.heroes2 when points answers come in.
 */
package lsh.tsdg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.waps.AppConnect;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.hystudio.android.dosbox.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void releaseAppConnect() {
		// getInstance(Context) only looks the shared object up and gives null when none was made,
		// hence the check before finalize clears it.
		AppConnect connect = AppConnect.getInstance(RuntimeEnvironment.getApplication());
		if (connect != null) {
			connect.finalize();
		}
	}

	/** Gives the stand-in a balance and a "gfan" value before a launcher opens. */
	@SuppressWarnings("unchecked")
	static void connect(int points, String gfan) throws Exception {
		// This getInstance creates the shared object if none exists, so any later lookup sees
		// these values. The fields are private and set by reflection, so renaming them breaks this
		// with NoSuchFieldException.
		AppConnect connect = AppConnect.getInstance("test", "gfan", RuntimeEnvironment.getApplication());
		Field field = AppConnect.class.getDeclaredField("points");
		field.setAccessible(true);
		field.setInt(connect, points);
		field = AppConnect.class.getDeclaredField("config");
		field.setAccessible(true);
		((Map<String, String>) field.get(connect)).put("gfan", gfan);
	}

	/**
	 * Robolectric gives each test fresh preferences, which is why absent keys are read with 9 as a
	 * default to tell them from 0.
	 */
	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static void clickAndIdle(View button) {
		button.performClick();
		// Runs everything posted to the main looper, where AppConnect's points answers wait.
		// Without it the launcher would not yet have heard the balance.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertOpened(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each start can be asserted only
		// once, and null means nothing was started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	static void assertRefusedWith(Activity activity, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("显示", shadowOf(dialog).getTitle().toString());
		// The message is expected with a newline after the given text, and the refusal must not
		// also start an activity.
		assertEquals(message + "\n", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Checks that game/data.bin was unpacked under external storage and that copyfile is 1. It
	 * then edits readme.txt and clicks start again; the edit surviving shows the second click did
	 * not copy the files again.
	 */
	static void assertUnpackedOnce(View start) throws Exception {
		File root = Environment.getExternalStorageDirectory();
		assertEquals("game data placeholder\n", read(new File(root, "game/data.bin")));
		assertEquals(1, prefs("lsh.san5").getInt("copyfile", 0));
		try (FileWriter changed = new FileWriter(new File(root, "readme.txt"))) {
			changed.write("changed");
		}
		start.performClick();
		assertEquals("changed", read(new File(root, "readme.txt")));
	}

	/**
	 * The idle after run lets posted work finish. kof98.zip must equal the kof98.mc asset byte for
	 * byte, and neogeo.zip must be 22 bytes long, before the emulator screen is checked as
	 * started.
	 */
	static void assertRunCopiesAndOpens(Activity activity, Runnable launcher) throws Exception {
		launcher.run();
		shadowOf(Looper.getMainLooper()).idle();
		File files = new File(Environment.getExternalStorageDirectory(), "Android/data/lsh.heroes2/files");
		byte[] kof98 = activity.getAssets().open("kof98.mc").readAllBytes();
		assertArrayEquals(kof98, Files.readAllBytes(new File(files, "kof98.zip").toPath()));
		assertEquals(22, new File(files, "neogeo.zip").length());
		assertOpened(activity);
	}

	static String read(File file) throws Exception {
		// Reads the whole file and decodes it as UTF-8.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void openingShowsButtonsInitialisesAppConnectAndCountsDownFreeStarts() {
		Home home = Robolectric.setupActivity(Home.class);
		// The three buttons are found by fixed ids, not built at run time as in Home2.
		assertEquals("开始游戏", ((Button) home.findViewById(R.id.about2)).getText().toString());
		assertEquals("推荐列表", ((Button) home.findViewById(R.id.about3)).getText().toString());
		assertEquals("退出游戏", ((Button) home.findViewById(R.id.about)).getText().toString());
		// Non-null only because opening the launcher created the shared object, since
		// getInstance(Context) never creates one.
		assertNotNull(AppConnect.getInstance(home));
		assertTrue(home.biao);
		// Successive openings leave the lsh.san5 counter at 1, 0 and -1, and only the third is
		// refused. So a start stays free while the counter is zero or more after its decrement.
		assertEquals(1, prefs("lsh.san5").getInt("biao", 9));

		assertTrue(Robolectric.setupActivity(Home.class).biao);
		assertFalse(Robolectric.setupActivity(Home.class).biao);
		assertEquals(-1, prefs("lsh.san5").getInt("biao", 9));
	}

	@Test
	public void freeStartUnpacksDataOnceSpendsAndOpensGame() throws Exception {
		Home home = Robolectric.setupActivity(Home.class);
		View start = home.findViewById(R.id.about2);
		clickAndIdle(start);
		assertOpened(home);
		// getPoints answered 0 and spending 10 failed: each callback took one from lsh.heroes2
		assertEquals(0, prefs("lsh.heroes2").getInt("biao", 9));
		assertUnpackedOnce(start);
	}

	@Test
	public void refusedStartShowsBalanceUntilTenPoints() throws Exception {
		// Zeroing both counters removes every free start, so only the balance of 9 and then 10
		// decides.
		prefs("lsh.san5").edit().putInt("biao", 0).commit();
		prefs("lsh.heroes2").edit().putInt("biao", 0).commit();
		connect(9, "");
		Home home = Robolectric.setupActivity(Home.class);
		View start = home.findViewById(R.id.about2);
		clickAndIdle(start);
		start.performClick();
		assertRefusedWith(home, "您的积分不足，至少需要10的积分，您当前的积分为9\n请点击推荐列表获取积分");

		// connect reuses the existing shared object, so after the next idled click the launcher
		// sees 10, and the click after that opens the game.
		connect(10, "");
		clickAndIdle(start);
		start.performClick();
		assertOpened(home);
	}

	@Test
	public void offersButtonAsksForOfferList() {
		Home home = Robolectric.setupActivity(Home.class);
		home.findViewById(R.id.about3).performClick();
		assertFalse(ShadowLog.getLogsForTag("AppConnect").isEmpty());
	}

	@Test
	public void pointsOfTenAllowElseHeroesCounterDecides() {
		Home home = Robolectric.setupActivity(Home.class);
		// A total of 10 allows the start without writing lsh.heroes2 at all.
		home.getUpdatePoints("points", 10);
		assertTrue(home.biao);
		assertFalse(prefs("lsh.heroes2").contains("biao"));

		// Below 10, each answer or failure takes one from lsh.heroes2. The four calls leave 1, 0,
		// -1 and -2, and the start stays allowed only while the counter is zero or more.
		home.getUpdatePoints("points", 9);
		assertTrue(home.biao);
		home.getUpdatePointsFailed("offline");
		assertTrue(home.biao);
		home.getUpdatePoints("points", 9);
		assertFalse(home.biao);
		home.getUpdatePointsFailed("offline");
		assertFalse(home.biao);
		assertEquals(-2, prefs("lsh.heroes2").getInt("biao", 9));
		// total2 keeps the last reported total, 9, because failure callbacks carry no total.
		assertEquals(Integer.valueOf(9), home.total2);
	}

	@Test
	public void runCopiesEmulatorFilesAndOpensGame() throws Exception {
		Home home = Robolectric.setupActivity(Home.class);
		// Home, like Home2, is itself the Runnable that copies the emulator files.
		assertRunCopiesAndOpens(home, home);
	}
}
