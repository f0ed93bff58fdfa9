package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for the Facebook SDK's app-event logger, for a service that can't be had here. It
 * records nothing beyond a log line.
 */
public class AppEventsLogger {

	private static final String TAG = "AppEventsLogger";

	AppEventsLogger() {
	}

	public static void activateApp(Context context) {
		Log.d(TAG, "activateApp");
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		Log.d(TAG, "purchase " + purchaseAmount + " " + currency);
	}

	public void logEvent(String eventName, Bundle parameters) {
		Log.d(TAG, "event " + eventName + " " + parameters);
	}
}
