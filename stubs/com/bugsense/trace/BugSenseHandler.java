package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for BugSense's crash-report SDK, a service that can't be had here. It sends nothing
 * anywhere: reports only go to the log.
 */
public class BugSenseHandler {

	private static final String TAG = "BugSense";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void sendExceptionMessage(String level, String message, Exception e) {
		Log.w(TAG, level + ": " + message, e);
	}
}
