/*
 * Draws a bitmap that swings like a pendulum above a background bitmap. loadTextures decodes the
 * image and scales it to a share of the screen height, onMeasure sizes the view from the screen
 * height alone, and onSizeChanged builds the background at that size. onDraw paints the background
 * and then the rotated bitmap. While mAnimate is set, each onDraw posts mFrameAnimation, which
 * steps the swing angle mRotation and invalidates, so drawing and stepping take turns. The flags,
 * angle and sizes go through a Bundle when instance state is saved and restored.
 */
package com.bradevik.bittersam.ui.custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.util.ObjectUtils;

/**
 * The sam logo that's hanging on a pendulum in the Menu.
 */
public class HangingSamView extends View {
	/**
	 * Share of the screen height used as the view height.
	 */
	public static final float LOGO_PERCENTAGE = 0.8854f;

	public static final float LOGO_WIDTH_TO_HEIGHT_RATIO = 0.282f;
	/**
	 * Widens the view by 20% over the logo width; onMeasure gives half of that extra to
	 * mPaddingLeft so the bitmap sits centred.
	 */
	private static final float VIEW_SIDE_PADDING_PERCENT = 1.20f;
	private int mPaddingLeft;

	private static final int ANIM_FRAME_DELAY_MS = 19;
	private static final float SAM_WIDTH_TO_HEIGHT_RATIO = 0.28275f;
	private static final float SAM_HEIGHT_SCREEN_PERCENT = 0.89f;

	/**
	 * Volatile because setAnimationRunning writes it and onDraw reads it.
	 */
	private volatile boolean mAnimate;
	/**
	 * Starts at PI/2 with zero velocity, where sin is 1, so the first step has the largest pull
	 * back toward zero.
	 */
	private float mRotation = (float) Math.PI / 2;
	private Bitmap mSamBitmap;
	private Matrix mSamMatrix;
	private Paint mSamPaint;
	private Paint backgroundPaint;

