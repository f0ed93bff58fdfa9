/*
 * Decides when frequency-capped pop-ups should appear: interstitial ads, a login prompt and video
 * ad offers. Each pop-up has a PopUp row, looked up by its type string through the activity's
 * DatabaseHelper. Each check increments that row's counter and, once isShowtime is true, resets it
 * and shows the ad or returns true. updateFromJSON creates or refreshes rows from server JSON.
 * State is static and shared: from creates the instance once and close clears it, so from must be
 * called again after close before anything that uses mMainActivity.
 */
package com.bradevik.bittersam.popup;

import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.ad.AdsManager;
import com.bradevik.bittersam.data.PopUp;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.ui.activity.MainActivity;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopUpManager {

	/**
	 * Both fields are static; later calls to from ignore their activity, so mMainActivity stays
	 * the first one until close.
	 */
	private static PopUpManager					mInstance		= null;
	private static MainActivity					mMainActivity	= null;

	public static final String					POPUP_TYPE_INTERSTITIAL_HOME = "interstitial_home";
	public static final String					POPUP_TYPE_INTERSTITIAL_LEVEL_END = "interstitial_game_end";
	public static final String					POPUP_TYPE_INTERSTITIAL_LOGIN = "login_prompt";
	public static final String					POPUP_TYPE_WATCH_VIDEO_LEVEL_FAILED = "watch_video_level_failed_count";
	public static final String					POPUP_TYPE_WATCH_VIDEO_LEVEL_PASSED = "watch_video_level_passed_count";
	


	private PopUpManager(MainActivity activity) {
		mMainActivity = activity;
	}


	// *************************************************************************
	// Singleton
	// *************************************************************************

	public static PopUpManager from(MainActivity activity) {
		// Lazy creation is not synchronized, so concurrent first calls could each build an
		// instance.
		if (null == mInstance) {
			mInstance = new PopUpManager(activity);
		}

		return mInstance;
	}

	/**
	 * Elements are applied one by one; a non-object element throws JSONException after earlier
	 * elements have already been written.
	 */
	public void updateFromJSON(DatabaseHelper dbHelper, JSONArray jPopUps) throws JSONException {

		for (int i = 0; i < jPopUps.length(); i++) {
			JSONObject jPopUp = jPopUps.getJSONObject(i);
			dbHelper.updateOrCreatePopUpByType(jPopUp);
		}
	}


	/**
	 * After this, methods that use mMainActivity hit a null; the ones wrapped in catch blocks log
	 * it and do nothing.
	 */
	public void close() {
		mInstance = null;
		mMainActivity = null;
	}

	// *************************************************************************
    // Interstitials
    // *************************************************************************
	public void showHomeScreenInterstitialIfPossible() {
		showInterstitialIfPossible(POPUP_TYPE_INTERSTITIAL_HOME);
	}

	public void showEndOfLevelScreenInterstitialIfPossible() {
		showInterstitialIfPossible(POPUP_TYPE_INTERSTITIAL_LEVEL_END);
	}



	private void showInterstitialIfPossible(final String popupType) {
		// Work runs on a new thread; any exception is logged and swallowed there. Only the ad
		// itself is shown on the UI thread.
		new Thread(new Runnable() {
    		public void run() {
    			try {
    				String source, reason;
    				// Any type other than the home one is treated as end of level.
    				if (popupType.equals(POPUP_TYPE_INTERSTITIAL_HOME)) {
        				source = "home_screen";
        				reason = "home_screen_shown";
        			}
    				else {
    					source = "end_of_level_screen";
    					reason = "end_of_level";
    				}
    				
    				// When Configs.isChan() is true, the counter is skipped entirely and the ad is
    				// shown on every call.
    				if (Configs.isChan()) {
    					showInterstitialOnUiThread(source, reason);
                    } else {
                    	DatabaseHelper dbHelper = mMainActivity.getHelper();
                    	
	    				PopUp popUp = getPopUpByType(dbHelper, popupType);
	    				if (popUp != null) {
	    					popUp.increment(dbHelper);
	    					if (popUp.isShowtime()) {
	    						// The counter is reset before the ad is requested, so the count
	    						// restarts even if showing the ad fails.
	    						popUp.reset(dbHelper);
	    						showInterstitialOnUiThread(source, reason);
	    						L.d(PopUpManager.class, "should show interstitial type: " + popupType);
	    					}
	    				}
                    }
    			}
    			catch (Exception exc) {
    				L.w(PopUpManager.class, "showInterstitialIfPossible failed for type: " + popupType, exc);
    			}
    		}
		}).start();
	}
	
	
	private void showInterstitialOnUiThread(final String source, final String reason) {
		// The local copy makes the runnable use the activity read now, even if close clears the
		// static field before it runs.
		final MainActivity activity = mMainActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AdsManager.from(activity).showInterstitial(source, reason);
			}
		});
	}

	// *************************************************************************
    // Login Prompts
    // *************************************************************************
	public boolean shouldDisplayLoginPrompt() {
		// Unlike the interstitials, this runs the database work synchronously on the caller's
		// thread.
		try {
			DatabaseHelper dbHelper = mMainActivity.getHelper();

			// No row for this type means no counting and no prompt.
			PopUp popUp = getPopUpByType(dbHelper, POPUP_TYPE_INTERSTITIAL_LOGIN);
			if (popUp != null) {
    			popUp.increment(dbHelper);
    			if (popUp.isShowtime()) {
    				popUp.reset(dbHelper);

    				L.d(PopUpManager.class, "should show interstitial type: " + POPUP_TYPE_INTERSTITIAL_LOGIN);
    				
    				// display the prompt
    				return true;
    			}
			}
		}
		catch (Exception exc) {
			L.w(PopUpManager.class, "shouldDisplayLoginPrompt failed for type: " + POPUP_TYPE_INTERSTITIAL_LOGIN, exc);
		}
		
		return false;
	}


	// *************************************************************************
    // Video Ads
    // *************************************************************************
	public boolean shouldDisplayVideoForLevelFailed() {
		return shouldDisplayVideoAd(POPUP_TYPE_WATCH_VIDEO_LEVEL_FAILED);
	}
	
	/**
	 * Lets the caller restart the count without a video having been offered.
	 */
	public void resetVideoForLevelFailed() {
		resetByType(POPUP_TYPE_WATCH_VIDEO_LEVEL_FAILED);
	}
	

	public boolean shouldDisplayVideoForLevelPassed() {
		return shouldDisplayVideoAd(POPUP_TYPE_WATCH_VIDEO_LEVEL_PASSED);
	}
	
	public void resetVideoForLevelPassed() {
		resetByType(POPUP_TYPE_WATCH_VIDEO_LEVEL_PASSED);
	}
	
	/**
	 * Same increment, check and reset cycle as the login prompt; any database or lookup error
	 * yields false.
	 */
	private boolean shouldDisplayVideoAd(final String type) {
		try {
			DatabaseHelper dbHelper = mMainActivity.getHelper();

			PopUp popUp = getPopUpByType(dbHelper, type);
			if (popUp != null) {
    			popUp.increment(dbHelper);
    			if (popUp.isShowtime()) {
    				popUp.reset(dbHelper);

    				L.d(PopUpManager.class, "should show video ad for type: " + type);
    				
    				// display the video ad
    				return true;
    			}
			}
		}
		catch (Exception exc) {
			L.w(PopUpManager.class, "shouldDisplayVideoAd failed for type: " + type, exc);
		}
		
		return false;
	}
	
	private void resetByType(final String type) {
		try {
			DatabaseHelper dbHelper = mMainActivity.getHelper();

			PopUp popUp = getPopUpByType(dbHelper, type);
			if (popUp != null) {
				popUp.reset(dbHelper);
				L.d(PopUpManager.class, "reset show video ad for type: " + type);
			}
		}
		catch (Exception exc) {
			L.w(PopUpManager.class, "resetByType failed for type: " + type, exc);
		}
	}



	// *************************************************************************
    // DB
    // *************************************************************************
	private PopUp getPopUpByType(DatabaseHelper dbHelper, final String type) throws SQLException {
		// Passes the lookup through; the callers treat a null result as "never show".
		return dbHelper.getPopUpByType(type);
	}

	
}
