/*
 * Central compile-time settings for the game: log-level switches, splash timings, world and level
 * grid sizes, scoring values, service keys, and lookup tables that map world and banner ids to
 * drawable and string resources. The maps and the locale set are filled once in static
 * initializers when the class loads, and Globals reads supportedLocales to resolve the device
 * language. Only isChan and the in-app purchase helpers compute anything at run time.
 */
package com.bradevik.bittersam;

import android.util.SparseIntArray;

import java.util.HashSet;

public class Configs {
	
	/**
	 * Hard-wired to false, with no runtime switch behind it; targetTestServer below works the same
	 * way.
	 */
	public static boolean isDebugMode() { return false; }
	
	public static boolean targetTestServer() { return false; }	
	
	// True when this class was loaded from a package other than the main application package
	public static boolean isChan(){ return !MainApplication.PACKAGE_NAME.equals(Configs.class.getPackage().getName()); }

	private static final int LOG_LEVEL_NONE = 0;
	private static final int LOG_LEVEL_ERROR = 1;
	private static final int LOG_LEVEL_WARNING = 2;
	private static final int LOG_LEVEL_INFO = 3;
	private static final int LOG_LEVEL_DEBUG = 4;

	/**
	 * With the level at NONE (0), every flag below evaluates false: for example DEBUG_LOGS_ENABLED
	 * is 0 >= 4, which is false. Raising this to LOG_LEVEL_WARNING (2) would turn on the warning
	 * and error flags only.
	 */
	private static final int LOG_LEVEL = LOG_LEVEL_NONE;

	public static final boolean DEBUG_LOGS_ENABLED = LOG_LEVEL >= LOG_LEVEL_DEBUG;
	public static final boolean INFO_LOGS_ENABLED = LOG_LEVEL >= LOG_LEVEL_INFO;
	public static final boolean WARNING_LOGS_ENABLED = LOG_LEVEL >= LOG_LEVEL_WARNING;
	public static final boolean ERROR_LOGS_ENABLED = LOG_LEVEL >= LOG_LEVEL_ERROR;

	public static final String PREFERENCE_FILE_NAME = "prefs.dat";

	public static final int SPLASH_SCREEN_BRADEVIK_DURATION_MS = 1000;
	/**
	 * At 200 ms per tick, the 5000 ms loading phase spans 25 ticks.
	 */
	public static final int SPLASH_SCREEN_TOTAL_LOADING_DURATION_MS = 5000;
	public static final int SPLASH_SCREEN_LOADING_TICKS_INTERVAL_MS = 200;

	public static final int WORLD_ID_LAB = 0;
	public static final int WORLD_ID_SOIL = 1;
	public static final int WORLD_ID_STONE = 2;
	public static final int WORLD_ID_OIL_DRILLING = 3;
	public static final int WORLD_ID_DEEP_WATER = 4;

	public static final int WORLD_COUNT = 5;
	public static final int LEVELS_COUNT = 20;
	public static final int LEVEL_SCREEN_COL_COUNT = 4;
	public static final int LEVEL_SCREEN_ROW_COUNT = 5;
	/**
	 * The qualified name is needed because MAX_CRYSTALS_PER_LEVEL is declared further down. Both
	 * are constant expressions, so the value is 4 * 5 * 3 = 60, and the 4 * 5 grid cells equal
	 * LEVELS_COUNT.
	 */
	public static final int MAX_CRYSTALS_PER_WORLD_COUNT = LEVEL_SCREEN_COL_COUNT * LEVEL_SCREEN_ROW_COUNT * Configs.MAX_CRYSTALS_PER_LEVEL;
	public static final int MAX_CRYSTALS_PER_LEVEL = 3;
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String PUSH_SENDER_KEY = "YOUR_PUSH_SENDER_ID";
	public static final String BUGSENSE_KEY = "YOUR_BUGSENSE_KEY";
	public static final String GETJAR_APP_TOKEN = "YOUR_GETJAR_APP_TOKEN";
	public static final String VUNGLE_APP_ID = "YOUR_VUNGLE_APP_ID";
	public static final String AD_COLONY_APP_ID = "YOUR_AD_COLONY_APP_ID";
	public static final String AD_COLONY_ZONE_ID = "YOUR_AD_COLONY_ZONE_ID";
	
