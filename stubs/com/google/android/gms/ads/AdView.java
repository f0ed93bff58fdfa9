package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' banner view, an SDK that can't be had here. The app only
 * declares a field of this type; it is a bare view that shows nothing.
 */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}
}
