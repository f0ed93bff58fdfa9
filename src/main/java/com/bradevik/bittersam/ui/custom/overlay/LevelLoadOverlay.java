package com.bradevik.bittersam.ui.custom.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.ui.custom.view.DecendingSamView;
import com.bradevik.bittersam.util.FileUtils;
import com.bradevik.bittersam.util.ObjectUtils;

/**
 * Loading screen that notifies its listener when the descent animation ends or the user taps to
 * skip.
 */
public class LevelLoadOverlay extends AbstractActiveOverlay {
	
	private static final float POSTER_WIDTH_PERCENT = 0.452f;
	private static final float POSTER_HEIGHT_TO_WIDTH_RATIO = 1.576f;
	private static final float POSTER_MARGIN_BOTTOM_HEIGHT_PERCENT = 0.512f;
	private static final float JAR_WIDTH_PERCENT = 0.2979f;
	private static final float JAR_HEIGHT_TO_WIDTH_RATIO = 1.748251f;
	private static final float JAR_MARGIN_BOTTOM_HEIGHT_PERCENT = 0.24023f;
	private static final float SAM_MARGIN_LEFT_WIDTH_PERCENT = 0.47f;
	private static final float CRYSTALS_WIDTH_PERCENT = 0.225f;
	private static final float CRYSTALS_MARGIN_LEFT_PERCENT = 0.17f;
	private static final float CRYSTALS_MARGIN_BOTTOM_PERCENT = 0.048828f;
	private static final float UP_MECH_WIDTH_PERCENT = 0.34791f;
	private static final float UP_MECH_HEIGHT_PERCENT = 0.0725f;
	private static final float UP_MECH_MARGIN_RIGHT_PERCENT = 0.25f;
	private static final float TUBE_FRONT_HEIGHT_PERCENT = 0.5175f;
	private static final float TUBE_FRONT_WIDTH_PERCENT = 0.35625f;
	private static final float TUBE_FRONT_MARGIN_RIGHT_PERCENT = 0.2532f;
	
	private Context mContext = null;
	private ImageView mBackground = null;
	private ImageView mPoster = null;
	private ImageView mCrystals = null;
	private ImageView mUpMech = null;
	private ImageView mJar = null;
	private ImageView mTubeFront = null;
	private DecendingSamView mSamView = null;
	
	private Bitmap mBackgroundBitmap = null;
	private Bitmap mPosterBitmap = null;
	private Bitmap mTubeBitmap = null;
	
	private LevelLoadEvents mAnimListener = null;
	/**
	 * Set after the first notification so a later tap or descent end does not notify again.
	 */
	private volatile boolean mAnimNotificationSent = false;
	
	public LevelLoadOverlay(Context context) {
		super(context);
		init(context);
	}
	
	public LevelLoadOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public LevelLoadOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		mAnimNotificationSent = false;
		final View rootView = LayoutInflater.from(context).inflate(R.layout.overlay_level_loading, this, true);
		mBackground = (ImageView) rootView.findViewById(R.id.overlay_level_loading_bkg);
		mPoster = (ImageView) rootView.findViewById(R.id.overlay_level_loading_poster);
		mCrystals = (ImageView) rootView.findViewById(R.id.overlay_level_loading_crystals);
		mUpMech = (ImageView) rootView.findViewById(R.id.overlay_level_loading_up);
		mJar = (ImageView) rootView.findViewById(R.id.overlay_level_loading_jar);
		mTubeFront = (ImageView) rootView.findViewById(R.id.overlay_level_loading_tube_front);
		mSamView = (DecendingSamView) rootView.findViewById(R.id.overlay_level_loading_decending_sam);
		// mDecendingSamListener is a field initializer, which runs before the constructor body, so
		// it is already non-null here.
		mSamView.setDecendingSamEventsListener(mDecendingSamListener);
		
		adjustViewSize();
		setArt();
		
