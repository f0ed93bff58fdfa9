/*
 * Queues Google Play Games achievements and a leaderboard score until they can be sent, and
 * persists that queue as JSON through PersistentData. The constructor maps world IDs to
 * achievement IDs from string resources, then reloads any queue left over from an earlier session.
 * The report methods only change the in-memory queue, so saveLocal has to be called to persist it.
 * dispatchUnreported sends everything through a GamesClient, empties the queue and saves the empty
 * state.
 */
package com.bradevik.bittersam.gameservices;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.games.GamesClient;
import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.log.L;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccomplishmentsOutbox {

    private static final String JSON_KEY_ACHIEVEMENTS = "achievements";
    private static final String JSON_KEY_SCORE = "score";

    /**
     * True only when no achievement ID is queued and the score still holds the -1 sentinel that
     * means no score is pending.
     */
    boolean isEmpty() {
        return mAchievements.size() == 0 && mScore == -1;
    }

    private final SparseArray<String> mWorldUnlockAchievementMap = new SparseArray<String>();

    /**
     * A set, so reporting the same achievement twice queues it once.
     */
    private final Set<String> mAchievements = new HashSet<String>();
    private int mScore = -1;

    public AccomplishmentsOutbox(Context context) {
        mWorldUnlockAchievementMap.put(Configs.WORLD_ID_SOIL, context.getString(R.string.achievement_world_unlocked_soil));
        mWorldUnlockAchievementMap.put(Configs.WORLD_ID_STONE, context.getString(R.string.achievement_world_unlocked_stone));
        mWorldUnlockAchievementMap.put(Configs.WORLD_ID_OIL_DRILLING, context.getString(R.string.achievement_world_unlocked_oil_drilling));
        mWorldUnlockAchievementMap.put(Configs.WORLD_ID_DEEP_WATER, context.getString(R.string.achievement_world_unlocked_deep_water));

        loadLocal(context);
    }

    /**
     * Stores a shape like {"achievements":[...],"score":-1}; if building the JSON throws, the
     * error is logged and nothing is stored.
     */
    public void saveLocal(Context context) {
        JSONObject accomplishmentsJSON = new JSONObject();

        JSONArray achievementsJSON = new JSONArray();
        for (String achievement : mAchievements) {
            achievementsJSON.put(achievement);
        }

        try {
            accomplishmentsJSON.put(JSON_KEY_ACHIEVEMENTS, achievementsJSON);
            accomplishmentsJSON.put(JSON_KEY_SCORE, mScore);
            PersistentData.from(context).setUnreportedAccomplishments(
                    accomplishmentsJSON.toString());
        } catch (JSONException e) {
            L.w(AccomplishmentsOutbox.class, "saveLocal failed", e);
        }
    }

    /**
     * The queue is reset before parsing, so unreadable stored text leaves an empty queue with
     * score -1, and a null or absent key keeps its empty default.
     */
    private void loadLocal(Context context) {
        mAchievements.clear();
        mScore = -1;

        try {
            JSONObject accomplishmentsJSON = new JSONObject(PersistentData.from(context).
                    getUnreportedAccomplishments());

            if (!accomplishmentsJSON.isNull(JSON_KEY_ACHIEVEMENTS)) {
                JSONArray achievementsJSON = accomplishmentsJSON.getJSONArray(JSON_KEY_ACHIEVEMENTS);
                for (int i = 0; i < achievementsJSON.length(); ++i) {
                    mAchievements.add(achievementsJSON.getString(i));
                }
            }

            if (!accomplishmentsJSON.isNull(JSON_KEY_SCORE)) {
                mScore = accomplishmentsJSON.getInt(JSON_KEY_SCORE);
            }
        } catch (JSONException e) {
            L.w(AccomplishmentsOutbox.class, "loadLocal failed", e);
        }

    }

    public void dispatchUnreported(Context context, GamesClient gamesClient) {
        Iterator<String> i = mAchievements.iterator();
        while (i.hasNext()) {
            String element = i.next();
            gamesClient.unlockAchievement(element);
            // Removing through the iterator empties the set during the loop without a
            // ConcurrentModificationException.
            i.remove();
        }
        // Only positive scores are submitted, so the -1 sentinel is never sent; after submission
        // the score returns to -1.
        if (mScore > 0) {
            gamesClient.submitScore(context.getString(R.string.leaderboard_total_score), mScore);
            mScore = -1;
        }

        // Persists the emptied queue so that a restart does not reload and resend what was just
        // dispatched.
        saveLocal(context);
    }

    /**
     * Overwrites any queued score rather than keeping the larger one: reporting 120 and then 90
     * leaves 90 queued.
     */
    public void reportHighScore(int totalScore) {
        mScore = totalScore;
    }

    public void reportWorldUnlock(int worldID) {
        mAchievements.add( mWorldUnlockAchievementMap.get(worldID));
    }

    public void reportCrystalicious(Context context) {
        mAchievements.add(context.getString(R.string.achievement_crystalicious));
    }
}
