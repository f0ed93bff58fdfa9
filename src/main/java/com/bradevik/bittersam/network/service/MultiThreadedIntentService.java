package com.bradevik.bittersam.network.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Like an IntentService, but the started intents are handled on a pool of
 * getMaximumNumberOfThreads() threads, so several requests run at once. The service stops itself
 * once no intent is queued or running.
 */
public abstract class MultiThreadedIntentService extends Service {

	private ExecutorService mThreadPool;
	private final Object mLock = new Object();
	private int mPendingCount = 0;
	private int mLastStartId = 0;

	/**
	 * Runs on a pool thread, once per started intent.
	 */
	protected abstract void onHandleIntent(Intent intent);

	protected abstract int getMaximumNumberOfThreads();

	@Override
	public void onCreate() {
		super.onCreate();
		mThreadPool = Executors.newFixedThreadPool(getMaximumNumberOfThreads());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		synchronized (mLock) {
			mPendingCount++;
			mLastStartId = startId;
		}
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					onHandleIntent(intent);
				} finally {
					onIntentDone();
				}
			}
		});
		// a killed service is not restarted; its requests are sent again by their callers
		return START_NOT_STICKY;
	}

	private void onIntentDone() {
		synchronized (mLock) {
			mPendingCount--;
			// Stops only if no start came after the last one counted, as stopSelf(startId) does.
			if (mPendingCount == 0) {
				stopSelf(mLastStartId);
			}
		}
	}

	@Override
	public void onDestroy() {
		// lets running intents finish
		mThreadPool.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
