/*
 * Connects an activity to a Getjar client and turns completed purchases into unlocked content.
 * Intents whose boolean extra "getjar" is true can come from onCreate, onNewIntent, a successful
 * purchase result, or the client's background listener. Each one is queued once, and the queue is
 * drained on a shared single-thread executor only while the client is connected. A redeem_voucher
 * intent starts voucher redemption. Its callback moves to the UI thread, grants goods once per
 * voucher token, and confirms the voucher. A product cached before the purchase page opens lets
 * the purchase resume after a reconnect or an earn_notification intent.
 */
package com.bradevik.bittersam.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.getjar.sdk.GetjarClient;
import com.getjar.sdk.GetjarConnectionCallbacks;
import com.getjar.sdk.GetjarConnectionResult;
import com.getjar.sdk.GetjarVoucherRedeemedResult;
import com.getjar.sdk.OnGetjarVoucherRedeemedListener;
import com.getjar.sdk.OnGetjarWorkFinishedListener;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.data.product.ProductManager;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.thirdparty.getjar.GetjarIntentWrapper;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public abstract class BaseThirdPartyClientActivity extends BaseClientActivity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. One is for
	 * the purchase page, the other for the resolution activity launched after a failed connection.
	 */
	static final int REQUEST_PURCHASE = 2;
	static final int REQUEST_ENSURE_USER = 1;

	/**
	 * Held for the whole drain loop, so only one drain of mReceivedIntents runs at a time.
	 */
	private final Object mProcessIntentsLock = new Object();
	private GetjarClient mGetjar;

	/**
	 * Set by onConnectionFailed when the failure has a resolution. showPurchasePage launches it
	 * once in place of the purchase page, then clears it.
	 */
	private Intent mPendingResolutionIntent = null;
	/**
	 * Intents waiting for a connection. contains() compares with equals, so whether two intents
	 * count as duplicates depends on GetjarIntentWrapper.
	 */
	private LinkedBlockingQueue<GetjarIntentWrapper> mReceivedIntents = new LinkedBlockingQueue<GetjarIntentWrapper>();
	/**
	 * Voucher tokens already granted by this instance. It lives only in memory, so a new instance
	 * starts with it empty.
	 */
	private ConcurrentLinkedQueue<String> mRedeemedVouchers = new ConcurrentLinkedQueue<String>();
	/**
	 * Static, so every instance of every subclass shares one worker thread, and their drains run
	 * one after another.
	 */
	private static final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

	/**
	 * Results of background client work go through the same queue as delivered intents.
	 */
	private OnGetjarWorkFinishedListener mBackgroundListener = new OnGetjarWorkFinishedListener() {

		@Override
		public void onWorkFinished(Intent resultsIntent) {
			enqueueGetjarIntent(resultsIntent);
		}
	};

	private OnGetjarVoucherRedeemedListener redeemListener = new OnGetjarVoucherRedeemedListener() {
		@Override
		public void onVoucherRedeemed(final int statusCode, final GetjarVoucherRedeemedResult voucherRedeemedResult) {

			L.d(BaseThirdPartyClientActivity.class, String.format(Locale.US, "onVoucherRedeemed() statusCode:%1$d",
					statusCode));

			// All handling is posted to the UI thread, where the Toasts are shown and
			// provideGoodsToUser is called.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Status 0 means success. The signed transaction data is parsed as JSON,
						// and its voucher_token decides whether goods are granted. A missing key
						// throws here and is caught below.
						if (statusCode == 0) {
							JSONObject signedPayloadJson = new JSONObject(
									voucherRedeemedResult.getSignedTransactionData());
							String voucherToken = signedPayloadJson.getString("voucher_token");
							String message;

							// A known token is confirmed again but grants nothing, so within one
							// instance a voucher cannot unlock content twice.
							if (mRedeemedVouchers.contains(voucherToken)) {
								mGetjar.confirmVoucher(voucherToken);
								message = String.format(Locale.US, "Voucher previously redeemed [%1$s]", voucherToken);
								Toast.makeText(BaseThirdPartyClientActivity.this, message, Toast.LENGTH_LONG).show();
								L.d(BaseThirdPartyClientActivity.class,
										String.format(Locale.US, "onVoucherRedeemed() %1$s", message));
							} else {
								// Goods are granted before the token is recorded and confirmed.
								provideGoodsToUser(signedPayloadJson);
								mRedeemedVouchers.add(voucherToken);
								mGetjar.confirmVoucher(voucherToken);
							}
						} else {
							String message;
							// 3: the voucher was already redeemed
							if (statusCode == 3)
								message = "Voucher Already Redeemed";
							else
								message = String.format(Locale.US, "Redeem failed (statusCode:%1$d)", statusCode);

							Toast.makeText(BaseThirdPartyClientActivity.this, message, Toast.LENGTH_LONG).show();
							L.d(BaseThirdPartyClientActivity.class,
									String.format(Locale.US, "onVoucherRedeemed() %1$s", message));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	private GetjarConnectionCallbacks mOnConnectionListener = new GetjarConnectionCallbacks() {
		@Override
		public void onConnected() {
			// On connect, any cached purchase is resumed first, then intents queued while
			// disconnected are drained.
			resumePendingPurchase();
			processReceivedIntents();
		}

		@Override
		public void onConnectionFailed(GetjarConnectionResult result) {
			L.e(BaseThirdPartyClientActivity.class, "onConnectionfailed");
			// Without a resolution nothing is kept, and showPurchasePage opens the purchase intent
			// directly.
			if (result.hasResolution())
				mPendingResolutionIntent = result.getResolutionIntent();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGetjar = new GetjarClient.Builder("YOUR_GETJAR_APP_KEY", this, getIntent(),
				mBackgroundListener, mOnConnectionListener).setAccountPickerTitle(getString(R.string.getjar_pick_account))
				.create();

		// The launch intent is queued as well. It is drained only once connected, because
		// processReceivedIntents checks isConnected.
		enqueueGetjarIntent(getIntent());
	}

	@Override
	protected void onStart() {
		// Connects on every start. The connect callback then drains whatever was queued in the
		// meantime.
		mGetjar.connect();

		super.onStart();
	}

	private void enqueueGetjarIntent(Intent intent) {
		// Only flagged intents are queued, but a drain is tried either way, so any call also
		// flushes earlier items once connected.
		if (intent.getBooleanExtra("getjar", false)) {
			GetjarIntentWrapper wrappedIntent = new GetjarIntentWrapper(intent);

			if (!mReceivedIntents.contains(wrappedIntent))
				mReceivedIntents.add(wrappedIntent);
		}

		processReceivedIntents();
	}

	/**
	 * Does nothing while disconnected; items stay queued until onConnected calls this again.
	 */
	private void processReceivedIntents() {
		if (mGetjar.isConnected()) {
			mExecutorService.execute(new Runnable() {

				@Override
				public void run() {
					synchronized (mProcessIntentsLock) {
						while (!mReceivedIntents.isEmpty()) {
							// Each item is removed before it is handled, so an item with an empty
							// or unrecognised type is dropped for good.
							Intent nextIntent = mReceivedIntents.remove().getIntent();
							String getjar_intent_type = nextIntent.getStringExtra("getjar.intent.type");

							if (!TextUtils.isEmpty(getjar_intent_type)) {
								if ("redeem_voucher".equals(getjar_intent_type)) {
									// if we have a redeem_voucher intent, redeem
									// the voucher and notify the user.
									String voucherToken = nextIntent.getStringExtra("getjar.voucher_token");
									String developerPayload = "A custom string typically used to identify your user and/or transaction";
									mGetjar.redeemVoucher(voucherToken, developerPayload, redeemListener);

									L.d(BaseThirdPartyClientActivity.class, String.format(Locale.US,
											"GetjarClient.redeemVoucher() called [%1$s]", voucherToken));
								} else if ("earn_notification".equals(nextIntent.getStringExtra("getjar.intent.type")))
									resumePendingPurchase();
							}
						}
					}
				}
			});
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		L.d(BaseThirdPartyClientActivity.class, "onNewIntent()");
		// Covers intents delivered to an instance that is already running.
		enqueueGetjarIntent(intent);

		super.onNewIntent(intent);
	}

	/**
	 * Compares developer_product_id with the unlock-all-worlds product id. Any other id unlocks
	 * nothing but still clears the cached product. A missing key is logged and leaves the cache
	 * untouched.
	 */
	private void provideGoodsToUser(final JSONObject data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					final String productId = data.getString("developer_product_id");

					if (productId.equals(ProductManager.getUnlockAllWorldsProduct(getApplicationContext()).getID())) {
						unlockAllWorldsPurchased();
					}

					// Clear resumed product
					PersistentData.from(getApplicationContext()).deleteCachedProduct();
				} catch (Exception e) {
					L.e(BaseThirdPartyClientActivity.class, "provideGoodsToUser() failed", e);
				}
			}
		});
	}

	/**
	 * Implemented by subclasses to unlock content. It is called on the UI thread from
	 * provideGoodsToUser.
	 */
	abstract void unlockAllWorldsPurchased();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(BaseThirdPartyClientActivity.class, String.format(Locale.US,
				"onActivityResult() requestCode:%1$d resultCode:%2$d", requestCode, resultCode));

		// Any purchase result clears the cached product so the page is not reopened, and only
		// RESULT_OK data is queued for redemption. A resolution result just reconnects, and a
		// successful connection then resumes the cached purchase.
		switch (requestCode) {
		case REQUEST_PURCHASE:
			PersistentData.from(getApplicationContext()).deleteCachedProduct();

			if (resultCode == Activity.RESULT_OK)
				enqueueGetjarIntent(data);
			break;

		case REQUEST_ENSURE_USER:
			mGetjar.connect();
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	void showPurchasePage() {
		L.d(BaseThirdPartyClientActivity.class, "showPurchasePage");

		// The product is cached before anything is launched. If a resolution activity runs first,
		// resumePendingPurchase opens the purchase page once the connection succeeds.
		PersistentData.from(this.getApplicationContext()).cachedProduct(
				ProductManager.getUnlockAllWorldsProduct(this.getApplicationContext()));

		if (mPendingResolutionIntent != null) {
			startActivityForResult(mPendingResolutionIntent, REQUEST_ENSURE_USER);
			mPendingResolutionIntent = null;
		} else {
			ProductManager.GameProduct prod = ProductManager.getUnlockAllWorldsProduct(this.getApplicationContext());
			Intent purchaseIntent = mGetjar.getPurchaseIntent(prod.getID(), prod.getName(), prod.getDesc(),
					prod.getPrice());
			startActivityForResult(purchaseIntent, REQUEST_PURCHASE);
		}
	}

	/**
	 * Clears the cache after launching, so a later connect does not open the page a second time.
	 */
	private void resumePendingPurchase() {
		ProductManager.GameProduct product = PersistentData.from(getApplicationContext()).getCachedProduct();
		if (product != null) {
			Intent purchaseIntent = mGetjar.getPurchaseIntent(product.getID(), product.getName(), product.getDesc(),
					product.getPrice());
			startActivityForResult(purchaseIntent, REQUEST_PURCHASE);
			// Only resume and clear product purchase once
			PersistentData.from(getApplicationContext()).deleteCachedProduct();
		}
	}
}
