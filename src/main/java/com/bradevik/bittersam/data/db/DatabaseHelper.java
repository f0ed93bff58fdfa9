/*
 * Builds and manages the game's SQLite database through ORMLite, with tables for worlds, levels,
 * slices and popups. On first creation the tables are made and then seeded from code and from a
 * bundled JSON resource. On any version change all four tables are dropped and recreated, so
 * stored progress is lost. DAOs are fetched lazily and cached in fields, and the game-specific
 * methods below use them for lookups, crystal and score sums, progress resets and world unlocking.
 */
package com.bradevik.bittersam.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bugsense.trace.BugSenseHandler;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.data.Level;
import com.bradevik.bittersam.data.PopUp;
import com.bradevik.bittersam.data.Slice;
import com.bradevik.bittersam.data.World;
import com.bradevik.bittersam.log.L;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database helper which creates and upgrades the database and provides the DAOs for the app.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "gamedata.db";
	private static final int DATABASE_VERSION = 9;

	private RuntimeExceptionDao<World, Integer> worldRuntimeDao = null;
	private RuntimeExceptionDao<Level, Integer> levelRuntimeDao = null;
	private RuntimeExceptionDao<Slice, Integer> sliceRuntimeDao = null;
	private RuntimeExceptionDao<PopUp, Integer> popupRuntimeDao = null;

	/**
	 * Used only during seeding, to read localized world names and the raw JSON resource.
	 */
	Context mContext = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

	    // A failure here is rethrown unchecked, so the database is never left half-created and
	    // then seeded.
	    try {
		    L.i(DatabaseHelper.class, "onCreate");
		    TableUtils.createTable(connectionSource, World.class);
		    TableUtils.createTable(connectionSource, Level.class);
		    TableUtils.createTable(connectionSource, Slice.class);
		    TableUtils.createTable(connectionSource, PopUp.class);
	    } catch (SQLException e) {
	    	L.e(DatabaseHelper.class, "Can't create database", e);
		    throw new RuntimeException(e);
	    }

	    // Runs after the tables exist, because seeding inserts rows into them.
	    initDbContent();
    }

	@Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

	    try {
		    L.i(DatabaseHelper.class, "onUpgrade");
		    // The true flag ignores errors, so a table that is already missing does not stop the
		    // upgrade.
		    TableUtils.dropTable(connectionSource, World.class, true);
		    TableUtils.dropTable(connectionSource, Level.class, true);
		    TableUtils.dropTable(connectionSource, Slice.class, true);
		    TableUtils.dropTable(connectionSource, PopUp.class, true);
		
		    // after we drop the old databases, we create the new ones
		    onCreate(db, connectionSource);

	    } catch (SQLException e) {
	    	L.e(DatabaseHelper.class, "Can't drop databases", e);
		    throw new RuntimeException(e);
	    }
    }

	private void initDbContent() {
		long startMillis =  System.currentTimeMillis();

		// Worlds and levels come first; the slice pass after them reads only the JSON and touches
		// only slice rows.
		initWorldsAndLevels();
		initSliceInventory();

		L.i(DatabaseHelper.class, "done with db init. elapsed time in millis: " + (System.currentTimeMillis() - startMillis));

	}

	private void initWorldsAndLevels() {
		L.i(DatabaseHelper.class, "init worlds and levels");
		RuntimeExceptionDao<World, Integer> worldDao = getWorldRuntimeDao();
		RuntimeExceptionDao<Level, Integer> levelDao = getLevelRuntimeDao();

		// The third argument is false only for the first world, and each one carries a growing
		// crystal threshold: 0, 45, 90, 135, 180.
		World[] worlds = new World[] { 
				new World(Configs.WORLD_ID_LAB, mContext.getString(R.string.world_name_lab), false, /* crystalls to unlock: */ 0, false),
				new World(Configs.WORLD_ID_SOIL, mContext.getString(R.string.world_name_soil), true, /* crystalls to unlock: */45, false),
				new World(Configs.WORLD_ID_STONE, mContext.getString(R.string.world_name_stone), true, /* crystalls to unlock: */90, false),
				new World(Configs.WORLD_ID_OIL_DRILLING, mContext.getString(R.string.world_name_oil_drilling), true, /* crystalls to unlock: */135, false),
				new World(Configs.WORLD_ID_DEEP_WATER, mContext.getString(R.string.world_name_deep_water), true, /* crystalls to unlock: */180, false) 
		};

		for (int i = 0; i < worlds.length; i++) {
			World world = worlds[i];
			worldDao.create(world);

			// create 20 levels for each world.
			for (int j = 0; j < Configs.LEVELS_COUNT; j++) {
				// The fourth argument is true for every level except the first level of the first
				// world: i=0, j=0 gives false, while i=0, j=1 or i=1, j=0 gives true.
				Level level = new Level(world, j, String.valueOf(j + 1), (i != 0) || (j != 0), false);
				levelDao.create(level);
			}
		}

	}

	private void initSliceInventory() {
		L.i(DatabaseHelper.class, "init slice inventory");
		RuntimeExceptionDao<Slice, Integer> sliceDao = getSliceRuntimeDao();

		try {
			// Any exception in this block is logged and swallowed, so onCreate still completes and
			// slices saved before the failure stay in the table.
			InputStream inputStream = mContext.getResources().openRawResource(R.raw.bitter_sam_initial_data);

			BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder stringBuilder = new StringBuilder();

			String inputStr;
			// readLine strips line breaks, so the lines are joined into one string; JSON does not
			// need them.
			while ((inputStr = streamReader.readLine()) != null)
				stringBuilder.append(inputStr);
			streamReader.close();

			JSONObject jsonObject = new JSONObject(stringBuilder.toString());

			// After parsing, the raw text is no longer needed, so the builder's contents are
			// dropped.
			stringBuilder.setLength(0);

			// The first pass creates one Slice row per entry in data.data.play.sections.data,
			// using its world, level and slice_ref_name strings.
			JSONArray sectionData = jsonObject.getJSONObject("data").getJSONObject("data").getJSONObject("play").getJSONObject("sections").
					getJSONArray("data");
			for (int i = 0; i < sectionData.length(); i++) {
				JSONObject rawSliceData = sectionData.getJSONObject(i);
				Slice slice = new Slice(rawSliceData.getString("world"),
						rawSliceData.getString("level"),
						rawSliceData.getString("slice_ref_name"));

				sliceDao.create(slice);
			}

			// The second pass relies on the rows from the first. Each entry in
			// data.data.play.slices is matched by its trimmed name against the sliceName column,
			// and a match gets the file's updated_timestamp. Entries with no matching row are
			// skipped.
			JSONArray sliceData = jsonObject.getJSONObject("data").getJSONObject("data").getJSONObject("play").getJSONArray("slices");
			for (int i = 0; i < sliceData.length(); i++) {
				JSONObject rawSliceData = sliceData.getJSONObject(i);
				JSONObject fileData = rawSliceData.getJSONObject("file");

				PreparedQuery<Slice> query = sliceDao.queryBuilder().where().eq("sliceName",
						rawSliceData.getString("name").trim()).prepare();
				Slice slice = sliceDao.queryForFirst(query);

				if (slice != null) {
					slice.setTimestamp(fileData.getString("updated_timestamp"));
					sliceDao.update(slice);
				}
			}
		} catch (Exception e) {
			L.e(DatabaseHelper.class, "error parsing JSON resouce", e);
		}
	}
	
	/**
	 * There is no transaction around these updates. If a later step fails, the earlier ones stay
	 * applied, and the error is only reported and logged, not thrown.
	 */
	public void resetProgress() {
		try {
			UpdateBuilder<World, Integer> worldUpdateBuilder = getWorldRuntimeDao().updateBuilder();
			worldUpdateBuilder.updateColumnValue("isLocked", true);
			// Locks every world and level row whose id is greater than 1, and leaves row 1 as it
			// is.
			worldUpdateBuilder.where().gt("id", 1);
			worldUpdateBuilder.update();

			UpdateBuilder<Level, Integer> levelUpdateBuilder = getLevelRuntimeDao().updateBuilder();
			levelUpdateBuilder.updateColumnValue("isLocked", true);
			levelUpdateBuilder.where().gt("id", 1);
			levelUpdateBuilder.update();

			// reset clears both the lock value and the id filter, so the zeroing of score and
			// crystals below applies to every level row.
			levelUpdateBuilder.reset();
			levelUpdateBuilder.updateColumnValue("highScore", 0);
			levelUpdateBuilder.updateColumnValue("crystalCount", 0);
			levelUpdateBuilder.update();
		} catch (Exception e) {
			BugSenseHandler.sendExceptionMessage("DatabaseHelper", "resetDb error", e);
			L.w(this.getClass(), "error resetting the database", e);
		}
	}
	
	/**
	* Returns the Database Access Object (DAO) for the World class. It will create it or just give the cached
	* value.
	*/
	public RuntimeExceptionDao<World, Integer> getWorldRuntimeDao() {
		if (worldRuntimeDao == null) {
			worldRuntimeDao = getRuntimeExceptionDao(World.class);
		}
		return worldRuntimeDao;
	}

	public RuntimeExceptionDao<Level, Integer> getLevelRuntimeDao() {
		if (levelRuntimeDao == null) {
			levelRuntimeDao = getRuntimeExceptionDao(Level.class);
		}
		return levelRuntimeDao;
	}

	public RuntimeExceptionDao<Slice, Integer> getSliceRuntimeDao() {
		if (sliceRuntimeDao == null) {
			sliceRuntimeDao = getRuntimeExceptionDao(Slice.class);
		}
		return sliceRuntimeDao;
	}

	public RuntimeExceptionDao<PopUp, Integer> getPopUpRuntimeDao() {
		if (popupRuntimeDao == null) {
			popupRuntimeDao = getRuntimeExceptionDao(PopUp.class);
		}
		return popupRuntimeDao;
	}

	/**
	 * Close the database connections and clear the cached world and level DAOs.
	 */
	@Override
    public void close() {
		super.close();
		worldRuntimeDao = null;
		levelRuntimeDao = null;
    }

	// ----------------- game specific db-handlers

	public List<World> getWorlds() {
		return getWorldRuntimeDao().queryForAll();
	}

	public World getWorldByWorldId(Integer worldId) throws SQLException {
		RuntimeExceptionDao<World, Integer> worldDao = getWorldRuntimeDao();
		// queryForFirst returns null when no world has this worldId.
		PreparedQuery<World> query = worldDao.queryBuilder().where().eq("worldId", worldId).prepare();

		return worldDao.queryForFirst(query);
	}

	public Level getLevelByWorldIdAndLevelNumber(int worldId, int levelId) throws SQLException {
		World world = getWorldByWorldId(worldId);
		RuntimeExceptionDao<Level, Integer> levelDao = getLevelRuntimeDao();

		// The level is matched through the World object found above for the foreign column,
		// together with the level index.
		PreparedQuery<Level> query = levelDao.queryBuilder().where().eq(Level.WORLD_ID_FIELD_NAME, world).and().eq("levelId", levelId).prepare();

		return levelDao.queryForFirst(query);
	}

	public Slice getSliceByWorldNumberAndLevelNumber(int worldNumber, int levelNumber) throws SQLException {
		RuntimeExceptionDao<Slice, Integer> sliceDao = getSliceRuntimeDao();

		PreparedQuery<Slice> query = sliceDao.queryBuilder().where().eq("worldNumber", worldNumber).and().eq("levelNumber", levelNumber).
				prepare();

		return sliceDao.queryForFirst(query);
	}

	public int getTotalCrystalls() {
		// queryRawValue returns a long, which is narrowed to int here.
		return (int) getLevelRuntimeDao().queryRawValue("select sum(crystalCount) from level");
	}
	
	public int getTotalScore() {
		return (int) getLevelRuntimeDao().queryRawValue("select sum(highScore) from level");
	}

	public void updateLevel(Level level) {
		getLevelRuntimeDao().update(level);
	}

	public void updateWorld(World world) {
		getWorldRuntimeDao().update(world);
	}

	public void updateSlice(Slice slice) {
		getSliceRuntimeDao().update(slice);
	}

	public void updatePopUp(PopUp popup) {
		getPopUpRuntimeDao().update(popup);
	}

	public void refreshWorld(World worldData) {
		getWorldRuntimeDao().refresh(worldData);
	}

	public int getTotalCrystallsForWorld(int id) {
		RuntimeExceptionDao<Level, Integer> levelDao = getLevelRuntimeDao();

		// Filters on the world_id foreign column, so id is the world row's id, which is not
		// necessarily its worldId field.
		return (int) levelDao.queryRawValue("select sum(crystalCount) from level where world_id = ?", String.valueOf(id));
	}

	public int getFirstLockedWorldId() {
		// Takes the smallest worldId among worlds stored as locked, where isLocked is 1.
		return (int) getWorldRuntimeDao().queryRawValue("select min(worldId) from world where isLocked = 1");
	}

	public PopUp getPopUpByType(String type) throws SQLException {
		RuntimeExceptionDao<PopUp, Integer> popupDao = getPopUpRuntimeDao();

		PreparedQuery<PopUp> query = popupDao.queryBuilder().where().eq("type", type).prepare();
		return popupDao.queryForFirst(query);
	}

	public void updateOrCreatePopUpByType(JSONObject popupData) {
		PopUp popup;

		try {
			popup = getPopUpByType(popupData.getString("type"));
			
			// A popup is keyed by its type string: an existing row is updated in place, otherwise
			// a new PopUp is built from the JSON.
			if (popup == null)
				popup = new PopUp(popupData);
			else 
				popup.updateParams(popupData);
			// createOrUpdate inserts a new object and updates one that already has a row.
			getPopUpRuntimeDao().createOrUpdate(popup);
		} catch (Exception e) {
			L.w(DatabaseHelper.class, "error in updateOrCreatePopUpByType", e);
		}
	}

	public void updateWorldAmounts(String val) {
		// Field 0 of the comma-separated string is ignored. Fields 1 to 4 give the thresholds for
		// worlds with worldId 1 to 4. For example, "x,45,90,135,180" gives amounts {45, 90, 135,
		// 180}.
		String [] valAry = val.split(",");

		int [] amounts = new int[4];
		// parse string to array
		for (int i = 1; i < 5; i++) {
			try {
				amounts[i - 1] = Integer.parseInt(valAry[i]);
			} catch (NumberFormatException nfe) {
				L.w(DatabaseHelper.class, "updateWorldAmounts NumberFormatException error while parsing: " + val, nfe);
				// One non-numeric field aborts the whole update before any world is changed.
				return;
			}
		}

		try {
			// update worlds
			int totalCrystall = getTotalCrystalls();
			for (int i = 0; i < amounts.length; i++) {
				World world = getWorldByWorldId(i + 1);
				world.setAmountToUnlock(amounts[i]);
				if (totalCrystall >= amounts[i]) {
					world.setIsLocked(false);
					
					// Unlocking a world also unlocks its level with index 0, so the player can
					// enter it.
					Level level = getLevelByWorldIdAndLevelNumber(world.getWorldId(), 0);
					level.setIsLocked(false);
					updateLevel(level);
				}
				
				updateWorld(world);
			}
		} catch (Exception e) {
			L.w(DatabaseHelper.class, "updateWorldAmounts general error while parsing: " + val, e);
		}
	}
}
