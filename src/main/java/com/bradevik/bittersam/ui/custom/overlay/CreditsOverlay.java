/*
 * Shows the credits screen as an overlay. It inflates a layout into itself, then sizes every text
 * and the back button from the screen size stored in PersistentData. Text sizes and container
 * margins are fractions of the screen height in pixels. The back button's width is a fraction of
 * the screen width, with its height kept to a fixed ratio. Pressing back plays a click sound and
 * closes through the base class, which notifies the listener and removes the overlay.
 */
package com.bradevik.bittersam.ui.custom.overlay;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.media.sound.FxPlayer;

public class CreditsOverlay extends AbstractActiveOverlay {

	/**
	 * Fractions of the screen height used as pixel margins. On a 1280 px tall screen the top
	 * margin is (int)(1280 * 0.064) = 81 px and the bottom margin is (int)(1280 * 0.040) = 51 px.
	 */
	private static final float CONTAINER_MARGIN_TOP_HEIGHT_PERCENT = 0.064f;
	private static final float CONTAINER_MARGIN_BOTTOM_HEIGHT_PERCENT = 0.040f;

	private static final float TEXT_HEIGHT_PERCENT = 0.040f;
	private static final float SMALL_TEXT_HEIGHT_PERCENT = 0.030f;

	/**
	 * A 720 px wide screen gives a back button width of (int)(720 * 0.171) = 123 px and a height
	 * of (int)(123 * 180 / 198) = 111 px.
	 */
	private static final float BUTTON_BACK_WIDTH_PERCENT = 0.171f;
	private static final float BUTTON_BACK_HEIGHT_TO_WIDTH_RATIO = (180f / 198f);

	private ViewGroup mContainer = null;
	private TextView mTitleGameDesign = null;
	private TextView mP1GameDesign = null;
	private TextView mTitleArt = null;
	private TextView mP1Art = null;
	private TextView mP2Art = null;
	private TextView mTitleLeadDev = null;
	private TextView mP1LeadDev = null;
	private TextView mTitleAndDev = null;
	private TextView mP1AndDev = null;
	private TextView mTitleMusicSfx = null;
	private TextView mP1MusicSfx = null;
	private TextView mP2MusicSfx = null;
	private TextView mCopyrightP1 = null;
	private TextView mCopyrightP2 = null;
	private TextView mCopyrightSymbol = null;
	private ImageButton mBackButton = null;

	public CreditsOverlay(Context context) {
		super(context);
		init(context);
	}

	public CreditsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CreditsOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// attachToRoot is true, so rootView is this overlay and each lookup searches the inflated
		// children.
		View rootView = LayoutInflater.from(context).inflate(R.layout.overlay_credits, this, true);

		mContainer = (ViewGroup) rootView.findViewById(R.id.overlay_credits_container);
		mTitleGameDesign = (TextView) rootView.findViewById(R.id.overlay_credits_title_game_design);
		mP1GameDesign = (TextView) rootView.findViewById(R.id.overlay_credits_p1_game_design);
		mTitleArt = (TextView) rootView.findViewById(R.id.overlay_credits_title_art);
		mP1Art = (TextView) rootView.findViewById(R.id.overlay_credits_p1_art);
		mP2Art = (TextView) rootView.findViewById(R.id.overlay_credits_p2_art);
		mTitleLeadDev = (TextView) rootView.findViewById(R.id.overlay_credits_title_lead_dev);
		mP1LeadDev = (TextView) rootView.findViewById(R.id.overlay_credits_p1_lead_dev);
		mTitleAndDev = (TextView) rootView.findViewById(R.id.overlay_credits_title_android_dev);
		mP1AndDev = (TextView) rootView.findViewById(R.id.overlay_credits_p1_android_dev);
		mTitleMusicSfx = (TextView) rootView.findViewById(R.id.overlay_credits_title_music_and_fx);
		mP1MusicSfx = (TextView) rootView.findViewById(R.id.overlay_credits_p1_music_and_fx);
		mP2MusicSfx = (TextView) rootView.findViewById(R.id.overlay_credits_p2_music_and_fx);
		mCopyrightP1 = (TextView) rootView.findViewById(R.id.overlay_credits_copyright_part1);
		mCopyrightP2 = (TextView) rootView.findViewById(R.id.overlay_credits_copyright_part2);
		mCopyrightSymbol = (TextView) rootView.findViewById(R.id.overlay_credits_copyright_symbol);
		mBackButton = (ImageButton) rootView.findViewById(R.id.overlay_credits_back);

		setBackgroundResource(R.drawable.credits_bkg);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Globals.from(getContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK2);
				CreditsOverlay.this.close();
			}
		});

		// Must run after all lookups, since it reads every view field.
		adjustViewSize();
	}

	/**
	 * Runs from the constructor, before the view is measured, so sizes come from the stored screen
	 * size rather than from the view itself.
	 */
	private void adjustViewSize() {
		Point p = PersistentData.from(getContext()).getScreenSize();
		int screenH = p.y;
		int mainTextSize = (int) (screenH * TEXT_HEIGHT_PERCENT);
		int smallTextSize = (int) (screenH * SMALL_TEXT_HEIGHT_PERCENT);

		// Edits the existing LayoutParams in place. The cast requires the container's parent to
		// give it FrameLayout params.
		FrameLayout.LayoutParams paramsContainer = (LayoutParams) mContainer.getLayoutParams();
		paramsContainer.topMargin = (int) (screenH * CONTAINER_MARGIN_TOP_HEIGHT_PERCENT);
		paramsContainer.bottomMargin = (int) (screenH * CONTAINER_MARGIN_BOTTOM_HEIGHT_PERCENT);

		// COMPLEX_UNIT_PX sets raw pixels, so text follows the screen height and ignores the
		// user's font scale.
		mTitleGameDesign.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mP1GameDesign.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mTitleArt.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mP1Art.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mP2Art.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mTitleLeadDev.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mP1LeadDev.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mTitleAndDev.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mP1AndDev.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mTitleMusicSfx.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mP1MusicSfx.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		mP2MusicSfx.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);

		mCopyrightP1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		mCopyrightP2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		mCopyrightSymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);

		ViewGroup.LayoutParams paramsBack = mBackButton.getLayoutParams();
		paramsBack.width = (int) (p.x * BUTTON_BACK_WIDTH_PERCENT);
		paramsBack.height = (int) (paramsBack.width * BUTTON_BACK_HEIGHT_TO_WIDTH_RATIO);
	}

	/**
	 * Credits have no timed animation, so this is empty.
	 */
	@Override
	public void startTimer() {
	}

}
