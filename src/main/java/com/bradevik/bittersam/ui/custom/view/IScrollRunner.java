/*
 * Callback with one method, through which implementers react to a scroll.
 */
package com.bradevik.bittersam.ui.custom.view;

public interface IScrollRunner {
	public void onScroll();
}
