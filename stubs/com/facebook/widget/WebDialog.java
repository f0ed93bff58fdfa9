package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's web dialog (app requests and the like), for a service that
 * can't be had here. No page is loaded and nothing is sent: when shown, the dialog closes and
 * completes at once, with no error.
 */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {

		private final Context mContext;
		private final String mAction;
		private OnCompleteListener mListener = null;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			mContext = context;
			mAction = action;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mContext, mAction, mListener);
		}
	}

	private final String mAction;
	private final OnCompleteListener mListener;

	private WebDialog(Context context, String action, OnCompleteListener listener) {
		super(context);
		mAction = action;
		mListener = listener;
	}

	@Override
	public void show() {
		super.show();
		Log.d("WebDialog", "dialog '" + mAction + "' completed (nothing sent)");
		dismiss();
		if (mListener != null) {
			mListener.onComplete(new Bundle(), null);
		}
	}
}
