/*
 * Base for full-screen overlays that catch taps meant for views beneath them. On close, they
 * notify a listener and then detach from their parent.
 */
package com.bradevik.bittersam.ui.custom.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class AbstractActiveOverlay extends FrameLayout {

	public static interface IOverlayEvents {
		void onClosing(Object data);
	}

	protected IOverlayEvents mListener = null;
	/**
	 * Passed back unchanged to onClosing. Nothing in this class assigns it, so it stays null
	 * unless a subclass sets it.
	 */
	protected Object mListenerData = null;

	public AbstractActiveOverlay(Context context) {
		super(context);
		// Being clickable makes the overlay consume touches instead of letting them reach the
		// views below.
		setClickable(true);
	}

	public AbstractActiveOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public AbstractActiveOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}

	public abstract void startTimer();

	public void setListener(IOverlayEvents listener) {
		mListener = listener;
	}

	/**
	 * The listener is notified before removal. An overlay that has no parent still notifies its
	 * listener.
	 */
	public void close() {
		if (mListener != null)
			mListener.onClosing(mListenerData);

		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
			parent.removeView(this);

		System.gc();
	}

}
