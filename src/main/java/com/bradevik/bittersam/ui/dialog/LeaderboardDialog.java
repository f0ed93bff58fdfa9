/*
 * Builds the game-services panel, a vertical layout with a sign-in bar, a sign-out bar and buttons
 * for showing leaderboards and achievements. Construction finds the child views and wires each
 * button to forward its click to one LeaderboardDialogListener. It then sizes everything from the
 * screen size stored in PersistentData. The owner must call setListener before clicks have any
 * effect, and must call onUpdateContent to choose which bar is shown, because construction leaves
 * both bars as the layout defines them. After a sign-out click the panel refreshes itself; after a
 * sign-in click it does not.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.ui.custom.view.AutoFitTypefacedTextView;
import com.bradevik.bittersam.ui.custom.view.TypefacedButton;

public class LeaderboardDialog extends LinearLayout implements DialogBaseView.DialogEvents {

    // PRIVATE FIELDS
    private LeaderboardDialogListener mListener = null;

    private ViewGroup mButtonContainer = null;
    private TypefacedButton mShowLeaderboardButton = null;
    private TypefacedButton mShowAchievementsButton = null;
    private ImageButton mSignInButton = null;
    private TypefacedButton mSignOutButton = null;
    private AutoFitTypefacedTextView mSignInText = null;
    private AutoFitTypefacedTextView mSignOutText = null;

    // Layout
    private static final float SIGN_IN_HEIGHT_TO_WIDTH_RATIO = 0.2195122f; // 72 / 328
    /**
     * Sign-out height is derived from the sign-out button's own width, which comes from
     * SIGN_OUT_WIDTH_PERCENT rather than the shared button width, so this button is narrower than
     * the other buttons.
     */
    private static final float SIGN_OUT_HEIGHT_TO_WIDTH_RATIO = 0.45643154f; // 89 /195
    private static final float SIGN_OUT_WIDTH_PERCENT = 0.33472222f;
    private static final float BUTTON_RESOURCE_DESIGN_WIDTH_RATIO = 0.6f;
    private static final float BUTTON_RESOURCE_HEIGHT_WIDTH_RATIO = 0.3439153f; // 130 / 378
    private static final float MARGIN_VERTICAL_HEIGHT_PERCENT = 0.1f;
    /**
     * These are fractions of screen height, applied as text sizes in raw pixels, so text scales
     * with the screen height and ignores the user's font scale.
     */
    private static final float TEXT_HEIGHT_PERCENT = 0.052f;
    private static final float LOGIN_TEXT_HEIGHT_PERCENT = 0.035f;

    // CTOR
    public LeaderboardDialog(Context context) {
        super(context);
        init(context);
    }

    public LeaderboardDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public LeaderboardDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // PRIVATE METHODS
    private void init(Context context) {

        // Orientation is set before inflating so the inflated children stack top to bottom inside
        // this view.
        setOrientation(VERTICAL);

        // attachToRoot is true, so the layout's children are added directly to this view and
        // rootView is this view itself; the lookups below search its subtree.
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_leaderboard, this, true);

        mButtonContainer = (ViewGroup) rootView.findViewById(R.id.overlay_game_services_container);

        mSignInButton = (ImageButton) rootView.findViewById(R.id.google_plus_sign_in_button);
        mSignOutButton = (TypefacedButton) rootView.findViewById(R.id.google_plus_sign_out_button);

        mShowLeaderboardButton = (TypefacedButton) rootView.findViewById(R.id.overlay_leaderboard_show_leaderboard);
        mShowAchievementsButton = (TypefacedButton) rootView.findViewById(R.id.overlay_leaderboard_show_achievements);

        mSignInText = (AutoFitTypefacedTextView) rootView.findViewById(R.id.google_plus_sign_in_text);
        mSignOutText = (AutoFitTypefacedTextView) rootView.findViewById(R.id.google_plus_sign_out_text);

        // Each button forwards only when a listener is set, so clicks made before setListener are
        // dropped.
        mSignInButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSignInButtonClicked();
                }
            }
        });

        mSignOutButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSignOutButtonClicked();
                }

                // Re-reads sign-in state right after the listener handles sign-out, so the bars
                // swap as soon as isSignedInGooglePlus reports false. If the listener still
                // reports signed in at this moment, the bars stay as they are until the next
                // onUpdateContent call.
                onUpdateContent();
            }
        });

        mShowLeaderboardButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShowLeaderboardsRequested();
                }
            }
        });

        mShowAchievementsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShowAchievementsRequested();
                }
            }
        });

        // This runs last, after every field is assigned, because adjustViewSize dereferences all
        // of them.
        adjustViewSize();
    }

    /**
     * Sizes every child as a fraction of the screen, truncating to ints. For example, on a
     * 1080x1920 screen the container is 864 wide with a 192 top margin, and the leaderboard and
     * achievements buttons are 648x222 with 99.84 px text. The sign-in button is 648x142 and the
     * sign-out button is 361x164. The container cast needs a LinearLayout parent and the
     * achievements cast needs a FrameLayout parent; otherwise a ClassCastException is thrown.
     */
    private void adjustViewSize() {

        Point screenSize = PersistentData.from(getContext()).getScreenSize();

        LayoutParams paramsContainer = (LayoutParams) mButtonContainer.getLayoutParams();
        paramsContainer.width = (int) (screenSize.x * 0.8f);
        paramsContainer.topMargin = (int) (screenSize.y * MARGIN_VERTICAL_HEIGHT_PERCENT);

        ViewGroup.LayoutParams paramsLeaderboard = mShowLeaderboardButton.getLayoutParams();
        paramsLeaderboard.width = (int) (screenSize.x * BUTTON_RESOURCE_DESIGN_WIDTH_RATIO);
        paramsLeaderboard.height = (int) (paramsLeaderboard.width * BUTTON_RESOURCE_HEIGHT_WIDTH_RATIO);
        mShowLeaderboardButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y * TEXT_HEIGHT_PERCENT);

        FrameLayout.LayoutParams paramsAchievements = (FrameLayout.LayoutParams) mShowAchievementsButton.getLayoutParams();
        paramsAchievements.width = (int) (screenSize.x * BUTTON_RESOURCE_DESIGN_WIDTH_RATIO);
        paramsAchievements.height = (int) (paramsAchievements.width * BUTTON_RESOURCE_HEIGHT_WIDTH_RATIO);
        // Only the achievements button gets this extra gap, 3% of screen height, which is 57 px at
        // 1920, to separate it from the leaderboard button.
        paramsAchievements.topMargin = (int) (screenSize.y * 0.03f);
        mShowAchievementsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y * TEXT_HEIGHT_PERCENT);

        ViewGroup.LayoutParams paramsSignIn = mSignInButton.getLayoutParams();
        paramsSignIn.width = (int) (screenSize.x * BUTTON_RESOURCE_DESIGN_WIDTH_RATIO);
        paramsSignIn.height = (int) (paramsSignIn.width * SIGN_IN_HEIGHT_TO_WIDTH_RATIO);

        ViewGroup.LayoutParams paramsSignOut = mSignOutButton.getLayoutParams();
        paramsSignOut.width = (int) (screenSize.x * SIGN_OUT_WIDTH_PERCENT);
        paramsSignOut.height = (int) (paramsSignOut.width * SIGN_OUT_HEIGHT_TO_WIDTH_RATIO);
        mSignOutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y * TEXT_HEIGHT_PERCENT);

        // The sign-in and sign-out captions share a smaller size than the buttons, for example
        // 1920 * 0.035 = 67.2 px.
        mSignInText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y * LOGIN_TEXT_HEIGHT_PERCENT);
        mSignOutText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y * LOGIN_TEXT_HEIGHT_PERCENT);
    }

    // PUBLIC METHODS
    public void setListener(LeaderboardDialogListener listener) {
        // Replaces any earlier listener. Passing null silences all four buttons and makes
        // onUpdateContent do nothing.
        mListener = listener;
    }

    /**
     * Does nothing; this view keeps no reference to its parent dialog.
     */
    @Override
    public void setParent(DialogBaseView parent) {

    }

    @Override
    public void onCloseDialog() {

    }

    /**
     * Shows exactly one of the two bars and hides the other with GONE so it takes no space.
     * Without a listener it does nothing, and both bars keep their layout-defined visibility. The
     * bars are looked up by id on every call.
     */
    @Override
    public void onUpdateContent() {
        if (mListener != null) {
            boolean signedIn = mListener.isSignedInGooglePlus();

            findViewById(R.id.sign_in_bar).setVisibility(signedIn ? View.GONE : View.VISIBLE);
            findViewById(R.id.sign_out_bar).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Callbacks the owner implements. isSignedInGooglePlus is queried on each onUpdateContent
     * call, including the one after every sign-out click.
     */
    public interface LeaderboardDialogListener {
        void onSignInButtonClicked();

        void onSignOutButtonClicked();

        void onShowAchievementsRequested();

        void onShowLeaderboardsRequested();

        boolean isSignedInGooglePlus();
    }
}
