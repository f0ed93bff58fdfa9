package com.bradevik.bittersam.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its purchase data, JSON text naming the bought product
 * under "productId".
 */
public class Purchase {

	private final String mSku;

	public Purchase(String purchaseData) throws JSONException {
		mSku = new JSONObject(purchaseData).getString("productId");
	}

	public String getSku() {
		return mSku;
	}
}
