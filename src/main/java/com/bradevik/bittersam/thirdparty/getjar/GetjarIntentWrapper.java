package com.bradevik.bittersam.thirdparty.getjar;

import android.content.Intent;
import android.text.TextUtils;

/**
 * Wraps an Intent that carries Getjar extras. Two wrappers are equal when their intents match
 * (Intent.filterEquals) and carry the same Getjar extras, so a queue of wrappers can skip a
 * repeated intent.
 */
public class GetjarIntentWrapper {

	private static final String EXTRA_GETJAR = "getjar";
	private static final String EXTRA_INTENT_TYPE = "getjar.intent.type";
	private static final String EXTRA_VOUCHER_TOKEN = "getjar.voucher_token";

	private final Intent mIntent;

	public GetjarIntentWrapper(Intent intent) {
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof GetjarIntentWrapper))
			return false;

		Intent other = ((GetjarIntentWrapper) o).mIntent;
		return mIntent.filterEquals(other)
				&& mIntent.getBooleanExtra(EXTRA_GETJAR, false) == other.getBooleanExtra(EXTRA_GETJAR, false)
				&& TextUtils.equals(mIntent.getStringExtra(EXTRA_INTENT_TYPE), other.getStringExtra(EXTRA_INTENT_TYPE))
				&& TextUtils.equals(mIntent.getStringExtra(EXTRA_VOUCHER_TOKEN), other.getStringExtra(EXTRA_VOUCHER_TOKEN));
	}

	@Override
	public int hashCode() {
		String token = mIntent.getStringExtra(EXTRA_VOUCHER_TOKEN);
		return 31 * mIntent.filterHashCode() + (token != null ? token.hashCode() : 0);
	}
}
