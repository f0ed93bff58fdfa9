package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Flurry's analytics SDK, a service that can't be had here. It sends nothing
 * anywhere and records nothing beyond a log line.
 */
public class FlurryAgent {

	private static final String TAG = "Flurry";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}
}
