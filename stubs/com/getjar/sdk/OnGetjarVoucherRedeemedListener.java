package com.getjar.sdk;

/**
 * Stand-in for the Getjar SDK's voucher redemption listener (Getjar, a billing service that can't
 * be had here). Status 0 is a redeemed voucher.
 */
public interface OnGetjarVoucherRedeemedListener {

	void onVoucherRedeemed(int statusCode, GetjarVoucherRedeemedResult voucherRedeemedResult);
}
