package com.bradevik.bittersam.network.requestmanager.implementation;

import android.content.Context;

import com.bradevik.bittersam.network.requestmanager.RequestManager;
import com.bradevik.bittersam.network.service.implementation.BitterSamRequestService;

/**
 * This is Bitter Sam's implementation of {@link RequestManager}
 */
public final class BitterSamRequestManager extends RequestManager
{
	private static BitterSamRequestManager	sInstance	= null;

	/**
	 * 
	 * @param context
	 *            type Context
	 * @return instance of type BitterSamRequestManager
	 */
	public static synchronized BitterSamRequestManager from(final Context context)
	{
		// Built once, on the first call; later calls ignore their context and share that instance.
		if (sInstance == null)
		{
			sInstance = new BitterSamRequestManager(context);
		}
		return sInstance;
	}

	private BitterSamRequestManager(final Context context)
	{
		// Ties this manager to BitterSamRequestService.
		super(context, BitterSamRequestService.class);
	}
}
