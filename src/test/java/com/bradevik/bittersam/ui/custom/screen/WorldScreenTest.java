/*
 * Writes world and level progress to the database through a separate helper before launch, then
 * starts the activity and goes to the menus. The tests read the world list and the level-select
 * overlay from the activity and compare them with that seeded progress. The seed helper is closed
 * before launch, and the activity's own helper is used for the reads that follow.
 */
package com.bradevik.bittersam.ui.custom.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradevik.bittersam.AppHost;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.data.Level;
import com.bradevik.bittersam.data.World;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.ui.activity.MainActivity;
import com.bradevik.bittersam.ui.custom.overlay.LevelLoadOverlay;
import com.bradevik.bittersam.ui.custom.overlay.LevelSelectOverlay;
import com.bradevik.bittersam.ui.custom.view.WorldSelectionItemView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WorldScreenTest {

	private final AppHost host = new AppHost();
	private ActivityController<MainActivity> c;
	private MainActivity a;
	private DatabaseHelper db;

	/**
	 * Progress stored before the start: world 1 open; open levels with crystals 3 and 1 in world
	 * 0, and 2, 3 and 5 in world 1.
	 */
	@Before
	public void start() throws Exception {
		// The seed is written before launch, so the activity starts with this progress in the
		// database.
		DatabaseHelper seed = new DatabaseHelper(AppHost.app());
		World soil = seed.getWorldByWorldId(1);
		soil.setIsLocked(false);
		seed.updateWorld(soil);
		// These add up to 14 in all and 10 in world 1, the totals the tests expect.
		int[][] crystals = { { 3, 1 }, { 2, 3, 5 } };
		for (int w = 0; w < 2; w++) {
			for (int l = 0; l < crystals[w].length; l++) {
				// World ids and level numbers are 0-based here.
				Level level = seed.getLevelByWorldIdAndLevelNumber(w, l);
				level.setIsLocked(false);
				level.setCrystalCount(crystals[w][l]);
				seed.updateLevel(level);
			}
		}
		seed.close();

		c = host.launch(null);
		a = c.get();
		db = a.getHelper();
		host.toMenus(a);
	}

	@After
	public void tearDown() {
		c.pause().stop().destroy();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void worldScreenShowsWorldsBannerRopesCostsAndTotalCrystals() throws Exception {
		// Eight children: worlds 0 to 4 at indices 1 to 5, the banner at index 6, and indices 0
		// and 7 go unchecked.
		ViewGroup list = (ViewGroup) a.findViewById(R.id.screen_world_item_container);
		assertEquals(8, list.getChildCount());
		for (int i = 0; i < 6; i++) {
			WorldSelectionItemView item = (WorldSelectionItemView) list.getChildAt(i + 1);
			View rope = item.findViewById(R.id.list_item_world_main_rope);
			View cost = item.findViewById(R.id.list_item_worlds_text_container);
			if (i == 5) {
				assertTrue(item.getWorld().isBanner());
				assertEquals(View.INVISIBLE, rope.getVisibility());
				continue;
			}
			World world = db.getWorldByWorldId(i);
			assertEquals(i, item.getWorld().getWorldId());
			// Worlds 0 and 1 are open (world 1 by the seed), and worlds 2 and up are locked.
			assertEquals(i >= 2, world.isLocked());
			assertEquals(world.isLocked() ? View.VISIBLE : View.INVISIBLE, rope.getVisibility());
			assertEquals(world.isLocked() ? View.VISIBLE : View.INVISIBLE, cost.getVisibility());
			if (world.isLocked()) {
				assertEquals(String.valueOf(world.getAmountToUnlock()), text(item, R.id.list_item_world_to_unlock));
			}
		}
		assertEquals("14", text(a.getWindow().getDecorView(), R.id.screen_world_selection_total_crystals_text));
	}

	@Test
	public void levelSelectShowsOpenLevelsWithCrystalsLocksAndWorldTotalAndTapStartsTheLevel() throws Exception {
		((ViewGroup) a.findViewById(R.id.screen_world_item_container)).getChildAt(2).performClick();
		host.settle();
		LevelSelectOverlay select = AppHost.layer(a, LevelSelectOverlay.class);
		assertNotNull(select);
		// World 1 holds 2 + 3 + 5 = 10 of 20 levels × 3 = 60 crystals.
		assertEquals("10/60", text(select, R.id.level_selection_diamonds));

		ViewGroup grid = (ViewGroup) select.findViewById(R.id.level_selection_grid_container);
		assertEquals(5, grid.getChildCount());
		// The level stored with 5 crystals shows only 3.
		int[] shown = { 2, 3, 3 };
		for (int l = 0; l < 20; l++) {
			// Four cells per row: level l is in row l / 4 and column l % 4, so 20 levels fill 5
			// rows.
			View cell = ((ViewGroup) grid.getChildAt(l / 4)).getChildAt(l % 4);
			View number = cell.findViewById(R.id.grid_item_level_number);
			ViewGroup crystals = (ViewGroup) cell.findViewById(R.id.grid_item_level_crystal_container);
			ImageView icon = (ImageView) cell.findViewById(R.id.grid_item_level_icon);
			if (l < 3) {
				assertEquals(String.valueOf(l + 1), text(cell, R.id.grid_item_level_number));
				assertEquals(View.VISIBLE, number.getVisibility());
				assertEquals(shown[l], crystals.getChildCount());
			} else {
				assertEquals(View.INVISIBLE, number.getVisibility());
				assertEquals(View.INVISIBLE, crystals.getVisibility());
				assertEquals(R.drawable.levels_btn_lock, shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
		}

		// Row 1, column 0 is the fifth level, which is locked; tapping it leaves the overlay open.
		View lockedIcon = ((ViewGroup) grid.getChildAt(1)).getChildAt(0).findViewById(R.id.grid_item_level_icon);
		lockedIcon.performClick();
		host.settle();
		assertNotNull(AppHost.layer(a, LevelSelectOverlay.class));

		((ViewGroup) grid.getChildAt(0)).getChildAt(1).findViewById(R.id.grid_item_level_icon).performClick();
		host.settle();
		assertNull(AppHost.layer(a, LevelSelectOverlay.class));
		AppHost.layer(a, LevelLoadOverlay.class).performClick();
		assertTrue(host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHost.layer(a, LevelLoadOverlay.class) == null;
			}
		}, 3000));
		// World index 1 and level index 1 are stored as 2 and 2.
		assertEquals(2, PersistentData.from(a).getLastWorldId());
		assertEquals(2, PersistentData.from(a).getLastLevelId());
		assertFalse(db.getLevelByWorldIdAndLevelNumber(1, 1).isLocked());
	}
}
