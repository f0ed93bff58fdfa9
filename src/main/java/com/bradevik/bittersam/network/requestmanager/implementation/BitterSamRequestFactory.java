package com.bradevik.bittersam.network.requestmanager.implementation;

import com.bradevik.bittersam.network.data.operation.DownloadSliceOperation;
import com.bradevik.bittersam.network.data.operation.FetchGameDataOperation;
import com.bradevik.bittersam.network.data.operation.RegisterOperation;
import com.bradevik.bittersam.network.data.operation.UpdateFacebookDataOperation;
import com.bradevik.bittersam.network.data.operation.UpdatePushTokenOperation;
import com.bradevik.bittersam.network.requestmanager.Request;

/**
 * Factory for Bitter Sam's {@link Request} types
 */
public final class BitterSamRequestFactory
{
	/**
	 * Each factory method tags its Request with one of these types, so the values must stay
	 * distinct.
	 */
	public static final int		REQUEST_TYPE_REGISTER						= 0;

	public static final int		REQUEST_TYPE_FETCH_GAME_DATA				= 1;

	public static final int		REQUEST_TYPE_DOWNLOAD_SLICE					= 2;

	public static final int		REQUEST_TYPE_UPDATE_PUSH_TOKEN				= 3;

	public static final int		REQUEST_TYPE_UPDATE_FACEBOOK_DATA			= 4;

	public static final String	BUNDLE_EXTRA_PROFILE						= "com.bradevik.bittersam.extra.register.profile";
	
	public static final String	BUNDLE_EXTRA_CHANGE_TIMESTAMP				= "com.bradevik.bittersam.extra.register.change.timestamp";

	public static final String	BUNDLE_EXTRA_FULL_BODY						= "com.bradevik.bittersam.extra.fullBody";

	/**
	 * Static factory only; no instances.
	 */
	private BitterSamRequestFactory()
	{

	}

	/**
	 * @param deviceID
	 *            string identifying the device
	 * @param originalRequest
	 *            optional request to put into "original request" extra, can be null
	 * @return a request to register the device to the server
	 */
	public static Request register(final String deviceID, final Request originalRequest)
	{
		final Request request = new Request(REQUEST_TYPE_REGISTER);
		// Register, Facebook and push-token requests all use this same device-id key, so it can be
		// read the same way for any of them.
		request.put(RegisterOperation.PARAM_DEVICE_ID, deviceID);
		// With a null originalRequest the extra is left out entirely rather than stored as null.
		if (originalRequest != null)
		{
			request.put(RegisterOperation.PARAM_ORIGINAL_REQUEST, originalRequest);
		}
		return request;
	}

	/**
	 * 
	 * @param profileName
	 *            the user's profile name
	 * @return a request to fetch the game data from the server
	 */
	public static Request fetchGameData(final String profileName)
	{
		final Request request = new Request(REQUEST_TYPE_FETCH_GAME_DATA);
		request.put(FetchGameDataOperation.PARAM_PROFILE_NAME, profileName);
		return request;
	}

	/**
	 * @return a request to download a slice from the server
	 */
	public static Request downloadSlice(final String URL, final int worldNumber, final int levelNumber, final String filename, final String sliceName, final String timestamp)
	{
		// All six extras are put unconditionally, so null arguments are passed straight into the
		// request.
		final Request request = new Request(REQUEST_TYPE_DOWNLOAD_SLICE);
		request.put(DownloadSliceOperation.PARAM_URL, URL);
		request.put(DownloadSliceOperation.PARAM_SAVE_FILENAME, filename);
		// World and level numbers go in as ints while the rest are strings; read them back with
		// the matching type.
		request.put(DownloadSliceOperation.PARAM_WORLD_NUMBER, worldNumber);
		request.put(DownloadSliceOperation.PARAM_LEVEL_NUMBER, levelNumber);
		request.put(DownloadSliceOperation.PARAM_SLICE_NAME, sliceName);
		request.put(DownloadSliceOperation.PARAM_SLICE_TIMESTAMP, timestamp);
		return request;
	}

	/**
	 * 
	 * @param deviceID
	 *            string identifying the device
	 * @param facebookToken
	 *            the users accessToken
	 * @return a request to update the users facebook information
	 */
	public static Request updateFacebookData(final String deviceID, final String facebookToken)
	{
		final Request request = new Request(REQUEST_TYPE_UPDATE_FACEBOOK_DATA);
		request.put(UpdateFacebookDataOperation.PARAM_DEVICE_ID, deviceID);
		request.put(UpdateFacebookDataOperation.PARAM_FACEBOOK_TOKEN, facebookToken);
		return request;
	}
	
	/**
	 * 
	 * @param deviceID
	 *            string identifying the device
	 * @param pushToken
	 *            the push token
	 * @return a request to update the push token
	 */
	public static Request updatePushToken(final String deviceID, final String pushToken)
	{
		final Request request = new Request(REQUEST_TYPE_UPDATE_PUSH_TOKEN);
		request.put(UpdatePushTokenOperation.PARAM_DEVICE_ID, deviceID);
		request.put(UpdatePushTokenOperation.PARAM_PUSH_TOKEN, pushToken);
		return request;
	}
}
