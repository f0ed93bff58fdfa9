/*
 * Converts between JSON text and game data in both directions: getStartGameJson and
 * getBestScoreJson turn values into compact JSON strings, and the three parse methods read event
 * JSON into a new GameMessage. The same key constants serve both directions, so changing a key's
 * string value changes what is written and what is expected. Each parser fills only the fields its
 * event carries and leaves the rest at a new GameMessage's values. A missing key or a wrongly
 * typed value ends in a JSONException from org.json rather than a default.
 */
package com.bradevik.bittersam.data.json;

import com.bradevik.bittersam.data.GameMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	public static final String WORLD_ID_KEY = "worldId";
	public static final String LEVEL_ID_KEY = "levelId";
	public static final String SOUND_ON_KEY = "soundOn";
	public static final String MUSIC_ON_KEY = "musicOn";
	public static final String AVAILABLE_HINTS_KEY = "availableHints";	
	public static final String BEST_SCORE_KEY = "bestScore";
	public static final String blueRopesUsedKey = "blueRopesUsed";
	public static final String collectedCrystalsKey = "collectedCrystals";
	public static final String collectedGoldKey = "collectedGold";
	public static final String crystalCountKey = "crystalCountKey";
	public static final String finishedWhileHoldingPigKey = "finishedWhileHoldingPig";
	public static final String finishedWithoutHitsKey = "finishedWithoutHits";
	public static final String finishedWithoutUsingAnvilKey = "finishedWithoutUsingAnvil";
	public static final String forceFieldUsedKey = "forceFieldUsed";
	public static final String goldCountKey = "goldCountKey";
	public static final String levelScoreKey = "levelScore";
	public static final String startReasonKey = "startReason";
	public static final String failureReasonKey = "failureReason";
	// ================================================
	// = Various constants for the JSON messages values.
	// ================================================
	public static final int START_REASON_UNDEFINED = 0;
	/**
	 * Values of the startReason field in game-start messages, copied into GameMessage.startReason
	 * unchanged.
	 */
	public static final int START_REASON_AFTER_FAILURE = 1;
	public static final int START_REASON_UI_RESTART = 2;
	public static final int START_REASON_UI_SKIP = 3;
	
	/**
	 * Values of the failureReason field in game-over messages; the parser copies the number as is,
	 * so a value outside 0 to 3 still reaches GameMessage.
	 */
	public static final int FAILURE_REASON_ROPE = 0;
	public static final int FAILURE_REASON_OBSTACLE = 1;
	public static final int FAILURE_REASON_CRUSH = 2;
	public static final int FAILURE_REASON_STUCK = 3;

	// ======================================================================
	// Outgoing JSON messages
	// ======================================================================

	public static String getStartGameJson(final int worldID, final int levelID, final boolean isMusicOn, final boolean isSoundOn, final int availableHints) throws JSONException {
		// Builds a five-key object; for world 2, level 5, music on, sound off and 3 hints the
		// result holds worldId 2, levelId 5, musicOn true, soundOn false and availableHints 3, in
		// whatever key order JSONObject emits.
		JSONObject jsonObject = new JSONObject();

		jsonObject.put(WORLD_ID_KEY, worldID); 
		jsonObject.put(LEVEL_ID_KEY, levelID);
		jsonObject.put(MUSIC_ON_KEY, isMusicOn);
		jsonObject.put(SOUND_ON_KEY, isSoundOn);
		jsonObject.put(AVAILABLE_HINTS_KEY, availableHints);
		
		return jsonObject.toString();
	}
	
	/**
	 * Wraps the score in a one-key object; for example, 1200 becomes an object with bestScore
	 * 1200.
	 */
	public static String getBestScoreJson(final int bestScore) throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put(BEST_SCORE_KEY, bestScore); 
		
		return jsonObject.toString();
	}

	// ======================================================================
	// Incoming GameMessage parsing
	// ======================================================================
	
	public static GameMessage parseLevelCompleteEventMessage(final String gameMessageStr) throws JSONException { 
		// Reads twelve fields of a level-complete event; the first absent or mistyped key throws
		// JSONException, so no partly filled message is returned.
		GameMessage msg = new GameMessage();
		JSONObject json = new JSONObject(gameMessageStr);

		msg.blueRopesUsed = json.getInt(blueRopesUsedKey);
		msg.collectedCrystals = json.getInt(collectedCrystalsKey);
		msg.collectedGold = json.getInt(collectedGoldKey);
		// The crystal and gold totals are looked up under the literal names crystalCount and
		// goldCount, not through the constants above.
		msg.crystalCount = json.getInt("crystalCount");
		msg.finishedWhileHoldingPig = json.getBoolean(finishedWhileHoldingPigKey);
		msg.finishedWithoutHits = json.getBoolean(finishedWithoutHitsKey);
		msg.finishedWithoutUsingAnvil = json.getBoolean(finishedWithoutUsingAnvilKey);
		msg.forceFieldUsed = json.getBoolean(forceFieldUsedKey);
		msg.goldCount = json.getInt("goldCount");
		msg.levelId = json.getInt(LEVEL_ID_KEY);
		msg.levelScore = json.getInt(levelScoreKey);
		msg.worldId = json.getInt(WORLD_ID_KEY);		 
		
		return msg;
	}	
	
	
	/**
	 * Reads only levelId, startReason and worldId; every other GameMessage field keeps its
	 * default.
	 */
	public static GameMessage parseGameStartEventMessage(final String gameMessageStr) throws JSONException { 
		GameMessage msg = new GameMessage();
		JSONObject json = new JSONObject(gameMessageStr);

		msg.levelId = json.getInt(LEVEL_ID_KEY);
		msg.startReason = json.getInt(startReasonKey);
		msg.worldId = json.getInt(WORLD_ID_KEY);		 
		
		return msg;
	}

	/**
	 * Same shape as the game-start parser, but reads failureReason in place of startReason.
	 */
	public static GameMessage parseGameOverEventMessage(final String gameMessageStr) throws JSONException { 
		GameMessage msg = new GameMessage();
		JSONObject json = new JSONObject(gameMessageStr);

		msg.levelId = json.getInt(LEVEL_ID_KEY);
		msg.failureReason = json.getInt(failureReasonKey);
		msg.worldId = json.getInt(WORLD_ID_KEY);		 
		
		return msg;
	}
	
}
