package com.bradevik.bittersam.push;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.analytics.AnalyticsManager;
import com.bradevik.bittersam.log.L;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registration state is static and shared by every caller in the process.
 */
public class PushHelper {
	private static GoogleCloudMessaging	 mGCM				= null;
	private static String				 mGCMRegID			= null;
	
	private static PushTokenEvent		 mCallback			= null;
	
	static AtomicInteger msgId = new AtomicInteger();

    public static void initPush(Context context, PushTokenEvent callback) {
    	// Replaced on every init; only the latest callback receives the token.
    	mCallback = callback;
    	
    	if (checkPlayServices(context)) {
    		mGCM = GoogleCloudMessaging.getInstance(context);
    		// Read here, but registration below runs regardless, so every init requests a new ID.
    		mGCMRegID = getRegistrationId(context);

    		registerInBackground(context);
    	}
    	else {
    		L.i(PushHelper.class, "No valid Google Play Services APK found.");
    	}
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private static String getRegistrationId(Context context) {
    	PersistentData prefs = PersistentData.from(context);
        String registrationId = prefs.getGCMRegistrationID();
        // An empty stored ID means this install has never registered.
        if (registrationId.isEmpty()) {
        	L.i(PushHelper.class, "Registration not found.");
            return "";
        }
        
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getGCMRegisteredAppVersion();
        int currentVersion = Globals.getAppVersion(context);
        // An ID stored under another app version counts as no registration.
        if (registeredVersion != currentVersion) {
        	L.i(PushHelper.class, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * Check the device to make sure it has the Google Play Services APK.
     * Logs when the device is not supported.
     */
    private static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Recoverable errors also return false, only without the log line.
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	L.i(PushHelper.class, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the persistent
     * storage.
     */
    private static void registerInBackground(final Context context) {
        // GCM registration blocks on the network, so it runs off the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Creates the instance if initPush did not.
                    if (mGCM == null) {
                        mGCM = GoogleCloudMessaging.getInstance(context);
                    }
                    mGCMRegID = mGCM.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + mGCMRegID;

                    // Persist the registration ID
                    storeRegistrationId(context, mGCMRegID);
                    
                    // update the server
                    AnalyticsManager.updatePushToken(context, mGCMRegID);
                    
                    // notify
                    if (mCallback != null) {
                    	mCallback.onPushTokenSuccess(mGCMRegID);
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);

    }

    // Send an upstream message.
    public static void sendTestPush() {
        // Needs mGCM set by initPush; each send gets the next id from the counter, e.g. 1, 2, 3
        // within one process.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    Bundle data = new Bundle();
                    data.putString("my_message", "Hello World");
                    data.putString("my_action",
                            "com.google.android.gcm.demo.app.ECHO_NOW");
                    String id = Integer.toString(msgId.incrementAndGet());
                    mGCM.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", id, data);
                    msg = "Sent message";
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }
    
    // *************************************************************************
    // Other
    // *************************************************************************
    protected static void storeRegistrationId(Context context, String registrationId) {
    	// The ID and app version are stored together so getRegistrationId can spot an app update.
    	PersistentData.from(context).setGCMRegistrationID(registrationId);
    	PersistentData.from(context).setGCMRegisteredAppVersion(Globals.getAppVersion(context));
    }
    
    
    // *************************************************************************
    // Callbacks
    // *************************************************************************
    public interface PushTokenEvent {
		/**
		 * Called on the background registration thread, not the main thread.
		 */
		public void onPushTokenSuccess(String pushToken);
	}
}
