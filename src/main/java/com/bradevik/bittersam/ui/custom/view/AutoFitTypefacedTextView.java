package com.bradevik.bittersam.ui.custom.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TypefacedTextView whose text shrinks until it fits its box. The size given to setTextSize (or
 * in the layout) is the largest one used; each change of text or size fits the text again from
 * that size down, one pixel at a time, so that every line fits the width and all lines fit the
 * height. Text never gets smaller than MIN_TEXT_SIZE_PX.
 */
public class AutoFitTypefacedTextView extends TypefacedTextView {

	private static final float MIN_TEXT_SIZE_PX = 8f;

	/**
	 * Zero until init runs, so the TextView constructor's own setText calls fit nothing.
	 */
	private float mMaxTextSize;
	private TextPaint mTestPaint;

	public AutoFitTypefacedTextView(Context context) {
		super(context);
		init();
	}

	public AutoFitTypefacedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoFitTypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mTestPaint = new TextPaint();
		mMaxTextSize = getTextSize();
	}

	/**
	 * Takes the size as the new largest size, then fits the text.
	 */
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mMaxTextSize = getTextSize();
		refitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			refitText();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText();
	}

	/**
	 * Does nothing before the first layout (no width yet); onSizeChanged fits the text then.
	 */
	private void refitText() {
		if (mMaxTextSize <= 0 || mTestPaint == null) {
			return;
		}
		int availableWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int availableHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (availableWidth <= 0) {
			return;
		}

		String[] lines = getText().toString().split("\n");
		mTestPaint.set(getPaint());

		float size = mMaxTextSize;
		while (size > MIN_TEXT_SIZE_PX && !fits(lines, size, availableWidth, availableHeight)) {
			size -= 1f;
		}
		size = Math.max(size, MIN_TEXT_SIZE_PX);

		if (size != getTextSize()) {
			// The TextView setter, so the largest size stays as it is.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private boolean fits(String[] lines, float size, int availableWidth, int availableHeight) {
		mTestPaint.setTextSize(size);
		for (String line : lines) {
			if (mTestPaint.measureText(line) > availableWidth) {
				return false;
			}
		}
		// A height not yet known (wrap_content before layout) limits nothing.
		if (availableHeight > 0) {
			Paint.FontMetrics fm = mTestPaint.getFontMetrics();
			float lineHeight = getIncludeFontPadding() ? fm.bottom - fm.top : fm.descent - fm.ascent;
			if (lineHeight * lines.length > availableHeight) {
				return false;
			}
		}
		return true;
	}
}
