/*
 * Opens a new DatabaseHelper on the test application for each test and closes it afterwards, then
 * checks the seed data a new database holds. The seed has 5 worlds with 20 levels each, and unlock
 * costs grow by 45 per world (world 3 costs 135). Only world 0 and its first level start unlocked.
 * There are 100 level runtimes, 100 slices sharing one timestamp, and no crystals.
 */
package com.bradevik.bittersam.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.bradevik.bittersam.data.Level;
import com.bradevik.bittersam.data.Slice;
import com.bradevik.bittersam.data.World;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private DatabaseHelper helper;

	@Before
	public void open() {
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		helper.close();
	}

	@Test
	public void freshDatabaseHoldsTheSeedData() throws Exception {
		List<World> worlds = helper.getWorlds();
		assertEquals(5, worlds.size());
		int[] costs = { 0, 45, 90, 135, 180 };
		for (int i = 0; i < 5; i++) {
			World world = helper.getWorldByWorldId(i);
			assertEquals(costs[i], world.getAmountToUnlock());
			assertEquals(i != 0, world.isLocked());
			for (int j = 0; j < 20; j++) {
				Level level = helper.getLevelByWorldIdAndLevelNumber(i, j);
				// Level lookups use zero-based numbers, but the stored number is one-based text,
				// so j = 0 reads "1".
				assertEquals(String.valueOf(j + 1), level.getNumber());
				assertEquals(i != 0 || j != 0, level.isLocked());
			}
		}
		assertEquals(100, helper.getLevelRuntimeDao().countOf());

		List<Slice> slices = helper.getSliceRuntimeDao().queryForAll();
		assertEquals(100, slices.size());
		for (Slice slice : slices) {
			assertEquals("1380000000", slice.getTimestamp());
		}
		// Slice lookups use one-based world and level numbers, so (5, 20) names the last slice,
		// w5l20.
		Slice slice = helper.getSliceByWorldNumberAndLevelNumber(5, 20);
		assertEquals("w5l20", slice.getSliceName());
		assertEquals(0, helper.getTotalCrystalls());
	}
}
