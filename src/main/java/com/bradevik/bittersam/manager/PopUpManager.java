/*
 * Decides when counter-based pop-ups fire, using PopUp records stored through DatabaseHelper and
 * keyed by type. updateFromJSON creates or updates those records from a JSON array. Each check
 * loads the record for its type, increments the counter, and when isShowtime holds it resets the
 * counter and triggers the pop-up. Home and level-end checks run on a background thread and hand
 * AdsManager.showInterstitial to the UI thread, while the login check runs synchronously and
 * returns its answer.
 */
package com.bradevik.bittersam.manager;

import android.content.Context;

import com.bradevik.bittersam.data.PopUp;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.ui.activity.MainActivity;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

public class PopUpManager {
	public static final String POPUP_TYPE_INTERSTITIAL_LOGIN = "login_prompt";
	public static final String POPUP_TYPE_INTERSTITIAL_HOME = "interstitial_home";
	public static final String POPUP_TYPE_INTERSTITIAL_LEVEL_END = "interstitial_game_end";
	
	private static PopUpManager mInstance = null;
	
	/**
	 * The context is not kept; the instance has no fields.
	 */
	private PopUpManager(Context context) {
	}

	public static PopUpManager from(Context context) {
		if (mInstance == null) {
			mInstance = new PopUpManager(context);
		}
		return mInstance;
	}

	/**
	 * An empty array writes nothing; a JSONException at element i stops the loop, leaving the
	 * elements before i already written.
	 */
	public void updateFromJSON(DatabaseHelper helper, JSONArray jsonArr) throws JSONException {
		for (int i = 0; i < jsonArr.length(); i++) {
			//works both for creation and updating for potentially existing popup.
			helper.updateOrCreatePopUpByType(jsonArr.getJSONObject(i));
		}
	}
	
	/**
	 * Clears the singleton so the next from call builds a new instance.
	 */
	public void close() {
		mInstance = null;
	}
	
	public void showHomeScreenInterstitialIfPossible(MainActivity activity) {
		showInterstitialIfPossible(POPUP_TYPE_INTERSTITIAL_HOME, 
									activity.getHelper(), 
									activity);
	}
	
	public void showEndOfLevelScreenInterstitialIfPossible(MainActivity activity) {
		showInterstitialIfPossible(POPUP_TYPE_INTERSTITIAL_LEVEL_END, 
									activity.getHelper(), 
									activity);
	}
	
	
	private void showInterstitialIfPossible(final String popupType, 
											final DatabaseHelper dbHelper, 
											final MainActivity mainActivity) {
		// A new thread per call keeps database access off the caller's thread. Failures are only
		// logged, and showInterstitial is handed to the UI thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					PopUp popUp = getPopUpByType(dbHelper, popupType);
					if (popUp != null) {
						// The counter grows on every check whether or not it fires; reset runs
						// only when isShowtime is true, before the ad is posted.
						popUp.increment(dbHelper);
						if (popUp.isShowtime()) {
							popUp.reset(dbHelper);
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									// AdsManager still picks the provider and may suppress the ad
									// through its own display gate.
									AdsManager.from(mainActivity).showInterstitial();
								}
							});
							L.d(PopUpManager.class, "should show interstitial type: " + popupType);
						}
					}	
				} catch (Exception e) {
					L.w(PopUpManager.class, "showInterstitialIfPossible failed for type: " + popupType, e);
				}
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread, unlike the interstitial checks; a missing record or any
	 * exception yields false, and a true result has already reset the counter.
	 */
	public boolean shouldDisplayLoginPrompt(MainActivity activity) {
		try {
			DatabaseHelper dbHelper = activity.getHelper();
			PopUp popUp = getPopUpByType(dbHelper, POPUP_TYPE_INTERSTITIAL_LOGIN);
			if (popUp != null) {
				popUp.increment(dbHelper);
				if (popUp.isShowtime()) {
					popUp.reset(dbHelper);
					L.d(PopUpManager.class, "should show interstitial type: " + POPUP_TYPE_INTERSTITIAL_LOGIN);
					return true;
				}	
			}
		} catch (Exception e) {
			L.w(PopUpManager.class, "shouldDisplayLoginPrompt failed for type: " + POPUP_TYPE_INTERSTITIAL_LOGIN, e);
		}
		return false;
	}
	
	private PopUp getPopUpByType(DatabaseHelper dbHelper, String popUpType) throws SQLException {
		return dbHelper.getPopUpByType(popUpType);
	}
}
