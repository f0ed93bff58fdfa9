package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics' EasyTracker, a service that can't be had here. It sends nothing
 * anywhere and records nothing beyond a log line.
 */
public class EasyTracker {

	private static final String TAG = "EasyTracker";

	private static EasyTracker sInstance = null;

	public static EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activity started: " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activity stopped: " + activity.getClass().getSimpleName());
	}
}
