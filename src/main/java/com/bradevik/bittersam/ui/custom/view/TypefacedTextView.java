package com.bradevik.bittersam.ui.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bradevik.bittersam.Globals;

/**
 * A TextView drawn in the game's font (Globals.getDefaultTypeface). The layout editor gets the
 * plain font, since it has no Globals to load the asset with.
 */
public class TypefacedTextView extends TextView {

	public TypefacedTextView(Context context) {
		super(context);
		init(context);
	}

	public TypefacedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (isInEditMode()) {
			return;
		}
		// The application context, so a first Globals made here does not keep an activity.
		setTypeface(Globals.from(context.getApplicationContext()).getDefaultTypeface());
	}
}
