/*
 * Builds the end-of-level screen. It inflates a layout, sizes and places the machine image, gauge,
 * buttons, score text and crystal box from the screen size, and fills the box with three crystal
 * views. The buttons pass clicks on to an EndOfLevelEvents listener. After setScore,
 * startWinAnimation swings the gauge, counts the score up on a Handler and reveals one crystal per
 * earned crystal at 500 ms intervals. It reports the start and, 3.5 s later, the end to the
 * listener. stop, also run by tapping the stopper view, cancels every posted task and the
 * rising-score sound.
 */
package com.bradevik.bittersam.ui.custom.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.data.Score;
import com.bradevik.bittersam.media.sound.FxPlayer;

////////////////////////////////////////////////////////////////////////////////

public class EndOfLevelView extends FrameLayout {

	////////////////////////////////////////////////////////////////////////////

	private static final float MACHINE_WIDTH_PERCENT				= 0.89843f;
	private static final float MACHINE_HEIGHT_TO_WIDTH_RATIO		= 1.43305f;
	private static final float MACHINE_MARGIN_LEFT_WIDTH_PERCENT	= 0.02f;
	private static final float CRYSTAL_BOX_MARGIN_TOP_MACHINE_HEIGHT_PERCENT	= 0.200f;
	private static final float CRYSTAL_BOX_MARGIN_LEFT_WIDTH_PERCENT			= 0.180f;
	private static final float CRYSTAL_BOX_WIDTH_PERCENT						= 0.580f;
	private static final float CRYSTAL_BOX_HEIGHT_PERCENT						= 0.160f;
	private static final float GAUGE_MARGIN_TOP_MACHINE_HEIGHT_PERCENT			= 0.11f;
	private static final float GAUGE_MARGIN_RIGHT_WIDTH_PERCENT	= 0.168f;
	private static final float GAUGE_HEIGHT_TO_WIDTH_RATIO	= 0.48837f;
	private static final float GAUGE_WIDTH_PERCENT = 0.05599f;
	private static final float MENU_MARGIN_TOP_MACHINE_HEIGHT_PERCENT	= 0.634f;
	private static final float MENU_WIDTH_PERCENT	= 0.16667f;
	private static final float REPLAY_MARGIN_TOP_MACHINE_HEIGHT_PERCENT	= 0.78f;
	private static final float REPLAY_MARGIN_RIGHT_WIDTH_PERCENT	= 0.198f;
	private static final float REPLAY_WIDTH_PERCENT	= 0.16667f;
	private static final float NEXT_WIDTH_PERCENT	= 0.34766f;
	private static final float NEXT_MARGIN_TOP_MACHINE_HEIGHT_PERCENT	= 0.61f;
	private static final float NEXT_MARGIN_LEFT_WIDTH_PERCENT	= 0.184f;
	private static final float CRYSTAL_WIDTH_PERCENT = 0.15f;
	private static final float SCORE_TEXT_FONT_HEIGHT_PERCENT			= 0.07f;
	private static final float SCORE_TEXT_MARGIN_RIGHT_WIDTH_PERCENT	= 0.038f;
	private static final float SCORE_TEXT_MARGIN_TOP_MACHINE_HEIGHT_PERCENT	= 0.385f;
	private static final long LEVEL_CRYSTAL_ANIMATION_DELAY_MS = 500;
	/**
	 * With 66 updates 30 ms apart, the first shows at once and the last 65 x 30 = 1950 ms later.
	 */
	private static final int SCORE_TEXT_UPDATE_DELAY_MS = 30;// In milliseconds
	private static final long SCORE_TEXT_UPDATE_STEPS = 66;// Number of update cycles until the animation reaches the final score

	////////////////////////////////////////////////////////////////////////////
	
	private View mGauge = null;
	private ViewGroup mCrystalContainer = null;
	private View mLevelSelect = null;
	private View mNext = null;
	private View mRetry = null;
	private View mMachine = null;
	private TextView mScoreText = null;
	private View mStopper = null;

	/**
	 * Three slots, filled left, centre and right by addCrystals; startWinAnimation and the stopper
	 * index them by the score's crystal count, so that count must not exceed three.
	 */
	private LevelCrystal mCrystals[] = new LevelCrystal[3];
	private Score mScore = null;
	/**
	 * Bound to the looper of the thread that builds the view; all timed tasks go through it so
	 * stop can cancel them in one call.
	 */
	private Handler mHandler = null;
	private EndOfLevelEvents mListener = null;

	int mUpdateStep;// holds the current step in the update cycle
	int mScoreTotal;// holds the current score we display at the moment
	int mScoreStep;// holds the amount of points we add at every score update cycle


