/*
 * Touch listener that makes a ScrollView act like a pager. Move events record the drag direction.
 * On release it picks a slot from the content point under the view's middle, nudged toward that
 * direction, and a Scroller with an overshoot curve animates the scroll there. A runnable posted
 * on the ScrollView advances the Scroller frame by frame and reports the item index when it
 * finishes. The content is treated as a leading slot a quarter of the screen high, followed by
 * items half the screen high.
 */
package com.bradevik.bittersam.ui.custom.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.bradevik.bittersam.Globals;

/**
 * This is a helper class used for making a custom ScrollView behave like a
 * pager: when the touch is released, the ScrollView snaps to the nearest item
 * in the direction of the last move.
 */
public class ScrollPager implements View.OnTouchListener {

	/**
	 * Nudge toward the drag direction, as a share of the screen height.
	 */
	private static final float SCROLL_NORMALIZE_HEIGHT_PERCENT = 0.2f;

	public interface ScrollPagerEvents {
		public void onCurrentItemChanged(int currentItem);

		public void onTouchUp();
	}

	private final int mNormalize;
	private final int mInvisibleItemHeight;
	private final int mRealItemHeight;

	private final ScrollPagerEvents mListener;

	/**
	 * isDown is true when the last move went toward larger Y.
	 */
	float lastMoveY = -1;
	boolean isDown = false;

	private ViewGroup mContentView;
	private ScrollView mScrollView;
	private Runnable task;
	private Scroller scroller;

	public ScrollPager(ScrollView scrollView, ViewGroup contentView, ScrollPagerEvents listener) {
		mScrollView = scrollView;
		mContentView = contentView;
		mListener = listener;
		scroller = new Scroller(mScrollView.getContext(), new OvershootInterpolator());
		task = new Runnable() {
			// Reposts itself until the Scroller finishes, then reports currY/mRealItemHeight
			// truncated; with a screen of 1920, 1440/960 gives item 1.
			public void run() {
				scroller.computeScrollOffset();
				mScrollView.scrollTo(0, scroller.getCurrY());

				if (!scroller.isFinished()) {
					mScrollView.post(this);
				} else if (mListener != null) {
					mListener.onCurrentItemChanged((int) (scroller.getCurrY() / (float) mRealItemHeight));
				}
			}
		};

		int screenHeight = Globals.from(mScrollView.getContext()).getScreenSize().y;

		mNormalize = (int) (screenHeight * SCROLL_NORMALIZE_HEIGHT_PERCENT );
		mInvisibleItemHeight = (int) (screenHeight / 4.0f);
		mRealItemHeight = (int) (screenHeight / 2.0f);
	}

	public boolean onTouch(View v, MotionEvent event) {

		// Any touch stops a snap that is still running.
		scroller.forceFinished(true);
		mScrollView.removeCallbacks(task);

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mListener != null) {
				mListener.onTouchUp();
			}

			int displayHeight = mScrollView.getHeight();

			int upScrollY = mScrollView.getScrollY();
			int contentViewStartY = mContentView.getPaddingTop();

			// Content Y under the middle of the view, ignoring the top padding.
			int targetMiddleYEvent = displayHeight / 2 + upScrollY - contentViewStartY;
			if (isDown) {
				targetMiddleYEvent -= mNormalize;
			} else {
				targetMiddleYEvent += mNormalize;
			}
			int totalItemHeight = mInvisibleItemHeight + mRealItemHeight;
			int lastItemIndex = 0;
			// Walks at most six items and takes the first whose end lies past the target. For a
			// screen of 1920, a view height of 1920, scrollY 1000, no padding and an upward drag,
			// the target is 960+1000+384=2344; 1440 fails and 2400 passes, so the index is 1,
			// targetScrollY is 1440 and dy is 440.
			for (int i = 0; i < 6; i++) {
				lastItemIndex = i;
				if (totalItemHeight > targetMiddleYEvent) {
					break;
				}
				totalItemHeight += mRealItemHeight;
			}

			int targetScrollY = mInvisibleItemHeight + mRealItemHeight * lastItemIndex;

			int dy = targetScrollY - upScrollY;

			scroller.startScroll(0, upScrollY, 0, dy, 500);
			mScrollView.post(task);
			// ACTION_UP is consumed; other events return false so the ScrollView still scrolls
			// itself.
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (event.getY() > lastMoveY) {
				isDown = true;
			} else {
				isDown = false;
			}
			lastMoveY = event.getY();
		}
		return false;
	}

}
