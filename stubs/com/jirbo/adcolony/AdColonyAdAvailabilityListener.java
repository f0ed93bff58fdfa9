package com.jirbo.adcolony;

/**
 * Stand-in for AdColony's availability listener (see AdColony in this folder).
 */
public interface AdColonyAdAvailabilityListener {

	void onAdColonyAdAvailabilityChange(boolean available, String zone);
}
