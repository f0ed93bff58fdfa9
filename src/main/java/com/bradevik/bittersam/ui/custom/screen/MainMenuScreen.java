/*
 * Builds the main menu screen by inflating its layout into itself and sizing the title, buttons
 * and images as fractions of the screen size. It then loads the background, title and syringe
 * bitmaps. The play button plays a click sound and notifies the registered IScrollRunner. The
 * invite, settings and leaderboard buttons play a sound and open dialogs through a DialogBaseView
 * supplied later by setDialogBase. Callers pair loadTextures and unloadTextures, which share a
 * loaded flag so that bitmaps are loaded at most once until they are released.
 */
package com.bradevik.bittersam.ui.custom.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.media.sound.FxPlayer;
import com.bradevik.bittersam.ui.custom.view.AutoFitTypefacedTextView;
import com.bradevik.bittersam.ui.custom.view.HangingSamView;
import com.bradevik.bittersam.ui.custom.view.IScrollRunner;
import com.bradevik.bittersam.ui.dialog.DialogBaseView;
import com.bradevik.bittersam.ui.dialog.DialogFactory;
import com.bradevik.bittersam.ui.dialog.LeaderboardDialog;
import com.bradevik.bittersam.ui.dialog.WatchVideoDialog;
import com.bradevik.bittersam.util.FileUtils;
import com.bradevik.bittersam.util.ObjectUtils;

public class MainMenuScreen extends FrameLayout {

  /** Margin relative to width of screen */
  private static final float GENERAL_MARGIN_WIDTH_PERCENT = 0.0080f;

  /**
   * Each HEIGHT_TO_WIDTH ratio gives a view's height as its computed width times the ratio, which
   * keeps the artwork's aspect ratio on any screen. For example, a 1080 px wide screen gives a
   * title width of (int)(1080 * 0.59444) = 641 and a height of (int)(641 * 1.01168) = 648.
   */
  private static final float TITLE_HEIGHT_TO_WIDTH_RATIO = 1.01168f;
  private static final float TITLE_WIDTH_SCREEN_PERCENT = 0.59444f;

  private static final float PLAY_HEIGHT_TO_WIDTH_RATIO = 0.953389f;
  private static final float PLAY_WIDTH_SCREEN_PERCENT = 0.3278f;
  /**
   * Unlike the other percentages, the top margin is a fraction of the screen height (y), not the
   * width.
   */
  private static final float PLAY_MARGIN_TOP_PERCENT = 0.46f;
  private static final float PLAY_MARGIN_LEFT_PERCENT = 0.14f;

  private static final float MORE_GAMES_HEIGHT_TO_WIDTH_RATIO = 0.3719f;
  private static final float MORE_GAMES_WIDTH_SCREEN_PERCENT = 0.3361112f;
  private static final float MORE_GAMES_TEXT_HEIGHT_PERCENT = 0.04f;

  /**
   * Used as the right margin for both the invite and the leaderboard buttons.
   */
  private static final float INVITE_MARGING_RIGHT_PERCENT = 0.02f;
  private static final float INVITE_WIDTH_SCREEN_PERCENT = 0.1166670f;

  private static final float SETTINGS_WIDTH_SCREEN_PERCENT = 0.1166670f;

  private static final float LEADERBOARD_WIDTH_SCREEN_PERCENT = 0.1388889f;
  private static final float LEADERBOARD_HEIGHT_TO_WIDTH_RATIO = 0.84f;

  private static final float SYRINGE_HEIGHT_TO_WIDTH_RATIO = 0.381359f;
  private static final float SYRINGE_WIDTH_SCREEN_PERCENT = 0.327778f;
  /**
   * The left margin is a fraction of the screen width and the bottom margin a fraction of the
   * screen height.
   */
  private static final float SYRINGE_LEFT_MARGIN_PERCENT = 0.227778f;
  private static final float SYRINGE_BOTTOM_MARGIN_PERCENT = 0.14687f;

