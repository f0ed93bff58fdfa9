/*
 * Runs a startup screen. init sizes and shows a logo, and startTimer registers with the server;
 * after one second it swaps to a full-screen splash image and starts a loading label whose
 * trailing dots change every 200 ms. The handler, the closing flag and the dot index are shared by
 * the posted runnables and close(). close() cancels pending posts, nulls the views and sets the
 * flag so the cycle stops. setMainActivity must be called before startTimer, which uses the
 * activity, and both bitmaps are released on detach.
 */
package com.bradevik.bittersam.ui.custom.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.ui.activity.MainActivity;
import com.bradevik.bittersam.ui.custom.view.AutoFitTypefacedTextView;
import com.bradevik.bittersam.util.FileUtils;
import com.bradevik.bittersam.util.ObjectUtils;

public class SplashOverlay extends AbstractActiveOverlay {
	private final static float LOGO_HEIGHT_TO_WIDTH_RATIO = 0.2741935f;
	private final static float LOGO_WIDTH_SCREEN_PERCENT = 0.634375f;
	private final static float TEXT_HEIGHT_PERCENT = 0.054f;
	private final static float LOADING_MARGIN_WIDTH_PERCENT = 0.015f;

	private Handler mHandler = null;

	private MainActivity mMainActivity = null;

	private ImageView mImageView = null;
	private Bitmap mSplash = null;
	private Bitmap mLogo = null;
	private AutoFitTypefacedTextView mLoadingText = null;

	/**
	 * Set by close() and checked by each dot tick before it touches mLoadingText.
	 */
	private volatile boolean mClosingFlag = false;

	private int mDotIndex = 0;

	/**
	 * Suffixes of zero to three dots, chosen by mDotIndex.
	 */
	private final String[] mDots = new String[] { "", ".", "..", "..." };

	public SplashOverlay(Context context) {
		super(context);
		init(context);
	}

	public SplashOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SplashOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Created on the constructing thread, so the posted runnables run on that thread's looper.
		mHandler = new Handler();

		// Inflate the layout
		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.splash, this, true);

		// Retrieve references
		mImageView = (ImageView) rootView.findViewById(R.id.splash_imageview);
		mLoadingText = (AutoFitTypefacedTextView) rootView
				.findViewById(R.id.splash_text);
		mLoadingText.setVisibility(View.INVISIBLE);
	
		setBackgroundColor(Color.BLACK);

		mLogo = FileUtils.loadBitmap(getResources(), R.drawable.logo, true);
		mSplash = FileUtils.loadBitmap(getResources(), R.drawable.splash, true);

		// TUNING THE VIEWS USING CODE

		Point screenSize = Globals.from(context).getScreenSize();

		ViewGroup.LayoutParams params = mImageView.getLayoutParams();
		// With x 1280 the logo area is 812 wide and 222 tall (812 × 0.2741935, truncated).
		params.width = (int) (screenSize.x * LOGO_WIDTH_SCREEN_PERCENT);
		params.height = (int) (params.width * LOGO_HEIGHT_TO_WIDTH_RATIO);

		mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				screenSize.y * TEXT_HEIGHT_PERCENT);

		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setBackgroundColor(Color.BLACK);
		mImageView.setImageBitmap(mLogo);

		adjustViews();

		mClosingFlag = false;

	}

	public void setMainActivity(MainActivity mainActivity) {
		mMainActivity = mainActivity;
	}

	private void adjustViews() {
		int screenW = Globals.from(getContext()).getScreenSize().x;
		int margin = (int) (screenW * LOADING_MARGIN_WIDTH_PERCENT);

		FrameLayout.LayoutParams paramsLoading = (FrameLayout.LayoutParams) mLoadingText
				.getLayoutParams();
		// With x 1280 the margin is 19, so the label sits 47 from the left and 19 from the bottom.
		paramsLoading.leftMargin = (int) (margin * 2.5f);
		paramsLoading.bottomMargin = margin;
	}

	@Override
	public void startTimer() {
		// Register with the server
		mMainActivity.registerWithServer(null);

		// Show the logo for 1 second, then the splash
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Expand the view to cover the entire screen

				ViewGroup.LayoutParams params = mImageView.getLayoutParams();
				params.width = FrameLayout.LayoutParams.MATCH_PARENT;
				params.height = FrameLayout.LayoutParams.MATCH_PARENT;
				mLoadingText.setVisibility(View.VISIBLE);

				// CENTER_CROP fills the now full-screen view by cropping the splash rather than
				// leaving bars around it.
				mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				mImageView.setImageBitmap(mSplash);

				// The first dot tick comes 200 ms after the swap.
				mHandler.postDelayed(new DotTickRunnable(getContext().getString(R.string.loading)),
						200);

			}
		}, 1000);

	}

	/** Stops the loading animation and releases the views. */
	@Override
	public void close() {
		/* Remove the callbacks */
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);

		// Destroy objects
		mHandler = null;
		mImageView = null;
		mLoadingText = null;

		/* Mark the closing flag */
		mClosingFlag = true;

		// Callbacks are cleared and the flag is set before the base close runs, so no dot tick
		// follows.
		super.close();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		ObjectUtils.safeRecycle(mLogo);
		ObjectUtils.safeRecycle(mSplash);
		System.gc();
	}

	/**
	 * Each run advances the index, so the label shows the loading text, a space and then one, two,
	 * three and zero dots, repeating every 800 ms. It re-posts itself only while the closing flag
	 * is clear.
	 */
	class DotTickRunnable implements Runnable {

		String mLoading = null;

		public DotTickRunnable(String loading) {
			mLoading = loading;
		}

		@Override
		public void run() {
			/* Until the closing flag is set */
			if (!mClosingFlag) {
				/* Update the index of the dots array */
				mDotIndex = (mDotIndex + 1) % mDots.length;

				/* Write the text */
				mLoadingText.setText(new StringBuilder(String.valueOf(mLoading)).
						append(" ").
						append(mDots[mDotIndex]).toString());

				/* Re-post this Runnable after 200ms */
				mHandler.postDelayed(this, 200);
			}
		}

	}
}
