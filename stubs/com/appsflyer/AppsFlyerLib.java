package com.appsflyer;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for AppsFlyer's install and event tracking SDK, a service that can't be had here. It
 * sends nothing anywhere and records nothing beyond a log line.
 */
public class AppsFlyerLib {

	private static final String TAG = "AppsFlyer";

	public static void setAppUserId(String userId) {
		Log.d(TAG, "user id set");
	}

	public static void setAppsFlyerKey(String key) {
		Log.d(TAG, "key set");
	}

	public static void sendTracking(Context context, String key) {
		Log.d(TAG, "tracking");
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.d(TAG, "event " + eventName + ": " + eventValue);
	}
}
