/*
 * Shows a crystal made of background and foreground images, with two sparkle images on top, all
 * inflated from a layout. startAnim grows the foreground crystal. The start of that growth shows
 * both sparkles and starts their sequences, the second one 400 ms later, and its end starts a
 * bouncing shrink back to normal size. Sparkle size and margins come from the screen width at
 * construction, and the crystal padding is set from the view width whenever the size changes. Each
 * sparkle hides itself when its sequence ends, and the next crystal animation shows it again.
 */
package com.bradevik.bittersam.ui.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;

public class LevelCrystal extends FrameLayout {
	/**
	 * Scale the foreground crystal grows to and then shrinks back from.
	 */
	public static final float CRYSTAL_GROW_PERCENT = 1.6f;

	/**
	 * Padding on every side as a share of the view width; with w=200 that is 37 px each side,
	 * leaving 126 px for the image.
	 */
	private static final float CRYSTAL_PADDING_PERCENT = 0.1875f;
	/**
	 * Sparkle size and margins are shares of the screen width; for 1080 a sparkle is 216 px
	 * square, and the first one has a top margin of 57 and a left margin of 10.
	 */
	private static final float SHINE_WIDTH_PERCENT = 0.20f;
	private static final float SHINE1_MARGIN_LEFT_WIDTH_PERCENT = 0.01f;
	private static final float SHINE1_MARGIN_TOP_WIDTH_PERCENT = 0.053f;
	private static final float SHINE2_MARGIN_RIGHT_WIDTH_PERCENT = 0.04f;
	private static final float SHINE2_MARGIN_BOTTOM_WIDTH_PERCENT = 0.04f;

	private ImageView mBkgCrystal = null;
	private ImageView mFrgCrystal = null;

	private ImageView mShine1 = null;
	private ImageView mShine2 = null;

	private AnimationSet mAnimSetShine1 = null;
	private AnimationSet mAnimSetShine2 = null;

	private Animation mAnimCrystal = null;

