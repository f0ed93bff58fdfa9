package com.getjar.sdk;

import android.content.Intent;

/**
 * Stand-in for the Getjar SDK's failed-connection result (Getjar, a billing service that can't be
 * had here). The stand-in client never fails to connect.
 */
public class GetjarConnectionResult {

	private final Intent mResolutionIntent;

	public GetjarConnectionResult(Intent resolutionIntent) {
		mResolutionIntent = resolutionIntent;
	}

	public boolean hasResolution() {
		return mResolutionIntent != null;
	}

	public Intent getResolutionIntent() {
		return mResolutionIntent;
	}
}