  private Button mPlayButton = null;
  private ImageButton mInviteButton = null;
  private ImageButton mSettingsButton = null;
  private ImageButton mLeaderboardButton = null;
  private ViewGroup mMoreGamesFrame = null;
  private Button mMoreGamesButton = null;
  private AutoFitTypefacedTextView mMoreGamesTextView = null;
  private HangingSamView mSamView = null;
  private DialogBaseView mDialogBase = null;
  private ImageView mBackground = null;
  private ImageView mTitle = null;
  private ImageView mSyringe = null;
  private ViewGroup mButtonContainer = null;

  /**
   * Guards loadTextures so that repeated calls do not decode the bitmaps again; unloadTextures
   * clears it.
   */
  private boolean isTexturesLoaded = false;

  /**
   * The bitmaps are kept here so that unloadTextures can recycle exactly the instances it handed
   * to the ImageViews.
   */
  private Bitmap mBackgroundBitmap = null;
  private Bitmap mTitleBitmap = null;
  private Bitmap mSyringeBitmap = null;

  /**
   * Notified when Play is tapped; it may stay null, in which case Play only plays its sound.
   */
  private IScrollRunner mListener = null;

  public MainMenuScreen(Context context) {
    super(context);
    init(context);
  }

  public MainMenuScreen(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public MainMenuScreen(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Shared by all three constructors. The view lookups must come first, because adjustViewSize
   * reads their layout params and loadTextures sets their images.
   */
  private void init(Context context) {

    // Reset before loadTextures runs at the end, so construction always decodes the bitmaps.
    isTexturesLoaded = false;
    // With attachToRoot set to true, inflate returns this screen itself, so the lookups below find
    // children of this FrameLayout.
    View rootView = LayoutInflater.from(context).inflate(R.layout.screen_main, this, true);
    this.mBackground = (ImageView)rootView.findViewById(R.id.screen_main_bkg);
    this.mPlayButton = (Button)rootView.findViewById(R.id.screen_main_play);
    this.mInviteButton = (ImageButton)rootView.findViewById(R.id.screen_main_invite);
    this.mSettingsButton = (ImageButton)rootView.findViewById(R.id.screen_main_settings);
    this.mLeaderboardButton = (ImageButton)rootView.findViewById(R.id.screen_main_leaderboard);
    this.mMoreGamesFrame = (ViewGroup)rootView.findViewById(R.id.screen_main_more_games_frame);
    this.mMoreGamesButton = (Button)rootView.findViewById(R.id.screen_main_more_games_button);
    this.mMoreGamesTextView = (AutoFitTypefacedTextView)rootView.findViewById(R.id.screen_main_more_games_text);
    this.mSamView = (HangingSamView)rootView.findViewById(R.id.screen_main_sam);
    this.mButtonContainer = (ViewGroup)rootView.findViewById(R.id.screen_main_button_container);
    this.mTitle = (ImageView)rootView.findViewById(R.id.screen_main_title);
    this.mSyringe = (ImageView)rootView.findViewById(R.id.screen_main_syringe);

    this.mPlayButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Globals.from(getContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK);
        if (mListener != null) {
          mListener.onScroll();
        }
      }
    });
    // mDialogBase is read when the button is clicked, so setDialogBase must have been called
    // before the user can tap the invite, settings or leaderboard button.
    this.mInviteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Globals.from(getContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK2);
        mDialogBase.showDialog(DialogFactory.DIALOG_TYPE_INVITE);
      }
    });
    this.mSettingsButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Globals.from(getContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK2);
        mDialogBase.showDialog(DialogFactory.DIALOG_TYPE_SETTINGS);
      }
    });
    this.mLeaderboardButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Globals.from(getContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK2);
        mDialogBase.showDialog(DialogFactory.DIALOG_TYPE_GAME_SERVICES);
      }
    });
    // adjust view size to resolution ratio
    adjustViewSize();

    // Load textures
    loadTextures();
  }

  /**
   * Mutates each child's existing layout params in place. The casts require the play button, the
   * more-games frame, the button container and the syringe to have FrameLayout params, and the
   * invite and leaderboard buttons to have LinearLayout params, or a ClassCastException follows.
   */
  private void adjustViewSize() {
    Point screenSize = Globals.from(getContext()).getScreenSize();

    // Common margin
    int margin = (int)(screenSize.x * GENERAL_MARGIN_WIDTH_PERCENT);

    ViewGroup.LayoutParams paramsTitle = this.mTitle.getLayoutParams();
    paramsTitle.width = (int)(screenSize.x *TITLE_WIDTH_SCREEN_PERCENT);
    paramsTitle.height = (int)(paramsTitle.width * TITLE_HEIGHT_TO_WIDTH_RATIO);

    // Adjust the play button
    LayoutParams paramsPlay = (LayoutParams) this.mPlayButton.getLayoutParams();
    paramsPlay.width = (int)(screenSize.x * PLAY_WIDTH_SCREEN_PERCENT);
    paramsPlay.height = (int)(paramsPlay.width * PLAY_HEIGHT_TO_WIDTH_RATIO);
    // On a 1920 px tall screen the top margin is (int)(1920 * 0.46) = 883, and a 1080 px width
    // gives a left margin of 151.
    paramsPlay.topMargin = (int)(screenSize.y * PLAY_MARGIN_TOP_PERCENT);
    paramsPlay.leftMargin = (int)(screenSize.x * PLAY_MARGIN_LEFT_PERCENT);

    // Adjust more games button
    LayoutParams paramsMoreGames = (LayoutParams) this.mMoreGamesFrame.getLayoutParams();
    paramsMoreGames.width = (int)(screenSize.x * MORE_GAMES_WIDTH_SCREEN_PERCENT);
    paramsMoreGames.height = (int)(paramsMoreGames.width * MORE_GAMES_HEIGHT_TO_WIDTH_RATIO);
    paramsMoreGames.leftMargin = 3 * margin;
    paramsMoreGames.bottomMargin = 2 * margin;
    // The text size is set in raw pixels equal to the frame's height. The padding of three margins
    // on every side takes room from that frame.
    mMoreGamesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paramsMoreGames.height);
    mMoreGamesTextView.setPadding(3 * margin, 3 * margin, 3 * margin, 3 * margin);

    // Adjust invite button
    LinearLayout.LayoutParams paramsInvite = (LinearLayout.LayoutParams) this.mInviteButton.getLayoutParams();
    // Sets width and height to the same value, making the invite button square; the settings
    // button below is sized the same way.
    paramsInvite.width = paramsInvite.height = (int)(screenSize.x * INVITE_WIDTH_SCREEN_PERCENT);
    paramsInvite.rightMargin = (int)(screenSize.x * INVITE_MARGING_RIGHT_PERCENT);

    // Adjust settings button
    ViewGroup.LayoutParams paramsSettings = this.mSettingsButton.getLayoutParams();
    paramsSettings.width = paramsSettings.height = (int)(screenSize.x * SETTINGS_WIDTH_SCREEN_PERCENT);

    // Adjust leaderboard button
    LinearLayout.LayoutParams paramsLeaderboard = (LinearLayout.LayoutParams) this.mLeaderboardButton.getLayoutParams();
    paramsLeaderboard.width = (int)(screenSize.x * LEADERBOARD_WIDTH_SCREEN_PERCENT);
    // For a 1080 px width this gives a width of (int)(1080 * 0.1388889) = 150 and a height of
    // (int)(150 * 0.84) = 126.
    paramsLeaderboard.height = (int)(paramsLeaderboard.width * LEADERBOARD_HEIGHT_TO_WIDTH_RATIO);
    paramsLeaderboard.rightMargin = (int)(screenSize.x * INVITE_MARGING_RIGHT_PERCENT);

    // Adjust the padded container appropriately
    LayoutParams paramsButtonContainer = (LayoutParams) this.mButtonContainer.getLayoutParams();
    // Only the container's margins are set here, so its size comes from the buttons sized above.
    paramsButtonContainer.rightMargin = 2 * margin;
    paramsButtonContainer.bottomMargin = 2 * margin;

    // Adjust syringe size and margins
    LayoutParams paramsSyringe = (LayoutParams) this.mSyringe.getLayoutParams();
    paramsSyringe.width = (int)(screenSize.x * SYRINGE_WIDTH_SCREEN_PERCENT);
    paramsSyringe.height = (int)(paramsSyringe.width * SYRINGE_HEIGHT_TO_WIDTH_RATIO);
    // With a 1080 by 1920 screen, the syringe gets a left margin of 246, a bottom margin of 281,
    // and zero top and right margins.
    paramsSyringe.setMargins( (int)(screenSize.x * SYRINGE_LEFT_MARGIN_PERCENT), 0, 0, (int)(screenSize.y * SYRINGE_BOTTOM_MARGIN_PERCENT) );
  }

  /**
   * Does nothing while the flag is set. Otherwise it decodes the three bitmaps, shows them, and
   * also asks the hanging Sam view to load its own textures. The flag is set only after all of
   * that is done.
   */
  public void loadTextures() {
    if (!isTexturesLoaded) {
      this.mBackgroundBitmap = FileUtils.loadBitmap(getResources(), R.drawable.menu_android_small, true);
      this.mTitleBitmap = FileUtils.loadBitmap(getResources(), R.drawable.main_title, false);
      this.mSyringeBitmap = FileUtils.loadBitmap(getResources(), R.drawable.syringe, false);
      this.mBackground.setImageBitmap(mBackgroundBitmap);
      this.mTitle.setImageBitmap(mTitleBitmap);
      this.mSyringe.setImageBitmap(mSyringeBitmap);
      mSamView.loadTextures();
      isTexturesLoaded = true;
    }
  }

  /**
   * The ImageViews are cleared before the bitmaps are recycled, so no view keeps a recycled bitmap
   * to draw. The references and the flag are then reset so that the next loadTextures decodes the
   * bitmaps again.
   */
  public void unloadTextures() {
    this.mBackground.setImageBitmap(null);
    this.mTitle.setImageBitmap(null);
    this.mSyringe.setImageBitmap(null);
    ObjectUtils.safeRecycle(this.mBackgroundBitmap);
    ObjectUtils.safeRecycle(this.mTitleBitmap);
    ObjectUtils.safeRecycle(this.mSyringeBitmap);
    this.mBackgroundBitmap = null;
    this.mTitleBitmap = null;
    this.mSyringeBitmap = null;
    isTexturesLoaded = false;
  }

  /**
   * Must be called before any of the dialog-related setters below and before the dialog buttons
   * are used, since they all dereference this field.
   */
  public void setDialogBase(DialogBaseView dialogBase) {
    this.mDialogBase = dialogBase;
  }

  /**
   * Forwards directly to the hanging Sam view; this screen keeps no state of its own for it.
   */
  public void setAnimationRunning(boolean set) {
    this.mSamView.setAnimationRunning(set);
  }

  public void setOnScrollRunner(IScrollRunner listener) {
    this.mListener = listener;
  }

  /**
   * init attaches no listener to the more-games button, so this setter is its only click handler.
   */
  public void setOnMoreGamesClickListener(OnClickListener listener) {
    this.mMoreGamesButton.setOnClickListener(listener);
  }

  /**
   * This setter and the ones after it only forward to the dialog base, so they depend on
   * setDialogBase having been called first.
   */
  public void setOnLeaderBoardClickListener(LeaderboardDialog.LeaderboardDialogListener listener) {
    this.mDialogBase.setLeaderboardDialogListener(listener);
  }

  public void setFacebookAppRequestOnClickListener(View.OnClickListener listener) {
    this.mDialogBase.setFacebookAppRequestOnClickListener(listener);
  }

  public void setCreditsOnClickListener(View.OnClickListener listener) {
    this.mDialogBase.setCreditsOnClickListener(listener);
  }

  public void setResetOnClickListener(View.OnClickListener listener) {
    this.mDialogBase.setResetOnClickListener(listener);
  }

  public void setVideoOfferListener(WatchVideoDialog.VideoOfferListener listener) {
    this.mDialogBase.setVideoOfferListener(listener);
  }
}