	/**
	 * Copied from onMeasure and used by drawSam and regenerateBackground; they stay 0 until the
	 * first measure.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	public HangingSamView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HangingSamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HangingSamView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mAnimate = true;
		initDrawingTools();
	}

	private void initDrawingTools() {
		// Sam drawing
		mSamPaint = new Paint();
		mSamPaint.setFilterBitmap(true);
		// Decodes and scales the bitmap at construction, so it exists before the first measure and
		// draw.
		loadTextures();
		mSamMatrix = new Matrix();
		mSamMatrix.setRotate(0f);

		// Background drawing
		backgroundPaint = new Paint();
		backgroundPaint.setFilterBitmap(true);

	}

	/**
	 * Passing false stops the chain at the next onDraw, which no longer posts a frame; passing
	 * true invalidates to restart it, because only onDraw posts frames.
	 */
	public void setAnimationRunning(boolean set) {
		mAnimate = set;
		if (set)
			invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The measure specs are ignored. For a screen 1920 tall: height (int)(1920*0.8854)=1699,
		// width (int)(1699*0.282*1.2)=574, mPaddingLeft (int)(1699*0.282*0.2/2)=47.
		Point scrnSize = Globals.from(getContext()).getScreenSize();
		int screenHeight = scrnSize.y;
		int chosenHeight = (int) (screenHeight * LOGO_PERCENTAGE);
		int chosenWidth = (int) (chosenHeight * LOGO_WIDTH_TO_HEIGHT_RATIO * VIEW_SIDE_PADDING_PERCENT);
		mPaddingLeft = (int) ((chosenHeight * LOGO_WIDTH_TO_HEIGHT_RATIO * (VIEW_SIDE_PADDING_PERCENT - 1)) / 2.0f);

		setMeasuredDimension(chosenWidth, chosenHeight);

		mWidth = chosenWidth;
		mHeight = chosenHeight;

		// Rescales the bitmap to the same target size that loadTextures uses, on every measure
		// pass.
		if (mSamBitmap != null) {
			int targetHeight = (int) (scrnSize.y * SAM_HEIGHT_SCREEN_PERCENT);
			mSamBitmap = Bitmap.createScaledBitmap(mSamBitmap, (int) (targetHeight * SAM_WIDTH_TO_HEIGHT_RATIO),
					targetHeight, true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);

		if (mSamBitmap != null)
			drawSam(canvas);

		// Keeps the frame loop going, one step about every 19 ms.
		if (mAnimate)
			postDelayed(mFrameAnimation, ANIM_FRAME_DELAY_MS);
	}

	private void drawSam(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Pivots at the top centre of the view, so the bitmap swings from its top edge.
		canvas.rotate(mRotation, mWidth / 2.0f, 0.0f);

		// Draws the bitmap 1% of the view height above the top, e.g. -16.99 px for a height of
		// 1699.
		canvas.drawBitmap(mSamBitmap, mPaddingLeft, mHeight * (-0.01f), mSamPaint);

		canvas.restore();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle that onSaveInstanceState returns.
		Bundle bundle = (Bundle) state;
		Parcelable superState = bundle.getParcelable("superState");
		super.onRestoreInstanceState(superState);

		mAnimate = bundle.getBoolean("mAnimate");
		// Only the angle is restored; the swing velocity lives inside mFrameAnimation and is not
		// stored in the Bundle.
		mRotation = bundle.getFloat("mRotation");
		mPaddingLeft = bundle.getInt("mPaddingLeft");
		mWidth = bundle.getInt("mWidth");
		mHeight = bundle.getInt("mHeight");

	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle state = new Bundle();

		state.putBoolean("mAnimate", mAnimate);
		state.putFloat("mRotation", mRotation);
		state.putInt("mPaddingLeft", mPaddingLeft);
		state.putInt("mWidth", mWidth);
		state.putInt("mHeight", mHeight);
		state.putParcelable("superState", superState);
		return state;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Builds the background from mWidth and mHeight set by onMeasure, not from w and h.
		regenerateBackground();
	}

	// The background bitmap
	private Bitmap background;

	private void drawBackground(Canvas canvas) {
		if (background == null) {
			// Reached if onDraw runs before onSizeChanged has built the background.
			L.w(HangingSamView.class, "Background not created");
		} else {
			canvas.drawBitmap(background, 0, 0, backgroundPaint);
		}
	}

	/**
	 * Rebuilds the background bitmap for the current view size.
	 */
	private void regenerateBackground() {
		if (background != null) {
			// Frees the old bitmap's pixels before it is replaced.
			background.recycle();
		}

		// Bitmap.createBitmap throws if mWidth or mHeight is still 0, so this relies on onMeasure
		// having run.
		background = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(background);
		backgroundCanvas.scale(mWidth, mHeight);
	}

	/**
	 * Its fields carry the pendulum's state from one frame to the next.
	 */
	Runnable mFrameAnimation = new Runnable() {
		double angleAccel = 0;
		double angleVelocity = 0;
		double dt = 0.1;
		double length = 50;

		public void run() {
			// Clears any other pending post of this runnable, so no more than one frame is queued.
			removeCallbacks(mFrameAnimation);
			calcRotation();
			invalidate();
		}

		private void calcRotation() {
			// Gravity over length is 9.81/50=0.1962. At PI/2 the acceleration is -0.1962, the
			// velocity becomes -0.01962 and the angle drops by 0.001962. The velocity is updated
			// first, and the angle then moves by that new velocity.
			angleAccel = -9.81 / length * Math.sin(mRotation);
			angleVelocity += angleAccel * dt;
			mRotation += angleVelocity * dt;
		}

	};

	public void loadTextures() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at the file's pixel size with no density scaling, then scales to 89% of the
		// screen height. For 1920 that is 1708 tall and (int)(1708*0.28275)=482 wide.
		options.inScaled = false;
		mSamBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.menu_sam_android_hd, options);
		int scrnY = Globals.from(getContext()).getScreenSize().y;
		int targetHeight = (int) (scrnY * SAM_HEIGHT_SCREEN_PERCENT);
		mSamBitmap = Bitmap.createScaledBitmap(mSamBitmap, (int) (targetHeight * SAM_WIDTH_TO_HEIGHT_RATIO), targetHeight,
				true);
	}

	/**
	 * Once the bitmap is null, onDraw skips drawSam until loadTextures runs again.
	 */
	public void unloadTextures() {
		ObjectUtils.safeRecycle(mSamBitmap);
		mSamBitmap = null;
	}
}
