/*
 * Hosts one popup dialog at a time inside a full-screen translucent frame that starts invisible
 * and is sized from the screen dimensions at construction. showDialog asks DialogFactory for a
 * fresh content view of the requested type, replaces whatever the content container held, hands
 * that view the listeners stored earlier through the setters, and makes the frame visible.
 * closeDialog hides the frame, notifies the content through DialogEvents.onCloseDialog and then
 * discards it, while updateUI forwards refresh requests to the content. The current type field is
 * what isDialogOpen reports, and it returns to DIALOG_TYPE_NONE on every close that gets past the
 * early return.
 */
package com.bradevik.bittersam.ui.dialog;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.analytics.AnalyticsManager;
import com.bradevik.bittersam.media.sound.FxPlayer;
import com.bradevik.bittersam.ui.custom.view.IBillingEvents;

import java.util.HashMap;

public class DialogBaseView extends FrameLayout {

	// Close button resource consts
	private static final float CLOSE_BUTTON_WIDTH_SCREEN_PERCENT = 0.15f;

	// Design width percent of the dialog background
	private static final float BKG_CONTAINER_WIDTH_PERCENT = 0.953125f;
	// Height to width ratio of the dialog background
	private static final float BKG_CONTAINER_HEIGHT_TO_WIDTH_RATIO = 1.44f;
	// Background margins
	private static final float MARGIN_HORIZONTAL_WIDTH_PERCENT = 0.0234375f;

	// Dialog background height to width ratio
	private static final float DIALOG_BACKGROUND_HEIGHT_TO_WIDTH_RATIO = 1.21f;

	// Context
	private Context mContext = null;

	// Root view holders
	private ViewGroup mBkgContainer = null;
	/**
	 * Holds the single content view placed by showDialog, which clears it before each add;
	 * onContentClosing relies on this and only looks at the first child.
	 */
	private ViewGroup mContentContainer = null;
	private View mDialogBackground = null;
	private ImageButton mCloseButton = null;

	// Listeners
	private IBillingEvents mBillingListener = null;
	/**
	 * Listeners are only stored here and passed to a content view when showDialog creates it, so
	 * setting one while a dialog is already showing does not reach that dialog.
	 */
	private View.OnClickListener mFacebookAppRequestListener = null;
	private View.OnClickListener mCreditsOnClickListener = null;
	private View.OnClickListener mResetOnClickListener = null;
	private LeaderboardDialog.LeaderboardDialogListener mLeaderboardDialogListener = null;
	private WatchVideoDialog.VideoOfferListener mVideoOfferListener = null;

	// Member vars
	private int mCurrentDialogType = DialogFactory.DIALOG_TYPE_NONE;

	/**
	 * Callbacks for content views: updateUI calls onUpdateContent on every child, onContentClosing
	 * calls onCloseDialog on the first child before it is removed, and showDialog calls setParent
	 * only for the watch-video content.
	 */
	public interface DialogEvents {
		void onUpdateContent();

		void onCloseDialog();

		void setParent(DialogBaseView parent);
	}

	public DialogBaseView(Context context) {
		super(context);

		init(context);
	}

