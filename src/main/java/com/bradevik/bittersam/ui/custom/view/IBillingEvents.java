/*
 * Callback with one method, called for a click that asks to buy an unlock.
 */
package com.bradevik.bittersam.ui.custom.view;

public interface IBillingEvents {
	public void onPurchaseUnlockClickListener();
}
