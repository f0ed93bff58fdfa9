package com.getjar.sdk;

/**
 * Stand-in for the Getjar SDK's voucher redemption result (Getjar, a billing service that can't be
 * had here): the signed transaction data, JSON text.
 */
public class GetjarVoucherRedeemedResult {

	private final String mSignedTransactionData;

	public GetjarVoucherRedeemedResult(String signedTransactionData) {
		mSignedTransactionData = signedTransactionData;
	}

	public String getSignedTransactionData() {
		return mSignedTransactionData;
	}
}
