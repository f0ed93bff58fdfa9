package com.jirbo.adcolony;

/**
 * Stand-in for AdColony's ad listener (see AdColony in this folder).
 */
public interface AdColonyAdListener {

	void onAdColonyAdStarted(AdColonyAd ad);

	void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
