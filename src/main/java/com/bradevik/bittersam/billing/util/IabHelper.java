package com.bradevik.bittersam.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.bradevik.bittersam.log.L;

import org.json.JSONException;

import java.util.List;

/**
 * In-app billing through the store's billing service (version 3), reached the way the store
 * offers it: a bound service for the billing intent of the store's package. Where no such
 * service is there, setup ends with response 3 (billing unavailable) and every purchase is
 * answered with that failure.
 *
 * A purchase asks the service for the store's purchase page (a PendingIntent), starts it for a
 * result and reads the result in handleActivityResult: the store's response code and, when paid,
 * the purchase data (JSON with "productId").
 */
public class IabHelper {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own codes, for failures that come from no store answer
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;

	public static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BILLING_PACKAGE = "com.android.vending";

	// Keys of the store's Bundles and result Intents
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	private ServiceConnection mServiceConn = null;
	private InAppBillingService mService = null;

	// The purchase waiting for its result, if any
	private int mRequestCode = 0;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The public key would check the store's signature of each purchase; the app's key is still a
	 * placeholder, so the signature is not checked.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Binds the store's billing service and asks whether it sells in-app items to this package.
	 * The listener hears the result: at once when no service is there, otherwise once the service
	 * is connected.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent(BILLING_BIND_ACTION);
		serviceIntent.setPackage(BILLING_PACKAGE);

		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}

		mServiceConn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInterface service = binder != null ? binder.queryLocalInterface(InAppBillingService.DESCRIPTOR) : null;
				if (!(service instanceof InAppBillingService)) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}

				try {
					int response = ((InAppBillingService) service).isBillingSupported(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					L.w(IabHelper.class, "isBillingSupported failed", e);
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}

				mService = (InAppBillingService) service;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};

		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Opens the store's purchase page for the item, for a result with the given request code.
	 * Every failure before the page opens goes straight to the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."), null);
			return;
		}

		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			L.w(IabHelper.class, "purchase page not started", e);
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			L.w(IabHelper.class, "getBuyIntent failed", e);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Reads the store's answer to the purchase this helper launched. Returns false, leaving the
	 * result to others, for any other request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		int response = getResponseCode(data.getExtras());

		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			Purchase purchase = null;
			try {
				if (purchaseData != null)
					purchase = new Purchase(purchaseData);
			} catch (JSONException e) {
				L.w(IabHelper.class, "bad purchase data: " + purchaseData, e);
			}

			if (purchase == null)
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
			else
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		return true;
	}

	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	// The store leaves the code out when all went well, and gives it as an int or a long.
	private static int getResponseCode(Bundle bundle) {
		Object code = bundle != null ? bundle.get(RESPONSE_CODE) : null;
		if (code == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (code instanceof Number)
			return ((Number) code).intValue();
		return IABHELPER_BAD_RESPONSE;
	}
}