    ////////////////////////////////////////////////////////////////////////////
    
    public interface EndOfLevelEvents {
    	public void onLevelSelectClick();
    	public void onRetryLevelClick();
    	public void onNextLevelClick();
    	public void onScoreAnimationEnd();
    	public void onScoreAnimationStart();
    }
    
    //**************************************************************************
    
    public EndOfLevelView(Context context) {
        super(context);
        init(context);
    }
    
    public EndOfLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public EndOfLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

	//**************************************************************************

    private void init(Context context) {
    	mHandler = new Handler();
    	
    	// Inflated with attach set to true, so the layout's views become children of this
    	// FrameLayout and the lookups below find them.
    	View v = LayoutInflater.from(context).inflate(
    			R.layout.end_of_level, this, true);

    	mCrystalContainer = (ViewGroup)v.findViewById(R.id.end_of_level_crystal_box);
    	mStopper = v.findViewById(R.id.end_of_level_stopper);
    	mMachine = v.findViewById(R.id.end_of_level_machine);
    	mGauge = v.findViewById(R.id.end_of_level_gauge);
    	mLevelSelect = v.findViewById(R.id.end_of_level_menu);
    	mNext = v.findViewById(R.id.end_of_level_next);
    	mRetry = v.findViewById(R.id.end_of_level_replay);
    	mScoreText = (TextView)v.findViewById(R.id.end_of_level_score);
    	
    	addCrystals();
    	
    	setBackgroundResource(R.drawable.level_complete_bkg);

    	mNext.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if (mListener != null) {
    				mListener.onNextLevelClick();
    			}
    		}
    	});
    	
    	mLevelSelect.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if (mListener != null) {
    				mListener.onLevelSelectClick();
    			}
    		}
    	});

    	mRetry.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if (mListener != null) {
    				mListener.onRetryLevelClick();
    			}
    		}
    	});
    	
    	mStopper.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Cancelling first means no pending count-up step or crystal animation can
    			// overwrite the final values set below; the delayed onScoreAnimationEnd callback
    			// is dropped as well.
    			stop();// stop any delayed tasks initiated
    			// show current score and number of crystals gained
    			if (mScore != null && (mScore.getScore() > 0 || mScore.getCrystals() > 0)) {
    				mScoreText.setText(mScore.getScore() + "");// we show the score in its entirety
    				for (int i = 0; i < mScore.getCrystals(); i++) {
    					mCrystals[i].setCrystalVisible();// show the crystals
    				}
    			}
    		}
    	});
    	
    	adjustViewSize(context);
    }

	//**************************************************************************

    private void addCrystals() {
    	Point screenSize = Globals.from(getContext()).getScreenSize();
    	// Each crystal is a square of 0.24 screen widths, e.g. 259 px on a screen 1080 px wide.
    	int viewSize = (int)(screenSize.x * CRYSTAL_WIDTH_PERCENT * 1.6f);
    	
    	for (int i = 0 ; i < mCrystals.length ; i++) {
    		mCrystals[i] = new LevelCrystal(getContext());
    		// The cast below needs the crystal box to be a FrameLayout, whose generated layout
    		// params it then adjusts.
    		mCrystalContainer.addView(mCrystals[i], viewSize, viewSize);
    		FrameLayout.LayoutParams paramsCrystal =
    				(FrameLayout.LayoutParams)mCrystals[i].getLayoutParams();
    		switch (i) {
    		case 0 :
    			paramsCrystal.gravity = Gravity.CENTER_VERTICAL |
    				Gravity.LEFT;
    			break;
    		case 1 :
    			// CENTER already includes vertical centring, so the middle crystal is simply
    			// centred.
    			paramsCrystal.gravity = Gravity.CENTER |
    				Gravity.CENTER_VERTICAL;
    			break;
    		case 2 :
    			paramsCrystal.gravity = Gravity.CENTER_VERTICAL |
    				Gravity.RIGHT;
    			break;
    		}
    	}
    }

	//**************************************************************************
    
    private void adjustViewSize(Context context) {
    	// Each top margin below is the machine's top margin plus a fraction of the machine height,
    	// so the parts move with the machine. On a 1080 x 1920 screen the machine is 970 x 1390,
    	// and its top margin is (1920 - 1390 x 1.04) / 2 = 237 px, which centres it with a little
    	// extra room below.
    	Point screenSize = Globals.from(context).getScreenSize();
    	
    	FrameLayout.LayoutParams paramsMachine = (FrameLayout.LayoutParams)mMachine.getLayoutParams();
    	paramsMachine.width = (int)(screenSize.x * MACHINE_WIDTH_PERCENT);
    	paramsMachine.height = (int)(paramsMachine.width * MACHINE_HEIGHT_TO_WIDTH_RATIO);
    	paramsMachine.topMargin = (int)((screenSize.y - paramsMachine.height * 1.04f) * 0.5f);
    	paramsMachine.leftMargin = (int)(screenSize.x * MACHINE_MARGIN_LEFT_WIDTH_PERCENT);

    	FrameLayout.LayoutParams paramsCrystalBox = (FrameLayout.LayoutParams)mCrystalContainer.getLayoutParams();
    	paramsCrystalBox.width = (int)(screenSize.x * CRYSTAL_BOX_WIDTH_PERCENT);
    	paramsCrystalBox.height = (int)(screenSize.y * CRYSTAL_BOX_HEIGHT_PERCENT);
    	paramsCrystalBox.leftMargin = (int)(screenSize.x * CRYSTAL_BOX_MARGIN_LEFT_WIDTH_PERCENT);
    	paramsCrystalBox.topMargin = paramsMachine.topMargin +
    			(int)(paramsMachine.height * CRYSTAL_BOX_MARGIN_TOP_MACHINE_HEIGHT_PERCENT);

    	FrameLayout.LayoutParams paramsGauge = (FrameLayout.LayoutParams)mGauge.getLayoutParams();
    	paramsGauge.width = (int)(screenSize.x * GAUGE_WIDTH_PERCENT);
    	paramsGauge.height = (int)(paramsGauge.width * GAUGE_HEIGHT_TO_WIDTH_RATIO);
    	paramsGauge.rightMargin = (int)(screenSize.x * GAUGE_MARGIN_RIGHT_WIDTH_PERCENT);
    	paramsGauge.topMargin = paramsMachine.topMargin +
    			(int)(paramsMachine.height * GAUGE_MARGIN_TOP_MACHINE_HEIGHT_PERCENT);
    	
    	FrameLayout.LayoutParams paramsLevelSelect = (FrameLayout.LayoutParams)mLevelSelect.getLayoutParams();
    	// Level select takes the replay button's size and right margin, so the two line up in one
    	// column.
    	paramsLevelSelect.height = paramsLevelSelect.width = (int)(screenSize.x * MENU_WIDTH_PERCENT);
    	paramsLevelSelect.rightMargin = (int)(screenSize.x * REPLAY_MARGIN_RIGHT_WIDTH_PERCENT);
    	paramsLevelSelect.topMargin = paramsMachine.topMargin +
    			(int)(paramsMachine.height * MENU_MARGIN_TOP_MACHINE_HEIGHT_PERCENT);

    	FrameLayout.LayoutParams paramsNext = (FrameLayout.LayoutParams)mNext.getLayoutParams();
    	paramsNext.height = paramsNext.width = (int)(screenSize.x * NEXT_WIDTH_PERCENT);
    	paramsNext.leftMargin = (int)(screenSize.x * NEXT_MARGIN_LEFT_WIDTH_PERCENT);
    	paramsNext.topMargin = paramsMachine.topMargin +
    			(int)(paramsMachine.height * NEXT_MARGIN_TOP_MACHINE_HEIGHT_PERCENT);

    	FrameLayout.LayoutParams paramsRetry = (FrameLayout.LayoutParams)mRetry.getLayoutParams();
    	paramsRetry.height = paramsRetry.width = (int)(screenSize.x * REPLAY_WIDTH_PERCENT);
    	paramsRetry.rightMargin = (int)(screenSize.x * REPLAY_MARGIN_RIGHT_WIDTH_PERCENT);
    	paramsRetry.topMargin = paramsMachine.topMargin +
    			(int)(paramsMachine.height * REPLAY_MARGIN_TOP_MACHINE_HEIGHT_PERCENT);
    	
    	FrameLayout.LayoutParams paramsScoreText = (FrameLayout.LayoutParams)mScoreText.getLayoutParams();
    	paramsScoreText.topMargin = paramsMachine.topMargin +
    			(int)(paramsMachine.height * SCORE_TEXT_MARGIN_TOP_MACHINE_HEIGHT_PERCENT);
    	paramsScoreText.rightMargin =
    			(int)(screenSize.x * SCORE_TEXT_MARGIN_RIGHT_WIDTH_PERCENT);
    	// Text size is set in pixels as 7% of the screen height, e.g. 134 px on a 1920 px screen.
    	mScoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y * SCORE_TEXT_FONT_HEIGHT_PERCENT);
    }

	//**************************************************************************

    Runnable mScoreUpdateTask = null;
    
    /**
     * setScore must come first, since the score is read here with no null check. The end callback
     * fires 3.5 s after start whatever the count-up or crystals are doing, unless stop cancels it.
     */
    public void startWinAnimation() {
    	
    	if (mListener != null) {
    		mListener.onScoreAnimationStart();
    	}
    	
    	mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onScoreAnimationEnd();
				}
			}
		}, 3500L);
    	
    	final Globals globals = Globals.from(getContext());
    	
    	// Swings the gauge 230 degrees in 1 s around a point at 76.7% of its width and 42% of its
    	// height; fill-after holds it at the end angle.
    	RotateAnimation rotateAnim = new RotateAnimation(0.f, 230.f,
				RotateAnimation.RELATIVE_TO_SELF, 0.767f,
				RotateAnimation.RELATIVE_TO_SELF, 0.42f);
		rotateAnim.setFillAfter(true);
		rotateAnim.setDuration(1000);
		mGauge.startAnimation(rotateAnim);
    	
		mUpdateStep = 0;// this is the current step in the update cycle
		mScoreTotal = 0;// this is the sum score we've shown up to the current step
		// Integer division: a score of 1000 gives 15 per step, so the text runs 0, 15, ... 960 and
		// the last step jumps to 1000. A score under 66 gives 0, and the text stays at 0 until the
		// last step.
		mScoreStep = (int)(mScore.getScore() / SCORE_TEXT_UPDATE_STEPS);// this is the addition added every step
		// Kept in a field because the task reposts itself through this reference.
		mScoreUpdateTask = new Runnable() {// updates score and runs every SCORE_TEXT_UPDATE_DELAY_MS time period
			
			@Override
			public void run() {
				// The last step, index 65, replaces the running total with the exact score and so
				// absorbs the remainder lost in the division.
				if (mUpdateStep == SCORE_TEXT_UPDATE_STEPS - 1) {// it's the last update, flush the rest of the score into the final value
					mScoreTotal = mScore.getScore();
				}
				mScoreText.setText(mScoreTotal + "");
				mScoreTotal += mScoreStep;
				mUpdateStep++;
				
				if (mUpdateStep < SCORE_TEXT_UPDATE_STEPS) {
					mHandler.postDelayed(mScoreUpdateTask, SCORE_TEXT_UPDATE_DELAY_MS);
				}
				else {// finished the update cycle, no need to play the loop sound anymore
					// The loop sound is told to stop here even for a zero score, where it was
					// never started.
					globals.stopUiScoreRiseLoop();
				}
			}
		};
    	mHandler.post(mScoreUpdateTask);// start the cycle
    	
    	if (mScore.getScore() > 0) {// we play the score loop only if score is bigger than 0
    		globals.playUiScoreRiseLoop();// playing the score rise loop sound
    	}
    	
    	// Crystal i starts after i x 500 ms, so three crystals appear at 0, 500 and 1000 ms, each
    	// with its own sound.
    	for (int i = 0; i < mScore.getCrystals(); i++) {
    		final int crystalIndex = i;
    		mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					globals.playUiSound(FxPlayer.UiSounds.UI_SOUND_SCORE_CRYSTAL);
					mCrystals[crystalIndex].startAnim();
				}
			}, i * LEVEL_CRYSTAL_ANIMATION_DELAY_MS);
    	}
    }
    
    //**************************************************************************
    
    public void setUiClickable(boolean set) {

    	// Both flags are set on the three navigation buttons; the stopper view is left unchanged.
    	mLevelSelect.setClickable(set);
    	mNext.setClickable(set);
    	mRetry.setClickable(set);

    	mLevelSelect.setEnabled(set);
    	mNext.setEnabled(set);
    	mRetry.setEnabled(set);
    }
    
    //**************************************************************************

    public void setScore(Score score) {
    	mScore = score;
    }
    
	//**************************************************************************

    public void setOnEndOfLevelEventsListener(EndOfLevelEvents listener) {
    	mListener = listener;
    }
    
    //**************************************************************************
    
    public void stop() {
    	// removeCallbacksAndMessages(null) drops every task on this handler: the score steps, the
    	// crystal reveals and the pending end callback, which then never reaches the listener.
    	if (mHandler != null) {
    		mHandler.removeCallbacksAndMessages(null);
    	}
    	// in case the score rise loop is in the middle of playing - we stop it now
    	Globals.from(getContext()).stopUiScoreRiseLoop();
    }
    
	//**************************************************************************

}
