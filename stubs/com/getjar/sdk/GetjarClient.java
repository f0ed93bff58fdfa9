package com.getjar.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for Getjar's client (GetjarClient of the Getjar SDK), a billing service that can't be
 * had here. It sends nothing anywhere. connect() reports connected; a voucher redemption is
 * answered with a failure status, never with goods.
 */
public class GetjarClient {

	private static final String TAG = "Getjar";

	/** The status every redemption is answered with. */
	public static final int STATUS_REDEEM_FAILED = 1;

	private final GetjarConnectionCallbacks mConnectionCallbacks;
	private volatile boolean mConnected = false;

	private GetjarClient(Builder builder) {
		mConnectionCallbacks = builder.mConnectionCallbacks;
	}

	/** Connects at once; the callbacks hear onConnected() on the main thread. */
	public void connect() {
		mConnected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "connected");
				if (mConnectionCallbacks != null)
					mConnectionCallbacks.onConnected();
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** An Intent for the purchase page of the product; no activity answers it here. */
	public Intent getPurchaseIntent(String productId, String productName, String productDescription, int amount) {
		Intent intent = new Intent("com.getjar.sdk.PURCHASE");
		intent.putExtra("getjar.product_id", productId);
		intent.putExtra("getjar.product_name", productName);
		intent.putExtra("getjar.product_description", productDescription);
		intent.putExtra("getjar.amount", amount);
		return intent;
	}

	public void redeemVoucher(String voucherToken, String developerPayload, OnGetjarVoucherRedeemedListener listener) {
		Log.d(TAG, "redeemVoucher: no billing service here, redemption failed");
		listener.onVoucherRedeemed(STATUS_REDEEM_FAILED, null);
	}

	public void confirmVoucher(String voucherToken) {
		Log.d(TAG, "confirmVoucher " + voucherToken);
	}

	public static class Builder {

		private final GetjarConnectionCallbacks mConnectionCallbacks;

		public Builder(String appKey, Context context, Intent intent, OnGetjarWorkFinishedListener workFinishedListener,
				GetjarConnectionCallbacks connectionCallbacks) {
			mConnectionCallbacks = connectionCallbacks;
		}

		public Builder setAccountPickerTitle(String title) {
			return this;
		}

		public GetjarClient create() {
			return new GetjarClient(this);
		}
	}
}
