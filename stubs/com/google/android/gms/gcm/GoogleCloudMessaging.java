package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client (Play services can't be had here). It sends
 * nothing anywhere: register() gives a registration id it makes once for this install and keeps
 * in its own preferences file; send() only logs; getMessageType() reads the "message_type" extra
 * of a received intent, a plain message when there is none.
 */
public class GoogleCloudMessaging {

	private static final String TAG = "GCM";
	private static final String PREFS = "gcm_standin";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging sInstance = null;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	/** One instance per application. */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext())
			sInstance = new GoogleCloudMessaging(context);
		return sInstance;
	}

	/** The same id for every call in this install. */
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_REGISTRATION_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		Log.d(TAG, "registered, id " + id);
		return id;
	}

	public void send(String to, String msgId, Bundle data) throws IOException {
		Log.d(TAG, "send " + msgId + " to " + to + " (not sent anywhere)");
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
