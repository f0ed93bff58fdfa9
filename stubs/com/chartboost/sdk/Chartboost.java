package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Chartboost's ad SDK (interstitials and the "more apps" page), a service that can't
 * be had here. Nothing is fetched, shown or sent: a show request asks the delegate whether it may
 * display, and if so reports the ad as shown and at once dismissed.
 */
public class Chartboost {

	private static final String TAG = "Chartboost";
	private static final String LOCATION = "Default";

	private static Chartboost sInstance = null;

	private ChartboostDelegate mDelegate = null;

	public static Chartboost sharedChartboost() {
		if (sInstance == null) {
			sInstance = new Chartboost();
		}
		return sInstance;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		mDelegate = delegate;
		Log.d(TAG, "onCreate");
	}

	public void onStart(Activity activity) {
		Log.d(TAG, "onStart");
	}

	public void startSession() {
		Log.d(TAG, "session started");
	}

	public void onStop(Activity activity) {
		Log.d(TAG, "onStop");
	}

	public void onDestroy(Activity activity) {
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Nothing is ever left on screen, so a back press is never taken here.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void showInterstitial() {
		if (mDelegate != null && mDelegate.shouldDisplayInterstitial(LOCATION)) {
			Log.d(TAG, "interstitial shown");
			mDelegate.didShowInterstitial(LOCATION);
			mDelegate.didDismissInterstitial(LOCATION);
		}
	}

	public void showMoreApps() {
		if (mDelegate != null && mDelegate.shouldDisplayMoreApps()) {
			Log.d(TAG, "more apps shown");
			mDelegate.didShowMoreApps();
			mDelegate.didDismissMoreApps();
		}
	}
}
