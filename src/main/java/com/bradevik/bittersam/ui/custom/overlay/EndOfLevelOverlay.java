/*
 * Shows the end-of-level screen by scrolling a tall column upward: a blank spacer one screen high,
 * a funnel image, then the end-of-level view. startTimer disables the view's buttons and runs a
 * decelerating scroll of one screen height plus the funnel height. It moves the column a step on
 * each posted run, and the view's win animation starts once the scroll finishes. Callers re-enable
 * the buttons with setUiClickable. close stops the view and the score sound loop before detaching.
 */
package com.bradevik.bittersam.ui.custom.overlay;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.data.Score;
import com.bradevik.bittersam.ui.custom.view.EndOfLevelView;

public class EndOfLevelOverlay extends AbstractActiveOverlay {

	private static final int SCROLL_DURATION_MS = 1200;
	private static final float FUNNEL_HEIGHT_PERCENT = 0.1875f;

	private int mFunnelHeightPx;
	private int mScrollDistance;
	private EndOfLevelView mEndOfLevelView = null;

	private int mLastY = 0;
	private int mCurrY = 0;
	private Scroller mScroller;
	private Runnable mScrollTask;

	public EndOfLevelOverlay(Context context) {
		super(context);
		init(context);
	}

	public EndOfLevelOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EndOfLevelOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		final LinearLayout rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);
		addView(rootView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		mEndOfLevelView = new EndOfLevelView(context);
		Point p = Globals.from(context).getScreenSize();
		// On a 1280 px tall screen the funnel is (int)(1280 * 0.1875) = 240 px and the scroll is
		// 1520 px. That moves the spacer and the funnel out of view and leaves the end-of-level
		// view filling the screen.
		mFunnelHeightPx = (int) (p.y * FUNNEL_HEIGHT_PERCENT);
		mScrollDistance = p.y + mFunnelHeightPx;

		ImageView funnel = new ImageView(context);
		funnel.setAdjustViewBounds(true);
		funnel.setScaleType(ImageView.ScaleType.FIT_XY);
		funnel.setImageResource(R.drawable.level_complete_funnel);

		// empty screen-sized spacer, then the funnel, then the end-of-level view scrolled into place
		rootView.addView(new View(context), p.x, p.y);
		rootView.addView(funnel, LinearLayout.LayoutParams.MATCH_PARENT, mFunnelHeightPx);
		rootView.addView(mEndOfLevelView, p.x, p.y);

		mScroller = new Scroller(context, new DecelerateInterpolator(1.8f));
		mScrollTask = new Runnable() {
			@Override
			public void run() {
				mScroller.computeScrollOffset();
				mCurrY = mScroller.getCurrY();
				// Moves only forward, so a repeated or smaller offset causes no scroll.
				if (mLastY < mCurrY) {
					mLastY = mCurrY;
					rootView.scrollTo(0, mCurrY);
				}
				// Reposts itself until the scroller finishes, then starts the win animation once.
				if (mScroller.isFinished())
					mEndOfLevelView.startWinAnimation();
				else
					rootView.post(this);
			}
		};
	}

	@Override
	public void startTimer() {
		mEndOfLevelView.setUiClickable(false);

		mLastY = 0;
		mCurrY = 0;
		// Removing any running task first means a second call restarts the scroll from zero
		// instead of running two loops.
		removeCallbacks(mScrollTask);
		mScroller.startScroll(0, 0, 0, mScrollDistance, SCROLL_DURATION_MS);
		post(mScrollTask);
	}

	public int getFunnelSize() {
		return mFunnelHeightPx;
	}

	public void setScore(Score score) {
		mEndOfLevelView.setScore(score);
	}

	public void setOnEndOfLevelEventsListener(EndOfLevelView.EndOfLevelEvents listener) {
		mEndOfLevelView.setOnEndOfLevelEventsListener(listener);
	}

	public void setUiClickable() {
		mEndOfLevelView.setUiClickable(true);
	}

	@Override
	public void close() {
		// Stops the end-of-level view before the base class detaches the overlay.
		if (mEndOfLevelView != null)
			mEndOfLevelView.stop();

		Globals.from(getContext()).stopUiScoreRiseLoop();
		super.close();
	}

}
