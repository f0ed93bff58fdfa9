package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's login session, a sign-in service that can't be had here.
 * Nothing is sent anywhere: opening a session for reading opens it on the device, with an access
 * token made here and the read permissions asked for, and tells the open request's callback
 * OPENING and then OPENED. That callback stays on the session until removed.
 */
public class Session {

	private static final String TAG = "FacebookSession";

	private static Session sActiveSession = null;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken = "";
	private List<String> mPermissions = Collections.emptyList();
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {

		private List<String> mPermissions = Collections.emptyList();
		private StatusCallback mCallback = null;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(String... permissions) {
			mPermissions = new ArrayList<String>(Arrays.asList(permissions));
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public void openForRead(OpenRequest openRequest) {
		if (openRequest.mCallback != null) {
			mCallbacks.add(openRequest.mCallback);
		}
		setState(SessionState.OPENING);
		mAccessToken = UUID.randomUUID().toString().replace("-", "");
		mPermissions = Collections.unmodifiableList(openRequest.mPermissions);
		setState(SessionState.OPENED);
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	/**
	 * Nothing closes a session here.
	 */
	public boolean isClosed() {
		return false;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	private void setState(SessionState state) {
		mState = state;
		Log.d(TAG, "session " + state);
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, state, null);
		}
	}
}
