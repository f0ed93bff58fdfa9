package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (Play services can't be had here):
 * the services count as available.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** The stand-in reports no error a user could fix. */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}
