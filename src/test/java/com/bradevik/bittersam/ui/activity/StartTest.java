/*
 * Launches MainActivity through AppHost against a local game server and checks what a first start
 * stores, when the splash closes, what a second start leaves alone, and how the start copes with
 * an unreachable server, unreadable game data or a raised minimum build. The field c holds the
 * running activity, and tearDown destroys it. serveGameData starts a second server on an edited
 * copy of the game data and points both system properties at it. tearDown stops that server and
 * points the properties back at the shared one, so no test inherits another's server.
 */
package com.bradevik.bittersam.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradevik.bittersam.AppHost;
import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.data.Slice;
import com.bradevik.bittersam.data.World;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.data.product.ProductManager;
import com.bradevik.bittersam.facebook.FacebookWrapper;
import com.bradevik.bittersam.ui.custom.overlay.FacebookLoginOverlay;
import com.bradevik.bittersam.ui.custom.overlay.SplashOverlay;
import com.bradevik.bittersam.ui.custom.screen.MainMenuScreen;
import com.bradevik.bittersam.util.DeviceID;
import com.bradevik.bittersam.util.GameAssetManager;

import gameserver.GameServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, the login prompt and the server defaults, as the launcher starts the app. The app's
 * package is instrumented so its System.currentTimeMillis() is the looper's clock, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Relative to a server's data directory: serveGameData edits the copy at this path, and the
	 * batch test reads the default one.
	 */
	private static final String GAME_DATA = "www/data/bitter-sam/production-standard-all.json";
	/**
	 * Slices whose stored timestamp after a first start is 1400000000, newer than slice 1-1's
	 * 1380000000; these three are the only World files the first start must write.
	 */
	private static final String[] NEW_SLICES = { "World1Level2.xml", "World3Level7.xml", "World5Level20.xml" };

	/**
	 * Gives serveGameData a fresh directory for each test, so one test's edited document never
	 * reaches another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final AppHost host = new AppHost();
	private final Application app = AppHost.app();
	private ActivityController<MainActivity> c;
	/**
	 * Set only by serveGameData; null otherwise, so tearDown stops it only when a test started it.
	 */
	private GameServer otherServer;

	@After
	public void tearDown() throws Exception {
		// c is null when no test launched it, or between a destroy and a relaunch, so the activity
		// is never destroyed twice.
		if (c != null) {
			c.pause().stop().destroy();
		}
		if (otherServer != null) {
			otherServer.stop();
		}
		// Both roots go back to the shared server, because a test may have aimed them at a closed
		// port or at otherServer.
		pointAt(AppHost.server().getBaseUrl());
	}

	private static void pointAt(String url) {
		System.setProperty("bittersam.server.root", url);
		System.setProperty("bittersam.gamedata.root", url);
	}

	/**
	 * Needs c launched; it searches only the activity's content view.
	 */
	private <T extends View> T find(Class<T> cls) {
		return find(c.get().findViewById(android.R.id.content), cls);
	}

	/**
	 * Depth-first search that returns the first match in child order, the view itself if it
	 * matches, and null if nothing matches; the instanceof check in the loop condition keeps plain
	 * views from being cast.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String sliceTimestamp(DatabaseHelper db, int world, int level) throws Exception {
		return db.getSliceByWorldNumberAndLevelNumber(world, level).getTimestamp();
	}

	@Test
	public void firstStartRegistersFetchesGameDataAndClosesSplashAfterFiveSeconds() throws Exception {
		c = host.launch(null);
		PersistentData pd = PersistentData.from(app);
		View content = c.get().findViewById(android.R.id.content);
		assertFalse(pd.isFirstRun());
		assertEquals(new Point(content.getWidth(), content.getHeight()), pd.getScreenSize());
		// Guards the previous check, which would also pass with an unmeasured 0x0 content view.
		assertTrue(content.getWidth() > 0);

		SplashOverlay splash = find(SplashOverlay.class);
		assertNotNull(splash);
		TextView loading = (TextView) splash.findViewById(R.id.splash_text);
		assertEquals(View.INVISIBLE, loading.getVisibility());
		// At 1250 ms the loading text has turned visible and starts with the loading string and "
		// .".
		host.advance(1250);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertTrue(loading.getText().toString().startsWith(app.getString(R.string.loading) + " ."));

		// The server has a user registered for this device's id, and the same id is in Globals and
		// in persistent data.
		String userId = AppHost.server().getUserId(DeviceID.getID(app));
		assertNotNull(userId);
		assertEquals(userId, Globals.from(app).getUserID());
		assertEquals(userId, pd.getUserID());

		DatabaseHelper db = c.get().getHelper();
		for (String name : NEW_SLICES) {
			assertTrue(name, new File(app.getFilesDir(), name).isFile());
		}
		// Exactly three, so slice 1-1, already current at 1380000000, was not downloaded again.
		assertEquals(3, app.getFilesDir().list((d, n) -> n.startsWith("World")).length);
		assertEquals("1400000000", sliceTimestamp(db, 1, 2));
		assertEquals("1400000000", sliceTimestamp(db, 3, 7));
		assertEquals("1400000000", sliceTimestamp(db, 5, 20));
		assertEquals("1380000000", sliceTimestamp(db, 1, 1));

		// Unlock cost per world id 0 to 4, as the game data sets it.
		int[] amounts = { 0, 40, 80, 120, 160 };
		for (int i = 0; i < 5; i++) {
			assertEquals(amounts[i], db.getWorldByWorldId(i).getAmountToUnlock());
		}
		assertEquals("chartboost", pd.getInterstitialProvider());
		assertEquals(120, ProductManager.getUnlockAllWorldsProduct(app).getPrice());
		for (String type : new String[] { "interstitial_home", "interstitial_game_end", "login_prompt",
				"watch_video_level_failed_count", "watch_video_level_passed_count" }) {
			assertNotNull(type, db.getPopUpByType(type));
		}
		assertEquals("standard", pd.getProfileName());
		assertEquals("1400000000", pd.getProfileTimestamp());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The clock is now at 4900 ms: the splash is still up, and 200 ms later, at 5100 ms, it is
		// gone.
		host.advance(4900 - 1250);
		assertNotNull(find(SplashOverlay.class));
		host.advance(200);
		assertNull(find(SplashOverlay.class));

		// the login prompt is due on the first start; No thanks leaves the main menu
		FacebookLoginOverlay prompt = find(FacebookLoginOverlay.class);
		assertNotNull(prompt);
		prompt.findViewById(R.id.overlay_facebook_login_no_thanks).performClick();
		host.settle();
		assertNull(find(FacebookLoginOverlay.class));
		assertFalse(pd.isLoggedIn());
		MainMenuScreen menu = find(MainMenuScreen.class);
		assertTrue(menu.isShown() && menu.getGlobalVisibleRect(new Rect()));
		assertEquals(0, ((View) menu.getParent()).getScrollY());
	}

	@Test
	public void secondStartWithSameProfileFetchesNothing() throws Exception {
		c = host.launch(null);
		host.advance(6000);
		c.pause().stop().destroy();
		c = null;
		// Stored data is changed behind the app's back. If the second start fetched the same
		// profile again, slice 1-2 would go back to 1400000000 and world 1 back to 40.
		DatabaseHelper db = new DatabaseHelper(app);
		Slice slice = db.getSliceByWorldNumberAndLevelNumber(1, 2);
		slice.setTimestamp("1380000000");
		db.updateSlice(slice);
		World world = db.getWorldByWorldId(1);
		world.setAmountToUnlock(45);
		db.updateWorld(world);
		db.close();

		c = host.launch(null);
		assertNotNull(find(SplashOverlay.class));
		host.advance(6000);
		assertNull(find(SplashOverlay.class));
		assertEquals("1380000000", sliceTimestamp(c.get().getHelper(), 1, 2));
		assertEquals(45, c.get().getHelper().getWorldByWorldId(1).getAmountToUnlock());
	}

	@Test
	public void unreachableServerStillClosesSplash() throws Exception {
		AppHost.server();
		int port;
		// Port 0 picks a free loopback port, and closing the socket leaves nothing listening
		// there, so the app's requests to it fail.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		pointAt("http://127.0.0.1:" + port);
		c = host.launch(null);
		// Even with no server, the splash closes between 4900 and 5200 ms, as on a normal start.
		host.advance(4900);
		assertNotNull(find(SplashOverlay.class));
		host.advance(300);
		assertNull(find(SplashOverlay.class));
		// A failed registration leaves the user id empty rather than null.
		assertTrue(Globals.from(app).getUserID().isEmpty());
		assertTrue(find(MainMenuScreen.class).isShown());
	}

	/** Points the app at a second server whose game-data document is the given one. */
	private void serveGameData(UnaryOperator<String> edit) throws Exception {
		AppHost.server();
		// Files.walk lists each directory before its contents, and the root relativizes to an
		// empty path that resolves to dst itself, so every directory exists before a file is
		// copied into it.
		Path src = GameServer.DEFAULT_DATA_DIR.toPath(), dst = tmp.getRoot().toPath();
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : files.collect(Collectors.toList())) {
				Path to = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		Path doc = dst.resolve(GAME_DATA);
		String json = new String(Files.readAllBytes(doc), StandardCharsets.UTF_8);
		// edit receives the whole original text, and its result replaces the copied document.
		Files.write(doc, edit.apply(json).getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the server take any free port; getBaseUrl gives the URL actually bound.
		otherServer = GameServer.start(dst.toFile(), 0);
		pointAt(otherServer.getBaseUrl());
	}

	@Test
	public void unreadableGameDataStillClosesSplash() throws Exception {
		// the profile still reads, so registration succeeds and the document is fetched
		serveGameData(json -> "{\"data\":{\"profile\":{\"name\":\"standard\",\"change_timestamp\":\"1400000000\"}}}");
		c = host.launch(null);
		// Past the roughly five seconds after which the splash closes.
		host.advance(5200);
		assertNull(find(SplashOverlay.class));
		assertTrue(find(MainMenuScreen.class).isShown());
	}

	@Test
	public void aFinishedBatchsTimeLimitLeavesTheNextBatchAlone() throws Exception {
		c = host.launch(null);
		host.advance(6000);
		MainActivity a = c.get();
		Slice slice = a.getHelper().getSliceByWorldNumberAndLevelNumber(1, 2);
		// Making slice 1-2 older than the document gives getMissingFileURLs a file to fetch in
		// each batch.
		slice.setTimestamp("1380000000");
		a.getHelper().updateSlice(slice);
		JSONObject doc = new JSONObject(new String(Files.readAllBytes(new File(GameServer.DEFAULT_DATA_DIR, GAME_DATA).toPath()),
				StandardCharsets.UTF_8));
		Handler handler = new Handler(Looper.getMainLooper());
		List<Boolean> results = new ArrayList<Boolean>();
		// The callback records each batch's ok flag in the order the batches finish.
		GameAssetManager.getMissingFileURLs(a, doc, handler, (ok, requests) -> results.add(ok));
		host.settle();
		assertEquals(Arrays.asList(true), results);

		// With 30 s here and 6 s below, the first batch started 36 s before the end, so its 35 s
		// mark falls while the second batch waits.
		host.advance(30000);
		GameAssetManager.getMissingFileURLs(a, doc, handler, (ok, requests) -> results.add(ok));
		// the first batch's 35 s pass while the second one's download is still waiting to run
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		host.settle();
		assertEquals(Arrays.asList(true, true), results);
	}

	@Test
	public void minimumBuildAboveAppVersionShowsUpgradeDialog() throws Exception {
		// The edit only takes effect if this exact text is in the document; otherwise no dialog
		// appears and the test fails.
		serveGameData(json -> json.replace("{\"name\":\"minimum_build\",\"value\":\"1.0\"}",
				"{\"name\":\"minimum_build\",\"value\":\"2.0\"}"));

		c = host.launch(null);
		// Read straight after launch, with no clock advance, so the dialog comes up during the
		// start itself.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("Update is available!", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void loginPromptLogsInAndServerMarksUserLoggedIn() throws Exception {
		c = host.launch(null);
		host.advance(6000);
		FacebookLoginOverlay prompt = find(FacebookLoginOverlay.class);
		assertNotNull(prompt);
		prompt.findViewById(R.id.overlay_facebook_login_button).performClick();
		host.settle();
		assertNull(find(FacebookLoginOverlay.class));
		String userId = Globals.from(app).getUserID();
		String token = FacebookWrapper.getAccessToken();
		assertFalse(token.isEmpty());
		// The server stores for this user the same token the app holds.
		assertEquals(token, AppHost.server().getFacebookToken(userId));
		assertTrue(Globals.from(app).isLoggedIn());
		assertTrue(PersistentData.from(app).isLoggedIn());
		assertEquals("Robin", Globals.from(app).getFirstName());
	}
}
