/*
 * Builds the body of a vertical dialog that offers the player a rewarded video. init inflates the
 * layout, sizes the logo, message and Watch button from the screen size, and wires the button to
 * AdsManager. The host supplies values through setParams, setListener and setParent. Whichever
 * happens first, the ad result or the dialog closing, sends the single response to the listener
 * and then clears it, so the other path sends nothing.
 */
package com.bradevik.bittersam.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.MainApplication;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.ad.AdsManager;
import com.bradevik.bittersam.analytics.AnalyticsManager;
import com.bradevik.bittersam.ui.custom.view.TypefacedButton;

public class WatchVideoDialog extends LinearLayout implements DialogBaseView.DialogEvents
{
	/**
	 * Gets one answer per offer: whether a video played, whether it failed for lack of inventory,
	 * the level-failed flag from setParams, and two strings.
	 */
	public interface VideoOfferListener
	{
		public void onVideoOfferResponce(boolean doWatch, boolean isReasonNoInventory, boolean isLevelFailed, String source, String reason);
	}

	private static final float BUTTON_RESOURCE_WIDTH_HEIGHT_RATIO = 2.907f;
	private static final float BUTTON_RESOURCE_DESIGN_WIDTH_RATIO = 0.6f;
	private static final float LOGO_HEIGHT_TO_WIDTH_RATIO = 0.72727275f ;
	private static final float TEXT_HEIGHT_PERCENT = 0.066f;
	private static final float BUTTON_TEXT_HEIGHT_PERCENT = 0.054f;
	private static final float MARGIN_TOP_HEIGHT_PERCENT = 0.051f;
	private static final float MARGIN_BOTTOM_HEIGHT_PERCENT = 0.055f;
	private static final float LOGO_WIDTH_SCREEN_PRECENT = 0.82f;
	private static final int MINIMUM_TEXT_SIZE_PX = 50;
	
	private Context mContext = null;
	private DialogBaseView mParent = null;
	private ViewGroup mTextContainer = null;
	private ImageView mDialogLogo = null;
	private TextView mMessage = null;
	private TypefacedButton mWatch = null;
	/**
	 * Set only until the first response, because both response paths set it to null right after
	 * calling it.
	 */
	private VideoOfferListener mListener = null;
	private boolean mIsLevelFailed = false;
	/**
	 * Sent with the ad request and reported on close; these stay empty until setParams runs.
	 */
	private String mSource = "";
	private String mReason = "";
	

	public void onUpdateContent()
	{
		//nothing
	}

	/**
	 * Reports a decline with no ad attempt, so doWatch and isReasonNoInventory are both false, and
	 * logs a skip result of false. Does nothing if a response was already sent or no listener was
	 * set.
	 */
	public void onCloseDialog()
	{
		if (mListener != null)
		{
			AnalyticsManager.sendSkipLevelWatchResult(false);
			mListener.onVideoOfferResponce(false, false, mIsLevelFailed, mSource, mReason);
			mListener = null;
		}
	}

	public WatchVideoDialog(Context context)
	{
		super(context);
		init(context);
	}

	@SuppressLint("NewApi")
	public WatchVideoDialog(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public WatchVideoDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;
		setOrientation(VERTICAL);

		View rootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_skip, this, true);

		mTextContainer = (ViewGroup) rootView.findViewById(R.id.dialog_skip_text_container);

		mDialogLogo = (ImageView) rootView.findViewById(R.id.dialog_skip_logo);
		mMessage = (TextView) rootView.findViewById(R.id.dialog_skip_msg);

		mWatch = (TypefacedButton) rootView.findViewById(R.id.dialog_skip_watch);

		mWatch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The ad request carries the source and reason set earlier. The callback answers
				// only if no response has gone out yet, and it passes on the success and
				// no-inventory flags from AdsManager.
				AdsManager.showVideoAdForReward(mSource, mReason, new AdsManager.AdRewardEvent()
				{
					@Override
					public void onAdPlayAttempt(boolean success, boolean isReasonNoInventory, String sectionName, String callerName)
					{
						if (mListener != null)
						{
							AnalyticsManager.sendSkipLevelWatchResult(true);
							mListener.onVideoOfferResponce(success, isReasonNoInventory, mIsLevelFailed, sectionName, callerName);
							mListener = null;
							// The listener is cleared before closing, so if closing leads to
							// onCloseDialog, that method finds no listener and sends no second
							// response.
							removeFromParent();
						}
					}
				});
			}
		});

		adjustViewSize();
	}

	/**
	 * Derives every size from the screen. For 1080x1920 the logo is 885 wide and 643 tall, with
	 * margins of 97 above and 28 below. The button is 648 wide and 222 tall, with margins of 105
	 * below and 31 above, and 103 px text. The text container is 708 wide and the message text is
	 * 126 px.
	 */
	private void adjustViewSize()
	{
		final Point screenSize = Globals.from(mContext).getScreenSize();

		// Adjust logo size to screen size
		LayoutParams paramsLogo = (LayoutParams) mDialogLogo.getLayoutParams();

		paramsLogo.width = (int) (LOGO_WIDTH_SCREEN_PRECENT * screenSize.x);
		paramsLogo.height = (int)(LOGO_HEIGHT_TO_WIDTH_RATIO * paramsLogo.width);
		paramsLogo.topMargin = (int) (MARGIN_TOP_HEIGHT_PERCENT * screenSize.y);
		paramsLogo.bottomMargin = (int) (paramsLogo.topMargin * 0.29f);

		LayoutParams paramsButton = (LayoutParams) mWatch.getLayoutParams();

		paramsButton.width = (int) (BUTTON_RESOURCE_DESIGN_WIDTH_RATIO * screenSize.x);
		paramsButton.height = (int) (paramsButton.width / BUTTON_RESOURCE_WIDTH_HEIGHT_RATIO);
		paramsButton.bottomMargin = (int) (screenSize.y * MARGIN_BOTTOM_HEIGHT_PERCENT);
		paramsButton.topMargin = (int) (paramsButton.bottomMargin * 0.3f);

		mWatch.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (screenSize.y * BUTTON_TEXT_HEIGHT_PERCENT));

		LayoutParams paramsContainer = (LayoutParams) mTextContainer.getLayoutParams();

		paramsContainer.width = (int) (paramsLogo.width * 0.8f);

		// On a screen 480 px tall, 0.066 gives 31 px, which the floor below raises to 50 px.
		int textSizeInPx = (int) (screenSize.y * TEXT_HEIGHT_PERCENT);
		textSizeInPx = Math.max(textSizeInPx, MINIMUM_TEXT_SIZE_PX);
		mMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
	}

	/**
	 * Call this before the user can tap Watch, because the ad request reads mSource and mReason.
	 */
	public void setParams(boolean isLevelFailed, String source, String reason)
	{
		mIsLevelFailed = isLevelFailed;
		mSource = source;
		mReason = reason;
	}

	public void setListener(VideoOfferListener listener)
	{
		mListener = listener;
	}

	/**
	 * Closes through the parent on the main thread via MainApplication.runOnMainThread; if
	 * setParent was never called, nothing closes.
	 */
	private void removeFromParent()
	{
		MainApplication.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mParent != null)
					mParent.closeDialog();
			}
		});
	}

	@Override
	public void setParent(DialogBaseView parent)
	{
		// The stored parent is the one removeFromParent closes.
		mParent = parent;
	}
}
