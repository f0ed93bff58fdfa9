/*
 * Plays levels through MainActivity while the CinderDelegate records every message the app sends
 * to the engine. Tests reach a level through the menus with tapLevel and play, inject engine
 * messages with event(), and then check the sent messages by numeric code, the levels and worlds
 * in the DatabaseHelper, PersistentData, and the overlays and dialogs on screen. Database worlds
 * and levels are indexed from 0 while message bodies count from 1, so level(0, 1) is the level the
 * messages call world 1, level 2. Each test starts from a new AppHost at the main menu and
 * destroys the activity afterwards.
 */
package com.bradevik.bittersam.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import chronotext.android.cinder.CinderDelegate;

import com.bradevik.bittersam.AppHost;
import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.bridge.Bridge;
import com.bradevik.bittersam.data.Level;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.ui.custom.overlay.EndOfLevelOverlay;
import com.bradevik.bittersam.ui.custom.overlay.LevelLoadOverlay;
import com.bradevik.bittersam.ui.custom.overlay.LevelSelectOverlay;
import com.bradevik.bittersam.ui.custom.view.DecendingSamView;
import com.bradevik.bittersam.ui.dialog.DialogBaseView;
import com.bradevik.bittersam.ui.dialog.WatchVideoDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

	private AppHost host;
	private ActivityController<MainActivity> c;
	private MainActivity a;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		c = host.launch(null);
		a = c.get();
		host.toMenus(a);
	}

	@After
	public void stop() {
		c.pause().stop().destroy();
	}

	/**
	 * Depth-first search that adds v itself and every descendant with the given id to out, in
	 * layout order; tapLevel relies on that order to pick the nth level icon.
	 */
	private static void find(View v, int id, List<View> out) {
		if (v.getId() == id) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), id, out);
			}
		}
	}

	/**
	 * The delegate of the running activity; the helpers below read its log of sent messages and
	 * inject messages into it.
	 */
	private CinderDelegate engine() {
		return CinderDelegate.getCurrent();
	}

	/** The body of the last message with this code the app sent to the engine (JSON "{}" for none). */
	private JSONObject sent(int what) throws Exception {
		// Scans from the newest message back, so a repeated code gives its latest body; a null
		// body reads as an empty object and a code never sent as null, which lets tests assert
		// that a message was not sent.
		List<Pair<Integer, String>> all = engine().getSentMessages();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).first == what) {
				return new JSONObject(all.get(i).second == null ? "{}" : all.get(i).second);
			}
		}
		return null;
	}

	private int count(int what) {
		int n = 0;
		for (Pair<Integer, String> p : engine().getSentMessages()) {
			n += p.first == what ? 1 : 0;
		}
		return n;
	}

	/**
	 * Feeds a message to the app as if the engine sent it, then moves time on: 1600 ms after code
	 * 51, after which endButton expects the end-of-level buttons enabled, and 300 ms after any
	 * other code.
	 */
	private void event(int what, String json) throws Exception {
		engine().receiveMessageFromSketch(what, json);
		host.advance(what == 51 ? 1600 : 300);
	}

	private DatabaseHelper db() {
		return a.getHelper();
	}

	/**
	 * world and level are the database's 0-based indexes.
	 */
	private Level level(int world, int level) throws Exception {
		return db().getLevelByWorldIdAndLevelNumber(world, level);
	}

	/** From the main menu: Play, world 1, the given 1-based level of it; the loading overlay stays. */
	private LevelLoadOverlay tapLevel(int levelId) throws Exception {
		// Play scrolls to the world list, which has reached the world screen after 1000 ms.
		a.findViewById(R.id.screen_main_play).performClick();
		host.advance(1000);
		ViewGroup worlds = (ViewGroup) a.findViewById(R.id.screen_world_item_container);
		// Child 0 of the world container is padding, so child 1 is the first world.
		worlds.getChildAt(1).performClick();
		host.advance(100);
		List<View> icons = new ArrayList<View>();
		find(AppHost.layer(a, LevelSelectOverlay.class), R.id.grid_item_level_icon, icons);
		// levelId is 1-based and the icons are collected in layout order, hence index levelId - 1.
		icons.get(levelId - 1).performClick();
		host.advance(100);
		return AppHost.layer(a, LevelLoadOverlay.class);
	}

	private void play(int levelId) throws Exception {
		// Clicking the loading overlay is what sends the code-2 message that carries world, level
		// and the sound switches.
		tapLevel(levelId).performClick();
		host.advance(300);
	}

	@Test
	public void tappingAnOpenLevelLoadsAndStartsIt() throws Exception {
		PersistentData.from(a).setIsMusicOn(false);
		// Unlocks database level 1, which messages call level 2, with no crystals.
		open(0, 1, 0);
		LevelLoadOverlay loading = tapLevel(2);
		assertNotNull(loading);
		// Nothing with code 2 may be sent while only the loading overlay is showing.
		assertNull(sent(2));
		loading.performClick();
		host.advance(300);
		JSONObject play = sent(2);
		// musicOn follows the setting switched off above; soundOn is true since it was left
		// unchanged.
		assertFalse(play.getBoolean("musicOn"));
		assertTrue(play.getBoolean("soundOn"));
		assertPlayed(1, 2);
		assertEquals(1, PersistentData.from(a).getLastWorldId());
		// Code 54 reports a bestScore of 0 for a level with no stored high score.
		assertEquals(0, sent(54).getInt("bestScore"));
		assertNull(AppHost.layer(a, LevelLoadOverlay.class));
		assertEquals(View.VISIBLE, engine().getView().getVisibility());
	}

	/**
	 * Body of a code-51 message for world 1 with 3 crystals in the level; only the level, score,
	 * crystals collected and the no-hits flag vary.
	 */
	private static String complete(int level, int score, int crystals, boolean noHits) {
		return "{\"worldId\":1,\"levelId\":" + level + ",\"levelScore\":" + score + ",\"collectedCrystals\":" + crystals
				+ ",\"finishedWithoutHits\":" + noHits + ",\"crystalCount\":3,\"blueRopesUsed\":0,\"collectedGold\":0,"
				+ "\"goldCount\":0,\"finishedWhileHoldingPig\":false,\"finishedWithoutUsingAnvil\":true,\"forceFieldUsed\":false}";
	}

	/**
	 * Unlocks the level at these 0-based indexes and sets its crystal count, writing it straight
	 * to the database.
	 */
	private void open(int world, int level, int crystals) throws Exception {
		Level l = level(world, level);
		l.setIsLocked(false);
		l.setCrystalCount(crystals);
		db().updateLevel(l);
	}

	/** Clicks an end-of-level button once the score animation has made it clickable. */
	private void endButton(int id) throws Exception {
		// Asserting isEnabled first makes a wait in event() that was too short fail here rather
		// than as a click with no effect.
		View b = AppHost.layer(a, EndOfLevelOverlay.class).findViewById(id);
		assertTrue(b.isEnabled());
		b.performClick();
		host.advance(300);
	}

	private DialogBaseView dialogs() {
		return (DialogBaseView) a.findViewById(R.id.main_dialog_base);
	}

	/** The open video offer, or null. */
	private WatchVideoDialog video() {
		// Only the first child of the content container is checked, and only while a dialog is
		// open.
		ViewGroup box = (ViewGroup) dialogs().findViewById(R.id.dialog_base_content_container);
		return dialogs().isDialogOpen() && box.getChildAt(0) instanceof WatchVideoDialog ? (WatchVideoDialog) box.getChildAt(0) : null;
	}

	private void assertPlayed(int worldId, int levelId) throws Exception {
		assertEquals(worldId, sent(2).getInt("worldId"));
		assertEquals(levelId, sent(2).getInt("levelId"));
		// The last level ID saved in PersistentData must follow the level just played.
		assertEquals(levelId, PersistentData.from(a).getLastLevelId());
	}

	@Test
	public void levelCompleteStoresCrystalsAndBestScoreAndOpensTheNextLevel() throws Exception {
		play(1);
		// Before completion the next level, database index 1, is still locked.
		assertTrue(level(0, 1).isLocked());
		event(51, complete(1, 1000, 2, true));
		// The expected best score is written as 1000 + 2 × 1500 + 1500 = 5500 for a 1000-point run
		// with 2 crystals and no hits; the crystal count stored is 2 and the next level opens.
		assertEquals(1000 + 2 * 1500 + 1500, level(0, 0).getHighScore());
		assertEquals(2, level(0, 0).getCrystalCount());
		assertFalse(level(0, 1).isLocked());
		assertNotNull(AppHost.layer(a, EndOfLevelOverlay.class));

		endButton(R.id.end_of_level_replay);
		assertNull(AppHost.layer(a, EndOfLevelOverlay.class));
		// Replay sends the play message again for the same level, making two code-2 messages in
		// all.
		assertEquals(2, count(2));
		assertPlayed(1, 1);
		// Code 54 now reports the 5500 stored above as the best score.
		assertEquals(5500, sent(54).getInt("bestScore"));
		event(51, complete(1, 3000, 1, false));
		// A 3000-point run with 1 crystal and a hit leaves the stored 5500 and 2 crystals
		// unchanged.
		assertEquals(5500, level(0, 0).getHighScore());
		assertEquals(2, level(0, 0).getCrystalCount());
	}

	@Test
	public void endOfLevelNextAndLevelSelectButtons() throws Exception {
		play(1);
		event(51, complete(1, 100, 0, false));
		// Next plays world 1, level 2 and shows the engine view.
		endButton(R.id.end_of_level_next);
		assertPlayed(1, 2);
		assertEquals(View.VISIBLE, engine().getView().getVisibility());

		event(51, complete(2, 100, 0, false));
		// Menu closes the end-of-level overlay and shows the first world's level select without
		// another play message, so the count stays at two.
		endButton(R.id.end_of_level_menu);
		assertNull(AppHost.layer(a, EndOfLevelOverlay.class));
		LevelSelectOverlay select = AppHost.layer(a, LevelSelectOverlay.class);
		assertEquals(View.VISIBLE, select.getVisibility());
		assertEquals(a.getString(R.string.world_name_lab), ((android.widget.TextView) select.findViewById(R.id.level_selection_world_name)).getText().toString());
		assertEquals(2, count(2));
	}

	@Test
	public void levelTwentyWithEnoughCrystalsOpensTheNextWorld() throws Exception {
		// Database levels 0 to 13 get 3 crystals each, 42 in all; with the 3 collected on level 20
		// that makes 45, which the test expects to open the world with ID 1 and its first level.
		for (int i = 0; i < 14; i++) {
			open(0, i, 3);
		}
		// Opens database level 19 so play(20) can start it.
		open(0, 19, 0);
		play(20);
		assertTrue(db().getWorldByWorldId(1).isLocked());
		event(51, complete(20, 100, 3, true));
		assertFalse(db().getWorldByWorldId(1).isLocked());
		assertFalse(level(1, 0).isLocked());
	}

	@Test
	public void exitReturnsToTheWorldsLevelSelect() throws Exception {
		play(1);
		// Code 50 with no body brings back the first world's level select and hides the engine
		// view.
		event(50, null);
		LevelSelectOverlay select = AppHost.layer(a, LevelSelectOverlay.class);
		assertEquals(View.VISIBLE, select.getVisibility());
		assertEquals(a.getString(R.string.world_name_lab), ((android.widget.TextView) select.findViewById(R.id.level_selection_world_name)).getText().toString());
		assertNotEquals(View.VISIBLE, engine().getView().getVisibility());
	}

	/** At the start command's screen, with text measured as drawn, so the offer's Watch must fit. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-hdpi")
	public void levelFailedRestartsOrOffersTheVideoWhenDue() throws Exception {
		play(1);
		// With no video rule in the database, the first failure sends one code-8 message and opens
		// no offer.
		event(7, null);
		assertEquals(1, count(8));
		assertNull(video());

		// Stores an active pop-up rule of type watch_video_level_failed_count, after which a
		// failure can open the video offer instead.
		db().updateOrCreatePopUpByType(new JSONObject("{\"type\":\"watch_video_level_failed_count\",\"first_run\":1,\"rule\":1,\"is_active\":true}"));
		// This failure opens the offer: no new code-8 message, and the engine view is hidden while
		// the dialog is up.
		event(7, null);
		assertEquals(1, count(8));
		assertNotEquals(View.VISIBLE, engine().getView().getVisibility());
		assertTrue(AppHost.wholeOnScreen(video().findViewById(R.id.dialog_skip_watch)));
		// Skipping from the offer closes the dialog, unlocks the next level (database index 1) and
		// plays world 1, level 2.
		video().findViewById(R.id.dialog_skip_watch).performClick();
		host.advance(300);
		assertFalse(dialogs().isDialogOpen());
		assertFalse(level(0, 1).isLocked());
		assertPlayed(1, 2);

		// Failing level 2 opens the offer again; closing it with the dialog's close button sends
		// the second code-8 message, keeps 2 as the last level ID and shows the engine view again.
		event(7, null);
		assertNotNull(video());
		a.findViewById(R.id.dialog_base_close).performClick();
		host.advance(300);
		assertEquals(2, count(8));
		assertEquals(2, PersistentData.from(a).getLastLevelId());
		assertEquals(View.VISIBLE, engine().getView().getVisibility());
	}

	@Test
	public void skipRequestForAnOpenNextLevelSkips() throws Exception {
		play(1);
		// Code 58 while the next level is locked opens the video offer; closing it sends neither
		// code 6 nor code 8.
		event(58, null);
		assertNotNull(video());
		a.findViewById(R.id.dialog_base_close).performClick();
		host.advance(300);
		assertEquals(0, count(6));
		assertEquals(0, count(8));

		// Once the next level is open, code 58 sends one code-6 message and moves the last level
		// ID to 2.
		open(0, 1, 0);
		event(58, null);
		assertEquals(1, count(6));
		assertEquals(2, PersistentData.from(a).getLastLevelId());
	}

	@Test
	public void descendingSamStaysPutWhilePausedAndFinishesOnce() throws Exception {
		DecendingSamView sam = (DecendingSamView) tapLevel(1).findViewById(R.id.overlay_level_loading_decending_sam);
		// A one-element array so the lambda can change the count.
		int[] finished = { 0 };
		sam.setDecendingSamEventsListener(() -> finished[0]++);
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// Paused: 40 draws across 4000 ms of advanced time must not finish the descent.
		sam.setAnimationRunning(false);
		for (int i = 0; i < 40; i++) {
			host.advance(100);
			sam.draw(canvas);
		}
		assertEquals(0, finished[0]);

		sam.setAnimationRunning(true);
		// Running: each draw follows 19 ms on the system clock, up to 200 draws or about 3.8 s,
		// stopping at the first finish.
		for (int i = 0; i < 200 && finished[0] == 0; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(19));
			sam.draw(canvas);
		}
		assertEquals(1, finished[0]);
		// Another 1000 ms of draws after the finish must not call the listener again.
		for (int i = 0; i < 10; i++) {
			host.advance(100);
			sam.draw(canvas);
		}
		assertEquals(1, finished[0]);
	}

	@Test
	public void effectsPlayAtTheVolumeTheEngineSet() throws Exception {
		play(1);
		// The same delegate also serves as the Bridge through which the engine sets the effects
		// volume and plays effects.
		Bridge bridge = (Bridge) engine();
		bridge.setEffectsVolume(0f);
		bridge.playEffect("anvil.ogg", false);
		// Reads the player's private SoundPool and its shadow's list of playbacks by reflection to
		// see the volumes of the last play call.
		SoundPool pool = ReflectionHelpers.getField(Globals.from(a).getSoundPlayer(), "mSoundPool");
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
		ShadowSoundPool.Playback last = played.get(played.size() - 1);
		// An effects volume of 0 must reach both channels.
		assertEquals(0f, last.leftVolume, 0f);
		assertEquals(0f, last.rightVolume, 0f);
	}
}
