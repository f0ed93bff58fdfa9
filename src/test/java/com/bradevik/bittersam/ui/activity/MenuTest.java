/*
 * Drives the menus of MainActivity under Robolectric: the scrolling main container with its world
 * list, the dialog base with its settings, unlock, invite and leaderboard dialogs, the level
 * select overlay, and the back and menu keys. Each test calls start() itself, then clicks views
 * and lets host.settle() or host.advance() run the pending work, checking scroll position, visible
 * layers, started intents, the database and PersistentData. Some tests also check what reached the
 * GameServer through AppHost, or the activity's games client, whose unlocked achievements and
 * submitted scores show what was reported.
 */
package com.bradevik.bittersam.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chronotext.android.cinder.CinderDelegate;

import com.bradevik.bittersam.AppHost;
import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.data.Level;
import com.bradevik.bittersam.data.World;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.facebook.FacebookWrapper;
import com.bradevik.bittersam.ui.custom.overlay.FacebookLoginOverlay;
import com.bradevik.bittersam.ui.custom.overlay.LevelLoadOverlay;
import com.bradevik.bittersam.ui.custom.overlay.LevelSelectOverlay;
import com.bradevik.bittersam.ui.custom.screen.WorldSelectionScreen;
import com.bradevik.bittersam.ui.dialog.DialogBaseView;
import com.bradevik.bittersam.ui.dialog.InviteDialog;
import com.bradevik.bittersam.ui.dialog.LeaderboardDialog;
import com.bradevik.bittersam.ui.dialog.SettingsDialog;
import com.facebook.widget.WebDialog;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private final AppHost host = new AppHost();
	/**
	 * Set by start(); tearDown destroys the activity only when a test got that far.
	 */
	private ActivityController<MainActivity> c;
	private MainActivity a;

	/** Starts the app, waits out the splash and declines the login prompt if it shows. */
	private void start() throws Exception {
		c = host.launch(null);
		a = c.get();
		host.toMenus(a);
		// No Facebook login overlay may be left once the menus are reached.
		assertNull(AppHost.layer(a, FacebookLoginOverlay.class));
	}

	@After
	public void tearDown() {
		if (c != null) {
			c.pause().stop().destroy();
		}
	}

	private void click(int id) throws Exception {
		// Asserting non-null turns a view missing from the current layout into a plain failure
		// instead of a NullPointerException.
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
		host.settle();
	}

	private int scrollY() {
		// Scroll offset of the main container: 0 at the main menu, and the world screen's top once
		// scrolled to the worlds.
		return a.findViewById(R.id.main_container).getScrollY();
	}

	private WorldSelectionScreen worldScreen() {
		ViewGroup mc = (ViewGroup) a.findViewById(R.id.main_container);
		// The world selection screen is the last child of the main container.
		return (WorldSelectionScreen) mc.getChildAt(mc.getChildCount() - 1);
	}

	/** The world list item of world index i (child 0 is padding). */
	private View worldItem(int i) {
		return ((ViewGroup) a.findViewById(R.id.screen_world_item_container)).getChildAt(i + 1);
	}

	private DialogBaseView dialogBase() {
		return (DialogBaseView) a.findViewById(R.id.main_dialog_base);
	}

	private View dialogContent() {
		ViewGroup content = (ViewGroup) a.findViewById(R.id.dialog_base_content_container);
		// The dialog's view, or null when the dialog base is closed.
		return dialogBase().isDialogOpen() ? content.getChildAt(0) : null;
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void scrollDown() throws Exception {
		// Play starts the scroll, which must end exactly at the world screen's top within 1000 ms.
		a.findViewById(R.id.screen_main_play).performClick();
		host.advance(1000);
		assertEquals(worldScreen().getTop(), scrollY());
	}

	@Test
	public void playScrollsToWorldsAndUpButtonAndBackScrollUp() throws Exception {
		start();
		// Starts at the top; Play scrolls down, and both the up button and back bring the scroll
		// back to 0.
		assertEquals(0, scrollY());
		scrollDown();
		a.findViewById(R.id.screen_world_selection_button_up).performClick();
		host.advance(1000);
		assertEquals(0, scrollY());
		scrollDown();
		a.onBackPressed();
		host.advance(1000);
		assertEquals(0, scrollY());
	}

	/** At the start command's screen, with text measured as drawn, so the dialog's button must fit. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-hdpi")
	public void lockedWorldShowsMissingCrystalsAndWorldZeroOpensItsLevels() throws Exception {
		start();
		scrollDown();
		DatabaseHelper db = a.getHelper();
		// Gives the first level of world index 0 three crystals; the missing count the unlock
		// dialog shows for world 2 must be its amount to unlock minus these 3.
		Level level = db.getLevelByWorldIdAndLevelNumber(0, 0);
		level.setCrystalCount(3);
		db.updateLevel(level);

		worldItem(2).performClick();
		host.settle();
		assertEquals(String.valueOf(db.getWorldByWorldId(2).getAmountToUnlock() - 3), text(R.id.dialog_unlock_crystals_missing));
		// The purchase button must fit wholly on the 360 × 640 dp screen set by the @Config.
		assertTrue(AppHost.wholeOnScreen(a.findViewById(R.id.dialog_unlock_purchase)));
		// Back closes the unlock dialog.
		a.onBackPressed();
		host.settle();
		assertFalse(dialogBase().isDialogOpen());

		// World index 0 goes straight to its level select, which carries the lab world's name.
		worldItem(0).performClick();
		host.settle();
		assertNotNull(AppHost.layer(a, LevelSelectOverlay.class));
		assertEquals(a.getString(R.string.world_name_lab), text(R.id.level_selection_world_name));
	}

	@Test
	public void menuKeyOpensSettingsWhoseTogglesAndResetWork() throws Exception {
		start();
		DatabaseHelper db = a.getHelper();
		// Opens every level of the 5 worlds of 20 levels, each with 2 crystals and 5000 points, so
		// the reset has something to undo.
		for (int w = 0; w < 5; w++) {
			World world = db.getWorldByWorldId(w);
			world.setIsLocked(false);
			db.updateWorld(world);
			for (int l = 0; l < 20; l++) {
				Level level = db.getLevelByWorldIdAndLevelNumber(w, l);
				level.setIsLocked(false);
				level.setCrystalCount(2);
				level.setHighScore(5000);
				db.updateLevel(level);
			}
		}

		// The menu key opens the settings dialog.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		host.settle();
		assertTrue(dialogContent() instanceof SettingsDialog);
		assertEquals(View.VISIBLE, dialogBase().getVisibility());

		PersistentData data = PersistentData.from(a);
		boolean music = data.isMusicOn();
		boolean effects = data.isEffectsOn();
		// Music and effects buttons toggle the stored flags; effects is clicked twice to check
		// that it switches back.
		click(R.id.dialog_settings_music);
		assertEquals(!music, data.isMusicOn());
		click(R.id.dialog_settings_effects);
		assertEquals(!effects, data.isEffectsOn());
		click(R.id.dialog_settings_effects);
		assertEquals(effects, data.isEffectsOn());

		click(R.id.dialog_settings_reset);
		// Reset asks for confirmation in a platform AlertDialog, and only its positive button
		// carries the reset out.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();

		// After reset only world 0 and its level 0 are open, and every level has no crystals and
		// no high score, so the total crystals text shows 0.
		for (int w = 0; w < 5; w++) {
			assertEquals(w != 0, db.getWorldByWorldId(w).isLocked());
			for (int l = 0; l < 20; l++) {
				Level level = db.getLevelByWorldIdAndLevelNumber(w, l);
				assertEquals(w != 0 || l != 0, level.isLocked());
				assertEquals(0, level.getCrystalCount());
				assertEquals(0, level.getHighScore());
			}
		}
		assertEquals("0", text(R.id.screen_world_selection_total_crystals_text));
	}

	@Test
	public void backClosesOverlayThenDialogThenScrollsUpAndGoesToTheEngineInGame() throws Exception {
		start();
		scrollDown();
		// Clicking world index 1 opens a dialog; world index 0's level select then opens above it
		// while the dialog stays open.
		worldItem(1).performClick();
		host.settle();
		worldItem(0).performClick();
		host.settle();
		assertNotNull(AppHost.layer(a, LevelSelectOverlay.class));
		assertTrue(dialogBase().isDialogOpen());

		// Back closes in order: the level select overlay first, then the dialog, each leaving the
		// scroll at the worlds; only the third press scrolls up to the main menu.
		a.onBackPressed();
		host.advance(1000);
		assertNull(AppHost.layer(a, LevelSelectOverlay.class));
		assertTrue(dialogBase().isDialogOpen());
		assertEquals(worldScreen().getTop(), scrollY());

		a.onBackPressed();
		host.advance(1000);
		assertFalse(dialogBase().isDialogOpen());
		assertEquals(worldScreen().getTop(), scrollY());

		a.onBackPressed();
		host.advance(1000);
		assertEquals(0, scrollY());

		// Goes into a level through its first icon and the loading overlay, waiting up to 10 s for
		// the engine view to show.
		scrollDown();
		worldItem(0).performClick();
		host.settle();
		AppHost.layer(a, LevelSelectOverlay.class).findViewById(R.id.grid_item_level_icon).performClick();
		host.settle();
		AppHost.layer(a, LevelLoadOverlay.class).performClick();
		final CinderDelegate engine = CinderDelegate.getCurrent();
		assertTrue(host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return engine.getView().getVisibility() == View.VISIBLE;
			}
		}, 10000));
		// Clearing the log makes the back press's message the first one: in game, back sends code
		// 56 to the engine and does not finish the activity.
		engine.getSentMessages().clear();
		a.onBackPressed();
		host.settle();
		assertEquals(56, (int) engine.getSentMessages().get(0).first);
		assertFalse(a.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-hdpi")
	public void inviteDialogStartsEmailAndSmsAndSendsFacebookRequestAndData() throws Exception {
		start();
		// Sets an LTE network type on the telephony shadow before the invite dialog opens; the SMS
		// option must then lie wholly on screen.
		shadowOf(a.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		click(R.id.screen_main_invite);
		assertTrue(dialogContent() instanceof InviteDialog);
		assertTrue(AppHost.wholeOnScreen(a.findViewById(R.id.dialog_invite_sms_container)));

		// Email goes through a chooser wrapping an ACTION_SENDTO to mailto: that carries the email
		// invite text.
		click(R.id.dialog_invite_email_container);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:", email.getDataString());
		assertEquals(a.getString(R.string.invite_text_email), email.getStringExtra(Intent.EXTRA_TEXT));

		// SMS is started as ACTION_SEND and reuses the email invite text.
		click(R.id.dialog_invite_sms_container);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals(a.getString(R.string.invite_text_email), sms.getStringExtra(Intent.EXTRA_TEXT));

		// Facebook closes the dialog base and shows a Facebook WebDialog; the wrapper's access
		// token must reach the GameServer for the registered user, polled for up to 5 s.
		click(R.id.dialog_invite_fb_container);
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		assertFalse(dialogBase().isDialogOpen());
		final String userId = Globals.from(a).getUserID();
		assertFalse(userId.isEmpty());
		assertTrue(host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AppHost.server().getFacebookToken(userId) != null;
			}
		}, 5000));
		assertEquals(FacebookWrapper.getAccessToken(), AppHost.server().getFacebookToken(userId));
	}

	@Test
	public void leaderboardDialogSignsInAndOutAndOpensBoardsOnlyWhenSignedIn() throws Exception {
		start();
		click(R.id.screen_main_leaderboard);
		assertTrue(dialogContent() instanceof LeaderboardDialog);
		// Signed out, the sign-in bar shows and the sign-out bar is gone.
		assertEquals(View.VISIBLE, a.findViewById(R.id.sign_in_bar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.sign_out_bar).getVisibility());

		// While signed out the leaderboard button starts no activity, and each board button shows
		// an alert saying that leaderboards or achievements are not available.
		click(R.id.overlay_leaderboard_show_leaderboard);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(a.getString(R.string.gs_leaderboards_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(R.id.overlay_leaderboard_show_achievements);
		assertEquals(a.getString(R.string.gs_achievements_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Signing in swaps the bars and makes the buttons start the games SHOW_LEADERBOARDS and
		// SHOW_ACHIEVEMENTS actions.
		click(R.id.google_plus_sign_in_button);
		assertTrue(a.isSignedIn());
		assertEquals(View.GONE, a.findViewById(R.id.sign_in_bar).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.sign_out_bar).getVisibility());
		click(R.id.overlay_leaderboard_show_leaderboard);
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadowOf(a).getNextStartedActivity().getAction());
		click(R.id.overlay_leaderboard_show_achievements);
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(a).getNextStartedActivity().getAction());

		// Signing out puts the bars back as they were.
		click(R.id.google_plus_sign_out_button);
		assertFalse(a.isSignedIn());
		assertEquals(View.VISIBLE, a.findViewById(R.id.sign_in_bar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.sign_out_bar).getVisibility());
	}

	@Test
	public void queuedAccomplishmentsAreKeptSignedOutAndSentOnSignIn() throws Exception {
		start();
		DatabaseHelper db = a.getHelper();
		// Gives levels 1 to 15 of world index 0 three crystals each, 45 in all; completing level 1
		// with 3 more makes 48, after which the world with ID 1 must be open.
		for (int l = 1; l < 16; l++) {
			Level level = db.getLevelByWorldIdAndLevelNumber(0, l);
			level.setIsLocked(false);
			level.setCrystalCount(3);
			db.updateLevel(level);
		}
		// Code-51 body for world 1, level 1 with 10000 points and all 3 crystals.
		JSONObject done = new JSONObject().put("worldId", 1).put("levelId", 1).put("levelScore", 10000)
				.put("collectedCrystals", 3).put("collectedGold", 0).put("crystalCount", 3).put("goldCount", 0)
				.put("blueRopesUsed", 0).put("finishedWhileHoldingPig", false).put("finishedWithoutHits", false)
				.put("finishedWithoutUsingAnvil", false).put("forceFieldUsed", false);
		CinderDelegate.getCurrent().receiveMessageFromSketch(51, done.toString());
		host.settle();
		assertFalse(db.getWorldByWorldId(1).isLocked());

		// Pausing while signed out must keep the unlocked-world achievement and a score of 14500,
		// which is 10000 + 3 × 1500, in PersistentData.
		c.pause();
		String soil = a.getString(R.string.achievement_world_unlocked_soil);
		JSONObject kept = new JSONObject(PersistentData.from(a).getUnreportedAccomplishments());
		assertEquals(soil, kept.getJSONArray("achievements").getString(0));
		assertEquals(14500, kept.getInt("score"));
		// Resuming while still signed out reports nothing to the games client.
		c.resume();
		host.settle();
		assertTrue(a.getGamesClient().getUnlockedAchievements().isEmpty());

		// Signing in from the leaderboard dialog sends the kept achievement and the 14500 score to
		// the total-score leaderboard and empties the stored achievement list.
		click(R.id.screen_main_leaderboard);
		click(R.id.google_plus_sign_in_button);
		assertTrue(a.getGamesClient().getUnlockedAchievements().contains(soil));
		assertEquals(Long.valueOf(14500),
				a.getGamesClient().getSubmittedScores().get(a.getString(R.string.leaderboard_total_score)));
		kept = new JSONObject(PersistentData.from(a).getUnreportedAccomplishments());
		assertEquals(0, kept.getJSONArray("achievements").length());
	}
}
