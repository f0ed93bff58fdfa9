/*
 * Builds absolute URLs for the game server API and the game data host. Every getter picks its root
 * on each call: when Configs.targetTestServer() is true it uses the fixed test root, otherwise it
 * reads a system property and falls back to the built-in production root, so a property change is
 * seen by the next URL built. Server URLs append a fixed path to the server root, with the device
 * or user ID spliced in where the path needs it.
 */
package com.bradevik.bittersam.network.config;

import com.bradevik.bittersam.Configs;

public final class WSConfig {
	// server API
	private static final String WS_UPDATE_PUSH_TOKEN_PREFIX = "/api/v1/devices/";
	private static final String WS_UPDATE_PUSH_TOKEN_SUFFIX = "/update";
	private static final String WS_UPDATE_FACEBOOK_TOKEN_PREFIX = "/api/v1/users/";
	private static final String WS_UPDATE_FACEBOOK_TOKEN_SUFFIX = "/update_fb_data";
	private static final String WS_REGISTER_SUFFIX = "/api/v1/users/login";
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String API_SECRET = "YOUR_API_SECRET";

	// server URL; the production roots can be set by these system properties, read on every call
	public static final String SERVER_ROOT_URL_PROPERTY = "bittersam.server.root";
	public static final String GAME_DATA_ROOT_URL_PROPERTY = "bittersam.gamedata.root";
	private static final String SERVER_ROOT_URL_DEBUG = "http://test-server.example:3001";
	private static final String SERVER_ROOT_URL_PROD = "https://game-server.example";
	static String getServerRootURL() {
		return Configs.targetTestServer() ? SERVER_ROOT_URL_DEBUG : System.getProperty(SERVER_ROOT_URL_PROPERTY, SERVER_ROOT_URL_PROD);
	}

	private static final String GAME_DATA_ROOT_URL_DEBUG = "http://s3.amazonaws.com/example-bucket";
	private static final String GAME_DATA_ROOT_URL_PROD = "https://game-data.example";
	public static String getGameDataRootURL() {
		return Configs.targetTestServer() ? GAME_DATA_ROOT_URL_DEBUG : System.getProperty(GAME_DATA_ROOT_URL_PROPERTY, GAME_DATA_ROOT_URL_PROD);
	}

	private static final String GAME_DATA_SUFFIX = "-all.json";
	private static final String GAME_DATA_URL_DEBUG = GAME_DATA_ROOT_URL_DEBUG + "/data/bitter-sam/testing-";
	private static final String GAME_DATA_PATH_PROD = "/data/bitter-sam/production-";
	public static String getGameDataURL(String profileName) {
		// The test branch uses a URL built once from the test root, while the production branch
		// goes through getGameDataRootURL() and so honours the property; for profile "easy" in
		// production this yields root + "/data/bitter-sam/production-easy-all.json".
		return Configs.targetTestServer() ? GAME_DATA_URL_DEBUG + profileName + GAME_DATA_SUFFIX : getGameDataRootURL() + GAME_DATA_PATH_PROD + profileName + GAME_DATA_SUFFIX;
	}

	public static String getRegisterURL() {
		StringBuilder urlSB = new StringBuilder(getServerRootURL());
		urlSB.append(WS_REGISTER_SUFFIX);
		return urlSB.toString();
	}

	/**
	 * returns the WS update push token URL.
	 */
	public static String getUpdatePushTokenURL(String deviceID) {
		StringBuilder urlSB = new StringBuilder(getServerRootURL());
		// StringBuilder.append writes a null deviceID as the text "null", so the ID must be set
		// before calling; for "abc" the result is root + "/api/v1/devices/abc/update".
		urlSB.append(WS_UPDATE_PUSH_TOKEN_PREFIX).append(deviceID).append(WS_UPDATE_PUSH_TOKEN_SUFFIX);
		return urlSB.toString();
	}

	/**
	 * returns the WS update Facebook data URL.
	 */
	public static String getUpdateFacebookDataURL(String userID) {
		StringBuilder urlSB = new StringBuilder(getServerRootURL());
		urlSB.append(WS_UPDATE_FACEBOOK_TOKEN_PREFIX).append(userID).append(WS_UPDATE_FACEBOOK_TOKEN_SUFFIX);
		return urlSB.toString();
	}

	private WSConfig() {
		// Utility class should not have public constructor
	}
}
