package com.bradevik.bittersam.network.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.network.service.RequestService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Sends requests to a {@link RequestService} and hands the outcome of each to its listeners, on the
 * main thread. It knows which requests are still running, so a listener can detach (e.g. while its
 * activity is paused) and attach again, and it keeps the last outcome of every finished request so
 * that a listener which missed it can have it delivered later.
 */
public abstract class RequestManager {

	/**
	 * Receives the outcome of a request, on the main thread.
	 */
	public interface RequestListener {
		public void onRequestFinished(Request request, Bundle resultData);

		/**
		 * @param statusCode the HTTP status, or ConnectionException.NO_RESPONSE
		 */
		public void onRequestConnectionError(Request request, int statusCode);

		public void onRequestDataError(Request request);

		public void onRequestCustomError(Request request, Bundle resultData);
	}

	/**
	 * The outcome of a finished request: RequestService's result code and bundle.
	 */
	private static final class Result {
		final int resultCode;
		final Bundle resultData;

		Result(int resultCode, Bundle resultData) {
			this.resultCode = resultCode;
			this.resultData = resultData;
		}
	}

	private final Context mContext;
	private final Class<? extends RequestService> mRequestService;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Object mLock = new Object();
	// running requests and the listeners attached to each
	private final HashMap<Request, Set<RequestListener>> mRequestsInProgress = new HashMap<Request, Set<RequestListener>>();
	// last outcome of each finished request
	private final HashMap<Request, Result> mCachedResults = new HashMap<Request, Result>();

	protected RequestManager(Context context, Class<? extends RequestService> requestService) {
		mContext = context.getApplicationContext();
		mRequestService = requestService;
	}

	/**
	 * Starts the request service with the request, and attaches the listener to it. An equal
	 * request that is still running is not started again: the listener joins it.
	 */
	public void execute(Request request, RequestListener listener) {
		synchronized (mLock) {
			Set<RequestListener> listeners = mRequestsInProgress.get(request);
			if (listeners != null) {
				if (listener != null) {
					listeners.add(listener);
				}
				L.d(RequestManager.class, "already in progress: " + request);
				return;
			}
			listeners = new LinkedHashSet<RequestListener>();
			if (listener != null) {
				listeners.add(listener);
			}
			mRequestsInProgress.put(request, listeners);
		}

		Intent intent = new Intent(mContext, mRequestService);
		intent.putExtra(RequestService.INTENT_EXTRA_REQUEST, request);
		intent.putExtra(RequestService.INTENT_EXTRA_RECEIVER, new RequestReceiver(request));
		mContext.startService(intent);
	}

	public boolean isRequestInProgress(Request request) {
		synchronized (mLock) {
			return mRequestsInProgress.containsKey(request);
		}
	}

	/**
	 * Attaches the listener to the request if it is still running; otherwise does nothing (see
	 * {@link #callListenerWithCachedData}).
	 */
	public void addRequestListener(RequestListener listener, Request request) {
		synchronized (mLock) {
			Set<RequestListener> listeners = mRequestsInProgress.get(request);
			if (listeners != null) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Detaches the listener from every running request. Their outcomes are still cached.
	 */
	public void removeRequestListener(RequestListener listener) {
		synchronized (mLock) {
			for (Set<RequestListener> listeners : mRequestsInProgress.values()) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Gives the listener the last outcome of the finished request, if there is one. The call is
	 * posted to the main thread rather than made at once, so a listener may change its own request
	 * list while it walks that list asking for cached outcomes.
	 */
	public void callListenerWithCachedData(final RequestListener listener, final Request request) {
		final Result result;
		synchronized (mLock) {
			result = mCachedResults.get(request);
		}
		if (result == null) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				deliver(listener, request, result);
			}
		});
	}

	/**
	 * Called on the main thread when the service sends the request's outcome.
	 */
	private void onRequestResult(Request request, int resultCode, Bundle resultData) {
		Result result = new Result(resultCode, resultData);
		ArrayList<RequestListener> listeners;
		synchronized (mLock) {
			Set<RequestListener> attached = mRequestsInProgress.remove(request);
			listeners = attached != null ? new ArrayList<RequestListener>(attached) : new ArrayList<RequestListener>();
			mCachedResults.put(request, result);
		}
		L.d(RequestManager.class, "finished: " + request + " result code: " + resultCode + ", " + listeners.size() + " listener(s)");
		// copied first: a listener may execute or detach while being called
		for (RequestListener listener : listeners) {
			deliver(listener, request, result);
		}
	}

	private static void deliver(RequestListener listener, Request request, Result result) {
		if (result.resultCode != RequestService.ERROR_CODE) {
			listener.onRequestFinished(request, result.resultData);
			return;
		}
		switch (result.resultData.getInt(RequestService.RESULT_ERROR_KIND)) {
			case RequestService.ERROR_KIND_CONNECTION:
				listener.onRequestConnectionError(request, result.resultData.getInt(RequestService.RESULT_CONNECTION_STATUS_CODE));
				break;
			case RequestService.ERROR_KIND_CUSTOM:
				listener.onRequestCustomError(request, result.resultData);
				break;
			default:
				listener.onRequestDataError(request);
				break;
		}
	}

	/**
	 * Turns the service's result for one request into the listener calls, on the main thread.
	 */
	private final class RequestReceiver extends ResultReceiver {
		private final Request mRequest;

		RequestReceiver(Request request) {
			super(mMainHandler);
			mRequest = request;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			onRequestResult(mRequest, resultCode, resultData);
		}
	}
}