	public static final String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
	
	public static final String CHARTBOOST_USER_ID = "YOUR_CHARTBOOST_APP_ID";
	public static final String CHARTBOOST_SIGNATURE = "YOUR_CHARTBOOST_SIGNATURE";
	
	
	public static final String APPLIFIER_GAME_ID = "YOUR_APPLIFIER_GAME_ID";

	public static final int SCORE_PER_NO_HITS = 1500;
	public static final int SCORE_PER_CRYSTAL = 1500;

	public static final int ENGAGEMENT_UNLOCK_ALL_WORLDS_PRICE = 150;
        
	/**
	 * Keyed by the WORLD_ID_* constants. SparseIntArray.get returns 0 for an id with no entry, so
	 * a new world id needs a put here and in worldNameMap.
	 */
	public static final SparseIntArray worldResIdMap = new SparseIntArray(WORLD_COUNT);

	static {
		worldResIdMap.put(WORLD_ID_LAB, R.drawable.worlds_lab_world_btn);
		worldResIdMap.put(WORLD_ID_SOIL, R.drawable.worlds_soil_world_btn);
		worldResIdMap.put(WORLD_ID_STONE, R.drawable.worlds_stone_world_btn);
		worldResIdMap.put(WORLD_ID_OIL_DRILLING, R.drawable.worlds_oildrilling_world_btn);
		worldResIdMap.put(WORLD_ID_DEEP_WATER, R.drawable.worlds_deepwater_world_btn);
	}
	
	public static final SparseIntArray worldNameMap = new SparseIntArray(WORLD_COUNT);

	static {
		worldNameMap.put(WORLD_ID_LAB, R.string.world_name_lab);
		worldNameMap.put(WORLD_ID_SOIL, R.string.world_name_soil);
		worldNameMap.put(WORLD_ID_STONE, R.string.world_name_stone);
		worldNameMap.put(WORLD_ID_OIL_DRILLING, R.string.world_name_oil_drilling);
		worldNameMap.put(WORLD_ID_DEEP_WATER, R.string.world_name_deep_water);
	}
	
	public static final int BANNER_COMING_SOON = 0;
        
        /**
         * Holds a single entry, keyed by BANNER_COMING_SOON.
         */
        public static final SparseIntArray bannerResIdMap = new SparseIntArray(1);

        static {
                bannerResIdMap.put(BANNER_COMING_SOON, R.drawable.worlds_comingsoon_icon);
        }
	
	/**
	 * Entries must be upper case, since Globals.getCurrentLocale upper-cases the device language
	 * before testing membership and falls back to EN on a miss.
	 */
	public static final HashSet<String> supportedLocales = new HashSet<String>();

	static {
		supportedLocales.add("EN");
	}
	
    public static final String[] FACEBOOK_READ_PERMISSIONS = new String[] { "email", "basic_info" };
	/**
	 * The publish set repeats both read permissions and adds publish_actions.
	 */
	public static final String[] FACEBOOK_PUBLISH_PERMISSIONS = new String[] { "email", "basic_info", "publish_actions" };
	
	/**
	 * Picks the store product identifier by isChan, so the answer depends on which package this
	 * class was loaded from.
	 */
	public static String getIAPWorldUnlockCode() {
		if (isChan())
			return "mobi.escapemobile.game.bittersamescape.worldunlock";
		else
			return "com.bradevik.bittersam.worldunlock";
			
	}
        
	/**
	 * Fixed price, independent of isChan.
	 */
	public static double getIAPWorldUnlockPrice() {
		return 0.99;
	}
}
