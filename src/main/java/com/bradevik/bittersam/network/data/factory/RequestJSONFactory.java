/*
 * Builds the form parameter lists sent as POST bodies by the network operations. Each public
 * builder starts from buildPostObject(), which creates a new list holding the API key and then the
 * secret, and then appends its own request-specific pairs. Every list therefore carries the
 * credentials first, and no list is shared between calls.
 */
package com.bradevik.bittersam.network.data.factory;

import android.content.Context;
import android.os.Build;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.network.config.WSConfig;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public final class RequestJSONFactory {

	private RequestJSONFactory() {
		// Utility class should not have public constructor
	}

	private static ArrayList<BasicNameValuePair> buildPostObject() {
		ArrayList<BasicNameValuePair> parameterList = new ArrayList<BasicNameValuePair>();
		parameterList.add(new BasicNameValuePair("API_KEY", WSConfig.API_KEY));
		parameterList.add(new BasicNameValuePair("API_SECRET", WSConfig.API_SECRET));

		return parameterList;
	}

	/**
	 * @return the parameters to post to the server
	 */
	public static ArrayList<BasicNameValuePair> buildUpdateFacebookDataObject(String deviceID, String facebookToken) {
		ArrayList<BasicNameValuePair> parameterList = buildPostObject();
		parameterList.add(new BasicNameValuePair("Device[udid]", deviceID));
		parameterList.add(new BasicNameValuePair("User[fb_token]", facebookToken));

		return parameterList;
	}

	/**
	 * @return the parameters to post to the server
	 */
	public static ArrayList<BasicNameValuePair> buildRegisterObject(Context context, String deviceID) {
		String appVersion;
		try {
			// Only a RuntimeException from the version lookup is caught; it is logged and the
			// value falls back to "unknown" so registration still sends a Client[version] pair.
			appVersion = Globals.getAppVersionName(context);
		} catch (RuntimeException e) {
			L.e(RequestJSONFactory.class, "error getting app version", e);
			appVersion = "unknown";
		}
		ArrayList<BasicNameValuePair> parameterList = buildPostObject();

		parameterList.add(new BasicNameValuePair("Device[udid]", deviceID));
		parameterList.add(new BasicNameValuePair("Device[os]", "Android"));
		parameterList.add(new BasicNameValuePair("Device[version]", Build.VERSION.RELEASE));
		parameterList.add(new BasicNameValuePair("Client[version]", appVersion));

		return parameterList;
	}

	/**
	 * @return the parameters to post to the server
	 */
	public static ArrayList<BasicNameValuePair> buildUpdatePushTokenObject(Context context, String pushToken) {

		// Only the token goes in the body; UpdatePushTokenOperation puts the device ID into the
		// URL path instead.
		ArrayList<BasicNameValuePair> parameterList = buildPostObject();

		parameterList.add(new BasicNameValuePair("Device[push_token]", pushToken));

		return parameterList;
	}
}
