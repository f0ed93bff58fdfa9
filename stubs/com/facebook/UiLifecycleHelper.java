package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's activity lifecycle helper (see Session in this folder). The
 * stand-in session needs no lifecycle, so these calls keep nothing; the helper hands out an
 * app-event logger.
 */
public class UiLifecycleHelper {

	private final AppEventsLogger mAppEventsLogger = new AppEventsLogger();

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	public AppEventsLogger getAppEventsLogger() {
		return mAppEventsLogger;
	}
}
