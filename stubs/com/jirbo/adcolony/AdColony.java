package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for AdColony's video ad SDK, a service that can't be had here. Nothing is fetched or
 * sent: the zones given to configure are available at once, and every availability listener is
 * told so, also one added after configure.
 */
public class AdColony {

	private static final String TAG = "AdColony";

	private static final Set<String> sZones = new LinkedHashSet<String>();
	private static final List<AdColonyAdAvailabilityListener> sListeners = new ArrayList<AdColonyAdAvailabilityListener>();

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		Log.d(TAG, "configured");
		for (String zone : zoneIds) {
			sZones.add(zone);
			for (AdColonyAdAvailabilityListener listener : new ArrayList<AdColonyAdAvailabilityListener>(sListeners)) {
				listener.onAdColonyAdAvailabilityChange(true, zone);
			}
		}
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		sListeners.add(listener);
		for (String zone : new ArrayList<String>(sZones)) {
			listener.onAdColonyAdAvailabilityChange(true, zone);
		}
	}

	public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		sListeners.remove(listener);
	}

	public static void pause() {
		Log.d(TAG, "pause");
	}

	public static void resume(Activity activity) {
		Log.d(TAG, "resume");
	}

	static boolean isZoneAvailable(String zone) {
		return sZones.contains(zone);
	}
}
