package com.getjar.sdk;

/**
 * Stand-in for the Getjar SDK's connection callbacks (Getjar, a billing service that can't be had
 * here).
 */
public interface GetjarConnectionCallbacks {

	void onConnected();

	void onConnectionFailed(GetjarConnectionResult result);
}
