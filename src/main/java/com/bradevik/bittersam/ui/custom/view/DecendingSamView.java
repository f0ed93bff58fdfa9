/*
 * Draws a character bitmap hanging from a rope bitmap and moves both down the view, frame by
 * frame, until a fixed depth is reached, then tells a listener. onMeasure sizes the view and both
 * bitmaps from the screen height. onDraw advances the position, draws, and posts mFrameAnimation,
 * which invalidates the view to cause the next onDraw while mAnimate is set. setAnimationRunning
 * pauses or resumes that loop, and the saved state holds the run flag and the measured size.
 */
package com.bradevik.bittersam.ui.custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.util.FileUtils;
import com.bradevik.bittersam.util.ObjectUtils;

////////////////////////////////////////////////////////////////////////////////
/**
 * Custom-written to handle the animation of the rope, lowering Sam
 */
public class DecendingSamView extends View {

	////////////////////////////////////////////////////////////////////////////

	private volatile boolean mAnimate;
	private Paint mSamPaint;
	private Bitmap mSamBitmap, mRopeBitmap;
	private DecendingSamEvents mListener = null;
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Vertical offset of Sam's top edge as a fraction of the view height; it starts at 0.1 and
	 * grows on each animated frame.
	 */
	private float mPosition = START_POSITION_HEIGHT_PERCENT;
	/**
	 * Wall-clock time of the previous draw in ms, used to scale each step to the time that has
	 * really passed.
	 */
	private long mLastUpdate = -1;

	////////////////////////////////////////////////////////////////////////////

	private final static long ANIM_FRAME_DELAY_MS_LONG		= 19;
	/**
	 * Nominal frame interval: onDraw posts the next frame this many ms ahead, and one
	 * ANIM_STEP_SIZE of movement is defined per interval.
	 */
	private final static float ANIM_FRAME_DELAY_MS_FLOAT	= (float)ANIM_FRAME_DELAY_MS_LONG;
	/**
	 * At 0.005 per 19 ms, going from 0.1 to past 0.77 takes about 134 nominal frames, roughly 2.5
	 * s.
	 */
	private final static float ANIM_STEP_SIZE				= 0.005f;
	public final static float LOGO_WIDTH_TO_HEIGHT_RATIO	= 0.282f;
	private final static float SAM_HEIGHT_SCREEN_PERCENT	= 0.2919921f;
	private final static float SAM_WIDTH_TO_HEIGHT_RATIO	= 0.4280936f;
	private final static float ROPE_HEIGHT_SCREEN_PERCENT	= 0.7919921f;
	private final static float ROPE_WIDTH_TO_HEIGHT_RATIO	= 0.0197287f;
	private final static float ROPE_MARGIN_LEFT_WIDTH_PERCENT	 = 0.22f;
	/**
	 * The rope is 0.792 screen heights tall and its top is drawn 0.73 view heights above Sam's
	 * top, so its lower end sits about 0.062 view heights below Sam's top and travels down with
	 * him.
	 */
	private final static float ROPE_MARGIN_TOP_HEIGHT_PERCENT	 = 0.73f;
	private final static float START_POSITION_HEIGHT_PERCENT	 = 0.1f;
	private final static float DECENT_LIMIT_HEIGHT_PERCENT		 = 0.77f;

	private Context mContext = null;

	////////////////////////////////////////////////////////////////////////////

    /**
     * The view is sent custom events. This is the interface specifies them
     */
    public interface DecendingSamEvents {

    	void onDecentFinished();
    }

    ////////////////////////////////////////////////////////////////////////////

    public DecendingSamView(Context context) {
        super(context);
        init(context);
    }

    public DecendingSamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DecendingSamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Records the start time so the first onDraw measures elapsed time from construction; the
     * bitmaps load at resource size and onMeasure rescales them.
     */
    private void init(Context context) {
    	setDrawingCacheEnabled(true);
    	mContext = context;
    	mAnimate = true;
    	mLastUpdate = System.currentTimeMillis();

    	initDrawingTools();
    }

	//**************************************************************************

    private void initDrawingTools() {
    	mSamPaint = new Paint();
    	mSamPaint.setFilterBitmap(true);
    	mSamBitmap = FileUtils.loadBitmap(
    			getResources(),
    			R.drawable.loading_sam,
    			false);
    	mRopeBitmap = FileUtils.loadBitmap(
    			getResources(),
    			R.drawable.loading_rope,
    			false);
    }

	//**************************************************************************

    public void setAnimationRunning(boolean set) {

    	// Clearing the flag ends the loop at the next onDraw or pending frame, and setting it
    	// invalidates to restart it. mLastUpdate holds the time of the last draw, so the first
    	// step after a pause is scaled by the whole gap.
    	mAnimate = set;
        
        if (set) {
        	// And start the animation.
        	invalidate();
        }
    }

	//**************************************************************************

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	// The measure specs are ignored: height is the full screen height and width is 0.282 of
    	// it. On a 1920 px screen the view is 541 x 1920, Sam becomes 239 x 560 and the rope 29 x
    	// 1520.
    	Point scrnSize = Globals.from(mContext).getScreenSize();

