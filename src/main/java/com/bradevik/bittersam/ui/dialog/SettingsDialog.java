/*
 * Builds the settings panel: a logo, music and sound-effect toggles, and reset and credits
 * buttons, inflated into this vertical layout. Construction first restores the toggles from
 * PersistentData. It then attaches listeners that save every change, drive the title music through
 * Globals and report the new state to AnalyticsManager. Finally it sizes the views from the screen
 * size held by Globals. Reset and credits clicks are not handled here; the owner supplies those
 * listeners through the two setters.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.analytics.AnalyticsManager;
import com.bradevik.bittersam.ui.custom.view.TypefacedButton;

public class SettingsDialog extends LinearLayout implements DialogBaseView.DialogEvents {

    // PRIVATE FIELDS
    private ViewGroup mButtonContainer = null;
    private ImageView mDialogLogo = null;
    private ToggleButton mMusicCheckBox = null;
    private ToggleButton mEffectsCheckBox = null;
    private TypefacedButton mResetButton = null;
    private TypefacedButton mCreditsButton = null;
    private AdView mAdView = null;

    // Layout
    private static final float LOGO_WIDTH_SCREEN_PRECENT = 0.57815f;
    /**
     * The logo height follows from its width, so the logo keeps its artwork proportions at any
     * screen width.
     */
    private static final float LOGO_HEIGHT_TO_WIDTH_RATIO = 0.2162162f; // 160 / 740
    private static final float TOGGLE_RESOURCE_HEIGHT_TO_WIDTH_RATIO = 0.96666f; // 145 / 150
    private static final float TOGGLE_RESOURCE_WIDTH_PERCENT = 0.25f;
    private static final float BUTTON_RESOURCE_HEIGHT_WIDTH_RATIO = 0.3439153f; // 130 / 378
    private static final float BUTTON_RESOURCE_DESIGN_WIDTH_RATIO = 0.6f;
    private static final float MARGIN_VERTICAL_HEIGHT_PERCENT = 0.18f;
    private static final float TEXT_HEIGHT_PERCENT = 0.052f;

    // CTOR
    public SettingsDialog(Context context) {
        super(context);
        init(context);
    }

    public SettingsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public SettingsDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // PRIVATE METHODS
    private void init(Context context) {

        setOrientation(VERTICAL);

        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_settings, this, true);

        mButtonContainer = (ViewGroup) rootView.findViewById(R.id.dialog_settings_button_container);
        mDialogLogo = (ImageView) rootView.findViewById(R.id.dialog_settings_logo);

        mMusicCheckBox = (ToggleButton) rootView.findViewById(R.id.dialog_settings_music);
        mEffectsCheckBox = (ToggleButton) rootView.findViewById(R.id.dialog_settings_effects);

        mResetButton = (TypefacedButton) rootView.findViewById(R.id.dialog_settings_reset);

        mCreditsButton = (TypefacedButton) rootView.findViewById(R.id.dialog_settings_credits);

        // Order matters here. The toggles get their saved state before setOnClick attaches
        // listeners, so restoring state fires no listener. It therefore does not rewrite storage,
        // start or stop music, or send analytics events.
        initViews(context);

        setOnClick();

        adjustViewSize();
    }


    /**
     * Copies the stored music and effects preferences onto the toggles, and hides the credits
     * button when Configs.isChan() is true. A hidden button is still sized later, but GONE keeps
     * it from taking space.
     */
    private void initViews(Context context) {

        mMusicCheckBox.setChecked(PersistentData.from(getContext()).isMusicOn());
        mEffectsCheckBox.setChecked(PersistentData.from(getContext()).isEffectsOn());

        if (Configs.isChan()) {
            mCreditsButton.setVisibility(View.GONE);
        }
    }

    private void setOnClick() {

        mMusicCheckBox.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new setting is saved before playback changes. Turning music on calls
                // toggleTitlePlayback and turning it off calls stopTitlePlayback.
                PersistentData.from(getContext()).setIsMusicOn(isChecked);
                if (isChecked) {
                    Globals.from(getContext()).toggleTitlePlayback();
                } else {
                    Globals.from(getContext()).stopTitlePlayback();
                }

                AnalyticsManager.sendMusicStateEvent(isChecked);
            }
        });

        mEffectsCheckBox.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Effects have no playback to adjust here, so the change is only stored and
                // reported.
                PersistentData.from(getContext()).setIsEffectsOn(isChecked);
                AnalyticsManager.sendFxStateEvent(isChecked);
            }
        });
    }

    /**
     * Sizes views as fractions of the screen, truncating to ints. For example, on a 1080x1920
     * screen the logo is 624x134 and the button container is 648 wide with a 345 top margin. Reset
     * and credits are 648x222 with 99.84 px text, and both toggles are 270x260. The container cast
     * needs a LinearLayout parent, or a ClassCastException is thrown.
     */
    private void adjustViewSize() {

        Point screenSize = Globals.from(getContext()).getScreenSize();

        ViewGroup.LayoutParams paramsLogo = mDialogLogo.getLayoutParams();
        paramsLogo.width = (int) (screenSize.x * LOGO_WIDTH_SCREEN_PRECENT);
        paramsLogo.height = (int) (paramsLogo.width * LOGO_HEIGHT_TO_WIDTH_RATIO);

        LinearLayout.LayoutParams paramsContainer = (LayoutParams) mButtonContainer.getLayoutParams();
        paramsContainer.width = (int) (screenSize.x * BUTTON_RESOURCE_DESIGN_WIDTH_RATIO);
        paramsContainer.topMargin = (int) (screenSize.y * MARGIN_VERTICAL_HEIGHT_PERCENT);

        ViewGroup.LayoutParams paramsReset = mResetButton.getLayoutParams();
        // Reset takes the container's width so it fills the container; credits then copies reset's
        // size exactly, so the two buttons always match.
        paramsReset.width = paramsContainer.width;
        paramsReset.height = (int) (paramsReset.width * BUTTON_RESOURCE_HEIGHT_WIDTH_RATIO);
        mResetButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y * TEXT_HEIGHT_PERCENT);

        ViewGroup.LayoutParams paramsCredits = mCreditsButton.getLayoutParams();
        paramsCredits.width = paramsReset.width;
        paramsCredits.height = paramsReset.height;
        mCreditsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y * TEXT_HEIGHT_PERCENT);

        ViewGroup.LayoutParams paramsMusic = mMusicCheckBox.getLayoutParams();
        paramsMusic.width = (int) (screenSize.x * TOGGLE_RESOURCE_WIDTH_PERCENT);
        paramsMusic.height = (int) (paramsMusic.width * TOGGLE_RESOURCE_HEIGHT_TO_WIDTH_RATIO);

        ViewGroup.LayoutParams paramsEffects = mEffectsCheckBox.getLayoutParams();
        // The effects toggle copies the music toggle's computed size, so both toggles stay
        // identical.
        paramsEffects.height = paramsMusic.height;
        paramsEffects.width = paramsMusic.width;
    }

    // PUBLIC METHODS
    @Override
    public void setParent(DialogBaseView parent) {

    }

    /**
     * Until this is called, this class handles no credits clicks. Each call replaces the listener
     * set before.
     */
    public void setCreditsOnClickListener(OnClickListener listener) {
        mCreditsButton.setOnClickListener(listener);
    }

    /**
     * Like the credits setter, each call replaces the reset button's earlier listener.
     */
    public void setResetOnClickListener(OnClickListener listener) {
        mResetButton.setOnClickListener(listener);
    }

    /**
     * Empty, because the toggles save on every change and leave nothing to write back when the
     * dialog closes.
     */
    @Override
    public void onCloseDialog() {

    }

    @Override
    public void onUpdateContent() {

    }
}