	public LevelCrystal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public LevelCrystal(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public LevelCrystal(Context context) {
		super(context);

		init(context);
	}

	private void init(Context context) {
		// With attachToRoot true, the layout's views become children of this view and are found
		// under it.
		View rootView = LayoutInflater.from(context).inflate(R.layout.view_level_crystal, this, true);
		mBkgCrystal = (ImageView) rootView.findViewById(R.id.view_level_crystal_background);
		mFrgCrystal = (ImageView) rootView.findViewById(R.id.view_level_crystal_foreground);

		mShine1 = (ImageView) rootView.findViewById(R.id.view_level_crystal_sparkle1);
		mShine2 = (ImageView) rootView.findViewById(R.id.view_level_crystal_sparkle2);

		// Must follow the findViewById calls, because buildAnimSet captures the sparkle views.
		prepareAnimations();

		adjustViewSize(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Recomputed on every size change, so the padding follows the actual view width.
		int paddingInPx = (int) (w * CRYSTAL_PADDING_PERCENT);
		mBkgCrystal.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
		mFrgCrystal.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
	}

	private void adjustViewSize(Context ctx) {
		int width = Globals.from(ctx).getScreenSize().x;

		// Edits the existing params objects in place, during construction.
		LayoutParams paramsShine = (LayoutParams) mShine1.getLayoutParams();
		paramsShine.height = paramsShine.width = (int) (width * SHINE_WIDTH_PERCENT);
		paramsShine.topMargin = (int) (width * SHINE1_MARGIN_TOP_WIDTH_PERCENT);
		paramsShine.leftMargin = (int) (width * SHINE1_MARGIN_LEFT_WIDTH_PERCENT);

		paramsShine = (LayoutParams) mShine2.getLayoutParams();
		paramsShine.height = paramsShine.width = (int) (width * SHINE_WIDTH_PERCENT);
		paramsShine.bottomMargin = (int) (width * SHINE2_MARGIN_BOTTOM_WIDTH_PERCENT);
		paramsShine.rightMargin = (int) (width * SHINE2_MARGIN_RIGHT_WIDTH_PERCENT);
	}

	private void prepareAnimations() {
		mAnimSetShine1 = buildAnimSet(mShine1, 0);
		// The second sparkle starts 400 ms after the first.
		mAnimSetShine2 = buildAnimSet(mShine2, 400);

		// Shrinks from 1.6 back to 1 around the centre with a bounce over 400 ms; fill-after keeps
		// the end scale.
		final Animation shrinkAnim = new ScaleAnimation(CRYSTAL_GROW_PERCENT, 1, CRYSTAL_GROW_PERCENT, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		shrinkAnim.setInterpolator(new BounceInterpolator());
		shrinkAnim.setDuration(400l);
		shrinkAnim.setFillEnabled(true);
		shrinkAnim.setFillAfter(true);

		// Grows from 1 to 1.6 over 300 ms; fill-after holds 1.6 until the shrink takes over, so a
		// full run lasts 300+400=700 ms.
		mAnimCrystal = new ScaleAnimation(1, CRYSTAL_GROW_PERCENT, 1, CRYSTAL_GROW_PERCENT, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mAnimCrystal.setInterpolator(new DecelerateInterpolator());
		mAnimCrystal.setDuration(300l);
		mAnimCrystal.setFillEnabled(true);
		mAnimCrystal.setFillAfter(true);
		mAnimCrystal.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// A finished shine hid itself, so each run shows both again.
				mShine1.setVisibility(View.VISIBLE);
				mShine2.setVisibility(View.VISIBLE);
				mShine1.startAnimation(mAnimSetShine1);
				mShine2.startAnimation(mAnimSetShine2);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Chains the shrink on the same foreground view once the growth ends.
				mFrgCrystal.startAnimation(shrinkAnim);
			}
		});
	}

	/*
	 * Builds the grow, rotate and shrink sequence for one shine view, starting
	 * after the given offset.
	 */
	private AnimationSet buildAnimSet(final View shineView, long offset) {
		// Passing false lets each child keep its own interpolator.
		AnimationSet animSet = new AnimationSet(false);
		// Turns the sparkle 150 degrees around its centre over 400 ms.
		final Animation shineRotateAnim = new RotateAnimation(0, 150, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		shineRotateAnim.setDuration(400);
		shineRotateAnim.setRepeatMode(Animation.INFINITE);
		shineRotateAnim.setFillEnabled(true);
		shineRotateAnim.setFillBefore(true);

		final Animation shineShrinkAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		shineShrinkAnim.setInterpolator(new DecelerateInterpolator());
		shineShrinkAnim.setDuration(200l);
		shineShrinkAnim.setFillEnabled(true);
		shineShrinkAnim.setFillBefore(true);
		shineShrinkAnim.setFillAfter(true);
		// Starts 200 ms into the sequence, so the sparkle grows for 150 ms, stays full size until
		// 200 ms, then shrinks to nothing by 400 ms while still turning.
		shineShrinkAnim.setStartOffset(200l);
		shineShrinkAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Stops the rotation and hides the sparkle; it stays hidden until the crystal
				// animation's start shows it again.
				shineRotateAnim.cancel();
				shineView.setVisibility(View.INVISIBLE);
			}
		});
		Animation shineGrowAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		shineGrowAnim.setInterpolator(new DecelerateInterpolator());
		shineGrowAnim.setDuration(150l);
		shineGrowAnim.setFillEnabled(true);
		shineGrowAnim.setFillBefore(true);
		shineGrowAnim.setFillAfter(true);

		animSet.setStartOffset(offset);
		animSet.addAnimation(shineGrowAnim);
		animSet.addAnimation(shineRotateAnim);
		animSet.addAnimation(shineShrinkAnim);

		return animSet;
	}

	/**
	 * Shows the foreground crystal without animating it.
	 */
	public void setCrystalVisible() {
		mFrgCrystal.setVisibility(View.VISIBLE);
	}

	public void startAnim() {
		// Made visible first so the growth is seen.
		mFrgCrystal.setVisibility(View.VISIBLE);
		mFrgCrystal.startAnimation(mAnimCrystal);
	}

}