	public DialogBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public DialogBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context) {
		mContext = context;

		// Starts hidden behind a translucent tint; only showDialog makes the frame visible.
		setBackgroundResource(R.color.translucent_background);
		setVisibility(View.INVISIBLE);

		// With attachToRoot true the inflated children become children of this frame and the call
		// returns this view, so the lookups below search those children.
		View rootView = LayoutInflater.from(context).inflate(
				R.layout.dialog_base, this, true);

		// Initialize view holders
		mBkgContainer = (ViewGroup) rootView
				.findViewById(R.id.dialog_base_background_container);
		mContentContainer = (ViewGroup) rootView
				.findViewById(R.id.dialog_base_content_container);
		mDialogBackground = rootView.findViewById(R.id.dialog_base_inner_frame);
		mCloseButton = (ImageButton) rootView.findViewById(R.id.dialog_base_close);

		// initViews needs the close button found above, and adjustViewSize rewrites the layout
		// params that the inflated views already carry.
		initViews();
		adjustViewSize();
	}

	private void initViews() {
		mCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sound UI feedback
				Globals.from(getContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK2);

				closeDialog();
			}
		});
	}

	/**
	 * Overwrites the layout params of the inflated views with sizes scaled to the screen; the
	 * casts depend on each view's parent in dialog_base being the RelativeLayout or FrameLayout
	 * written here. For a 640x1136 screen the container is 610 wide and 878 tall (610 * 1.44), the
	 * inner background 610x738 (610 * 1.21) and the close button 96 square.
	 */
	private void adjustViewSize() {
		Point screenSize = Globals.from(mContext).getScreenSize();

		int marginH = (int) (screenSize.x * MARGIN_HORIZONTAL_WIDTH_PERCENT);

		// Adjust size of the background of the dialog
		RelativeLayout.LayoutParams paramsBkgContainer = (RelativeLayout.LayoutParams) mBkgContainer
				.getLayoutParams();
		paramsBkgContainer.width = (int) (screenSize.x * BKG_CONTAINER_WIDTH_PERCENT);
		paramsBkgContainer.height = (int) (paramsBkgContainer.width * BKG_CONTAINER_HEIGHT_TO_WIDTH_RATIO);

		// 0.23 is the container ratio 1.44 minus the background ratio 1.21, so the bottom padding
		// equals the extra container height; width 610 gives 140.
		int paddingBottom = (int) (paramsBkgContainer.width * 0.23000002f);

		setPadding(0, 0, 0, paddingBottom);

		// Adjust size of the dialog background
		FrameLayout.LayoutParams paramsBkg = (FrameLayout.LayoutParams) mDialogBackground
				.getLayoutParams();
		paramsBkg.width = paramsBkgContainer.width;
		paramsBkg.height = (int) (paramsBkg.width * DIALOG_BACKGROUND_HEIGHT_TO_WIDTH_RATIO);

		// Adjust size of the close button
		RelativeLayout.LayoutParams paramsClose = (RelativeLayout.LayoutParams) mCloseButton
				.getLayoutParams();
		paramsClose.width = paramsClose.height = (int) (screenSize.x * CLOSE_BUTTON_WIDTH_SCREEN_PERCENT);

		// Screen height left over beside the inner background; topMargin is half of it minus half
		// the button size, so 1136 - 738 = 398 and then 199 - 48 = 151.
		int verticalFrameMargin = screenSize.y - paramsBkg.height;

		paramsClose.topMargin = (int) (verticalFrameMargin * 0.5f - paramsClose.height / 2f);

		// A third of the horizontal margin: 640 * 0.0234375 = 15, giving a right margin of 5.
		paramsClose.rightMargin = (int) (marginH / 3f);
	}

	public void showDialog(int dialogType) {
		showDialog(dialogType, null);
	}

	/**
	 * data is read only by the purchase type, where it must be an Integer, and the watch-video
	 * type, where it must be a HashMap of strings; other types ignore it. Each cast in the switch
	 * depends on DialogFactory returning the matching class for that type.
	 */
	public void showDialog(int dialogType, Object data) {
		View dialogContent = DialogFactory.getDialogContent(mContext,
				dialogType);

		// Inject dialog to dialog container
		mContentContainer.removeAllViews();
		mContentContainer.addView(dialogContent, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// Resets the tint because the watch-video case switches the frame to black, and a later
		// dialog would otherwise keep that.
		setBackgroundResource(R.color.translucent_background);

		switch (dialogType) {
		case DialogFactory.DIALOG_TYPE_INVITE:
			InviteDialog inviteDialog = (InviteDialog) dialogContent;
			inviteDialog
					.setFacebookAppRequestOnClickListener(mFacebookAppRequestListener);

			// Invite dialog analytics
			AnalyticsManager.sendEnteredShareEvent();

			break;
		case DialogFactory.DIALOG_TYPE_SETTINGS:
			SettingsDialog settingsDialog = (SettingsDialog) dialogContent;
			settingsDialog.setCreditsOnClickListener(mCreditsOnClickListener);
			settingsDialog.setResetOnClickListener(mResetOnClickListener);

			// Settings dialog analytics
			AnalyticsManager.sendEnteredSettingsEvent();

			break;
		case DialogFactory.DIALOG_TYPE_PURCHASE:
			Integer missingCrystals = (Integer) data;
			UnlockWorldsDialog unlockDialog = (UnlockWorldsDialog) dialogContent;
			unlockDialog.setMissingCrystals(missingCrystals);
			unlockDialog.setBillingEventsListener(mBillingListener);

			break;
		case DialogFactory.DIALOG_TYPE_GAME_SERVICES:
			LeaderboardDialog leaderboardDialog = (LeaderboardDialog) dialogContent;
			leaderboardDialog.setListener(mLeaderboardDialogListener);
			// Refreshes the leaderboard right away instead of waiting for an updateUI call.
			leaderboardDialog.onUpdateContent();

			break;
		case DialogFactory.DIALOG_TYPE_WATCH_A_VIDEO:
			@SuppressWarnings("unchecked")
			HashMap<String, String> videoParams = (HashMap<String, String>) data;
			
			// The map must hold an isLevelFailed entry; only the exact string "true" counts as
			// failed, and source or reason are null when absent.
			boolean isLevelFailed = videoParams.get("isLevelFailed").equals("true");
			String source = videoParams.get("source");
			String reason = videoParams.get("reason");
			
			WatchVideoDialog watchVideoDialog = (WatchVideoDialog) dialogContent;
			watchVideoDialog.setParams(isLevelFailed, source, reason);
			watchVideoDialog.setListener(mVideoOfferListener);
			watchVideoDialog.setParent(this);
			this.setBackgroundResource(android.R.color.black);

			break;
		}

		// The recorded type is what isDialogOpen, closeDialog and its settings analytics read
		// afterwards.
		mCurrentDialogType = dialogType;
		setVisibility(View.VISIBLE);
	}

	/**
	 * Notifies only the first child, the sole content view showDialog adds; a child not
	 * implementing DialogEvents is skipped silently.
	 */
	private void onContentClosing() {
		if (mContentContainer == null && mCurrentDialogType != DialogFactory.DIALOG_TYPE_WATCH_A_VIDEO)
			return;

		if (mContentContainer.getChildCount() > 0) {
			View firstElement = mContentContainer.getChildAt(0);

			if (firstElement instanceof DialogEvents) {
				((DialogEvents) firstElement).onCloseDialog();
			}
		}
	}

	/**
	 * Returns early only when no type is recorded and nothing is attached, so a second call after
	 * a close returns at once.
	 */
	public void closeDialog() {
		if (mCurrentDialogType == DialogFactory.DIALOG_TYPE_NONE
				&& mContentContainer.getChildCount() == 0)
			return;

		setVisibility(View.INVISIBLE);

		// The content is notified while still attached, before removeAllViews detaches it.
		onContentClosing();

		mContentContainer.removeAllViews();
		
		// Reads the type before it is reset below, so closing the settings dialog reports a return
		// to the menu.
		if (mCurrentDialogType == DialogFactory.DIALOG_TYPE_SETTINGS) {
			// Dialog settings analytics
			AnalyticsManager.sendEnteredMenuEvent();
		}
		
		mCurrentDialogType = DialogFactory.DIALOG_TYPE_NONE;
	}

	public boolean isDialogOpen() {
		return mCurrentDialogType != DialogFactory.DIALOG_TYPE_NONE;
	}

	/**
	 * Forwards onUpdateContent to every child implementing DialogEvents; with no content attached
	 * the count check returns without doing anything.
	 */
	public void updateUI() {
		if (mContentContainer == null && mCurrentDialogType != DialogFactory.DIALOG_TYPE_GAME_SERVICES)
			return;

		int childCount = mContentContainer.getChildCount();

		if (childCount <= 0)
			return;

		for (int i = 0; i < childCount; i++) {
			View childView = mContentContainer.getChildAt(i);

			if (childView instanceof DialogEvents) {
				((DialogEvents) childView).onUpdateContent();
			}
		}
	}

	public void setBillingEventsListener(IBillingEvents listener) {
		mBillingListener = listener;
	}

	public void setFacebookAppRequestOnClickListener(View.OnClickListener l) {
		mFacebookAppRequestListener = l;
	}

	public void setCreditsOnClickListener(View.OnClickListener l) {
		mCreditsOnClickListener = l;
	}

	public void setResetOnClickListener(View.OnClickListener l) {
		mResetOnClickListener = l;
	}

	public void setLeaderboardDialogListener(
			LeaderboardDialog.LeaderboardDialogListener l) {
		mLeaderboardDialogListener = l;
	}
	
	public void setVideoOfferListener(WatchVideoDialog.VideoOfferListener l) {
		mVideoOfferListener = l;
	}
}