		// Keeps the skip tap from playing the default click sound.
		setSoundEffectsEnabled(false);
		// Tapping the overlay skips the descent animation
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSamView.setAnimationRunning(false);
				callAnimListener();
			}
		});
	}
	
	/**
	 * Example on 720x1280: poster 325x512 with bottom margin 655, jar 214x374 with bottom margin
	 * 307.
	 */
	private void adjustViewSize() {
		final Point screenSize = Globals.from(mContext).getScreenSize();
		
		// Each cast below needs that view's parent to be a FrameLayout.
		FrameLayout.LayoutParams paramsPoster = (FrameLayout.LayoutParams) mPoster.getLayoutParams();
		paramsPoster.width = (int) (POSTER_WIDTH_PERCENT * screenSize.x);
		paramsPoster.height = (int) (paramsPoster.width * POSTER_HEIGHT_TO_WIDTH_RATIO);
		paramsPoster.bottomMargin = (int) (POSTER_MARGIN_BOTTOM_HEIGHT_PERCENT * screenSize.y);
		
		FrameLayout.LayoutParams paramsJar = (FrameLayout.LayoutParams) mJar.getLayoutParams();
		paramsJar.width = (int) (JAR_WIDTH_PERCENT * screenSize.x);
		paramsJar.height = (int) (paramsJar.width * JAR_HEIGHT_TO_WIDTH_RATIO);
		paramsJar.bottomMargin = (int) (JAR_MARGIN_BOTTOM_HEIGHT_PERCENT * screenSize.y);
		
		FrameLayout.LayoutParams paramsSam = (FrameLayout.LayoutParams) mSamView.getLayoutParams();
		paramsSam.leftMargin = (int) (SAM_MARGIN_LEFT_WIDTH_PERCENT * screenSize.x);
		
		FrameLayout.LayoutParams paramsCrystals = (FrameLayout.LayoutParams) mCrystals.getLayoutParams();
		// Crystals are square, with both sides taken from screen width.
		paramsCrystals.height = paramsCrystals.width = (int) (CRYSTALS_WIDTH_PERCENT * screenSize.x);
		paramsCrystals.leftMargin = (int) (CRYSTALS_MARGIN_LEFT_PERCENT * screenSize.x);
		paramsCrystals.bottomMargin = (int) (CRYSTALS_MARGIN_BOTTOM_PERCENT * screenSize.y);
		
		FrameLayout.LayoutParams paramsUpMech = (FrameLayout.LayoutParams) mUpMech.getLayoutParams();
		paramsUpMech.width = (int) (UP_MECH_WIDTH_PERCENT * screenSize.x);
		// Height comes from screen height, not width, so this piece stretches with the screen's
		// aspect ratio.
		paramsUpMech.height = (int) (UP_MECH_HEIGHT_PERCENT * screenSize.y);
		paramsUpMech.rightMargin = (int) (UP_MECH_MARGIN_RIGHT_PERCENT * screenSize.x);
		
		FrameLayout.LayoutParams paramsTubeFront = (FrameLayout.LayoutParams) mTubeFront.getLayoutParams();
		paramsTubeFront.width = (int) (TUBE_FRONT_WIDTH_PERCENT * screenSize.x);
		// These two round to nearest where the others truncate, so they can differ by one pixel.
		paramsTubeFront.height = Math.round(TUBE_FRONT_HEIGHT_PERCENT * screenSize.y);
		paramsTubeFront.rightMargin = Math.round(TUBE_FRONT_MARGIN_RIGHT_PERCENT * screenSize.x);
	}
	
	/**
	 * Only these three bitmaps are kept in fields, so only they are released on detach.
	 */
	public void setArt() {
		mBackgroundBitmap = FileUtils.loadBitmap(getResources(), R.drawable.loading_bkg, true);
		mPosterBitmap = FileUtils.loadBitmap(getResources(), R.drawable.loading_pic, false);
		mTubeBitmap = FileUtils.loadBitmap(getResources(), R.drawable.loading2_over, false);
		
		mBackground.setImageBitmap(mBackgroundBitmap);
		mPoster.setImageBitmap(mPosterBitmap);
		mTubeFront.setImageBitmap(mTubeBitmap);
	}
	
	@Override
	public void startTimer() {
	}
	
	public void setAnimListener(LevelLoadEvents listener) {
		mAnimListener = listener;
	}
	
	/**
	 * Without a listener nothing is sent and the flag stays false, so a listener set later still
	 * gets the next event.
	 */
	private void callAnimListener() {
		if(mAnimListener != null && !mAnimNotificationSent) {
			mAnimListener.onAnimationFinished();
			mAnimNotificationSent = true;
		}
	}
	
	private DecendingSamView.DecendingSamEvents mDecendingSamListener = new DecendingSamView.DecendingSamEvents() {
		@Override
		public void onDecentFinished() {
			callAnimListener();
		}
	};
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releases the held bitmaps and drops the references once the overlay leaves the window.
		ObjectUtils.safeRecycle(mBackgroundBitmap);
		ObjectUtils.safeRecycle(mPosterBitmap);
		ObjectUtils.safeRecycle(mTubeBitmap);
		
		mBackgroundBitmap = null;
		mPosterBitmap = null;
		mTubeBitmap = null;
		
		// Only a hint; asks for a collection so the dropped bitmap memory can be reclaimed sooner.
		System.gc();
	}
	
	public interface LevelLoadEvents {
		public void onAnimationFinished();
	}

}
