package com.bradevik.bittersam.billing.util;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The two calls IabHelper makes on the store's in-app billing service. IabHelper binds the
 * service and finds this interface as the binder's local interface under DESCRIPTOR; the store's
 * own AIDL proxy is not part of this project, so a store in another process is not reached.
 */
public interface InAppBillingService extends IInterface {

	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	/** 0 when the store sells items of this type to the package. */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * A Bundle with the response code under IabHelper.RESPONSE_CODE and, when it is 0, the
	 * PendingIntent of the store's purchase page under IabHelper.RESPONSE_BUY_INTENT.
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;
}
