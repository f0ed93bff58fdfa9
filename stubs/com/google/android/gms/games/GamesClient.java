package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games' client, a sign-in service that can't be had here. Nothing is
 * sent anywhere: connect() signs in on the device at once, disconnect() signs out, and the
 * achievements unlocked and the scores submitted are kept in this object, readable through
 * getUnlockedAchievements() and getSubmittedScores().
 */
public class GamesClient {

	private static final String TAG = "GamesClient";

	private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	private static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

	private boolean mConnected = false;
	private final Set<String> mUnlockedAchievements = new LinkedHashSet<String>();
	private final Map<String, Long> mSubmittedScores = new LinkedHashMap<String, Long>();

	public GamesClient(Context context) {
	}

	public void connect() {
		mConnected = true;
		Log.d(TAG, "connected");
	}

	public void disconnect() {
		mConnected = false;
		Log.d(TAG, "disconnected");
	}

	public boolean isConnected() {
		return mConnected;
	}

	public Intent getAchievementsIntent() {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent(ACTION_SHOW_LEADERBOARDS);
	}

	public void unlockAchievement(String id) {
		Log.d(TAG, "achievement unlocked: " + id);
		mUnlockedAchievements.add(id);
	}

	/**
	 * The last score submitted to a leaderboard is kept for it.
	 */
	public void submitScore(String leaderboardId, long score) {
		Log.d(TAG, "score submitted: " + leaderboardId + " " + score);
		mSubmittedScores.put(leaderboardId, score);
	}

	public Set<String> getUnlockedAchievements() {
		return Collections.unmodifiableSet(mUnlockedAchievements);
	}

	public Map<String, Long> getSubmittedScores() {
		return Collections.unmodifiableMap(mSubmittedScores);
	}
}
