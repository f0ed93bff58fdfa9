package com.jirbo.adcolony;

/**
 * Stand-in for AdColony's ad (see AdColony in this folder): tells whether the ad was shown.
 */
public class AdColonyAd {

	boolean mShown = false;

	public boolean shown() {
		return mShown;
	}
}
