package com.jirbo.adcolony;

import android.util.Log;

/**
 * Stand-in for AdColony's video ad (see AdColony in this folder). Nothing is played: in a
 * configured zone show() reports the ad started and then the attempt finished, shown; in any
 * other zone only the attempt finished, not shown.
 */
public class AdColonyVideoAd extends AdColonyAd {

	private final String mZone;
	private AdColonyAdListener mListener = null;

	public AdColonyVideoAd(String zoneId) {
		mZone = zoneId;
	}

	public AdColonyVideoAd withListener(AdColonyAdListener listener) {
		mListener = listener;
		return this;
	}

	public void show() {
		mShown = AdColony.isZoneAvailable(mZone);
		Log.d("AdColony", "video ad in zone " + mZone + (mShown ? " shown" : " not available"));
		if (mListener != null) {
			if (mShown) {
				mListener.onAdColonyAdStarted(this);
			}
			mListener.onAdColonyAdAttemptFinished(this);
		}
	}
}
