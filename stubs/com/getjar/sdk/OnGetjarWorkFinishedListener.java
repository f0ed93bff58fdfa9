package com.getjar.sdk;

import android.content.Intent;

/**
 * Stand-in for the Getjar SDK's background work listener (Getjar, a billing service that can't be
 * had here). The stand-in does no background work, so it never calls it.
 */
public interface OnGetjarWorkFinishedListener {

	void onWorkFinished(Intent resultsIntent);
}