    	int chosenHeight = scrnSize.y;
        int chosenWidth = (int) (chosenHeight * LOGO_WIDTH_TO_HEIGHT_RATIO);

        setMeasuredDimension(chosenWidth, chosenHeight);
        
        mWidth = chosenWidth;
        mHeight = chosenHeight;
        
        if (mSamBitmap != null) {
        	
        	int desirableHeight = (int)(scrnSize.y * SAM_HEIGHT_SCREEN_PERCENT);
        	mSamBitmap = Bitmap.createScaledBitmap(
        			mSamBitmap,
        			(int)(desirableHeight * SAM_WIDTH_TO_HEIGHT_RATIO),
        			desirableHeight,
        			true);
        }
        
        if (mRopeBitmap != null) {
        	
        	int desirableHeight = (int)(scrnSize.y * ROPE_HEIGHT_SCREEN_PERCENT);
        	mRopeBitmap = Bitmap.createScaledBitmap(
        			mRopeBitmap,
        			(int)(desirableHeight * ROPE_WIDTH_TO_HEIGHT_RATIO),
        			desirableHeight,
        			true);
        }
    }

	//**************************************************************************

    Runnable mFrameAnimation = new Runnable() {
    	@Override
    	public void run() {

    		// Removes any other pending copies of this runnable so repeated posts do not pile up
    		// into extra frames.
    		DecendingSamView.this.removeCallbacks(this);

    		if (mAnimate) {
    			DecendingSamView.this.invalidate();
    		}
    	}
    };

	//**************************************************************************

    @Override
    protected void onDraw(Canvas canvas) {

    	float timeDeltaFactor = 1.f;
    	long currTime = System.currentTimeMillis();
    	// The factor is elapsed ms over 19. A 38 ms gap gives 2.0 and moves Sam 0.01, exactly 19
    	// ms keeps 1.0, and a 0 ms gap is forced to 1.0 so each frame still moves.
    	if (ANIM_FRAME_DELAY_MS_LONG != currTime - mLastUpdate) {
    		timeDeltaFactor = (float)(currTime - mLastUpdate) / ANIM_FRAME_DELAY_MS_FLOAT;
    		if (timeDeltaFactor == 0.f) {// No delta since last update, force 1.0f to make a move
    			timeDeltaFactor = 1.f;
    		}
    	}

    	// Sam moves only while the animation runs; a redraw while paused or finished keeps him put.
    	if (mAnimate) {
    		mPosition += ANIM_STEP_SIZE * timeDeltaFactor;
    	}

    	// Continuous redraw
        drawSam(canvas);
        drawRope(canvas);

        // Past 77% of the view height the loop stops and the listener is told, once, that the
        // descent has finished.
        if (mAnimate && mPosition > DECENT_LIMIT_HEIGHT_PERCENT) {
        	// Animation unnecessary now - remove it to keep system light
        	mAnimate = false;
        	if (null != mListener) {
        		mListener.onDecentFinished();
        	}
        }

        // Stamped after drawing, so the next delta runs from the end of this frame to the start of
        // the next.
        mLastUpdate = System.currentTimeMillis();

        if (mAnimate) {
        	// This post, together with the runnable's invalidate, keeps the loop going; once
        	// mAnimate is false nothing is posted and the view only redraws when the system asks.
        	postDelayed(mFrameAnimation, ANIM_FRAME_DELAY_MS_LONG);
        }
    }
    
	//**************************************************************************

    private void drawSam(Canvas canvas) {
    	// Sam stays at the left edge, and only his y changes: mPosition times the measured height.
    	canvas.drawBitmap(
    			mSamBitmap,
    			0.f,
    			mPosition * mHeight,
    			mSamPaint);
    }
    
	//**************************************************************************

    private void drawRope(Canvas canvas) {
    	// The top is negative. At the start it is (0.1 - 0.73) x 1920 = -1209 px, so most of the
    	// rope lies above the view and only its lower part shows.
    	canvas.drawBitmap(
    			mRopeBitmap,
    			mWidth * ROPE_MARGIN_LEFT_WIDTH_PERCENT,
    			(mPosition - ROPE_MARGIN_TOP_HEIGHT_PERCENT) * mHeight,
    			mSamPaint);
    }

	//**************************************************************************

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // The state must be the Bundle built by onSaveInstanceState; the descent position is not
        // part of it.
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("superState");
        super.onRestoreInstanceState(superState);

        // Restore state members from saved instance
        mAnimate = bundle.getBoolean("mAnimate");
        mWidth = bundle.getInt("mWidth");
        mHeight = bundle.getInt("mHeight");
    }

	//**************************************************************************

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle state = new Bundle();
        state.putBoolean("mAnimate", mAnimate);
        state.putInt("mWidth", mWidth);
        state.putInt("mHeight", mHeight);
        state.putParcelable("superState", superState);

        return state;
    }

	//**************************************************************************

	/**
	 * Sets the listener to send events on
	 * @param listener - the caller interface waiting for events
	 */
	public void setDecendingSamEventsListener(DecendingSamEvents listener) {
		mListener = listener;
	}

	//**************************************************************************
	
	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();

		ObjectUtils.safeRecycle(mRopeBitmap);
		ObjectUtils.safeRecycle(mSamBitmap);
	}

	//**************************************************************************

}
