package com.bradevik.bittersam.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM intents and hands each one to PushService, holding a wake lock until the service
 * releases it with completeWakefulIntent.
 */
public class PushReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The GCM intent itself goes on to PushService, extras and all.
		intent.setComponent(new ComponentName(context, PushService.class));
		startWakefulService(context, intent);
	}
}
