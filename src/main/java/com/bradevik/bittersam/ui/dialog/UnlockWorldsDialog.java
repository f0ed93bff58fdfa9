/*
 * Builds the panel that tells the player how many crystals are missing to unlock a world, and
 * offers a purchase button. Construction keeps the context and inflates the layout into this
 * vertical view. It forwards purchase clicks to an IBillingEvents listener when one is set, then
 * sizes the views from the screen size held by Globals. The owner fills in the count with
 * setMissingCrystals and sets the listener with setBillingEventsListener.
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
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.ui.custom.view.IBillingEvents;
import com.bradevik.bittersam.ui.custom.view.TypefacedButton;
import com.bradevik.bittersam.ui.custom.view.TypefacedTextView;

public class UnlockWorldsDialog extends LinearLayout implements DialogBaseView.DialogEvents {

    // PRIVATE FIELDS
    private Context mContext = null;

    private ImageView mDialogLogo = null;
    private TypefacedTextView mYouAreMissing = null;
    private TextView mMissingCrystals = null;
    private TypefacedTextView mToUnlockWorld = null;
    private TypefacedButton mPurchaseUnlock = null;

    private ViewGroup mTextContainer = null;

    private IBillingEvents mListener = null;

    // Layout
    private static final float LOGO_WIDTH_SCREEN_PRECENT = 0.859375f; // 330 / 384
    private static final float LOGO_HEIGHT_TO_WIDTH_RATIO = 0.63685155f;
    private static final float MARGIN_TOP_HEIGHT_PERCENT = 0.051f; // 158 / 3100
    private static final float MARGIN_BOTTOM_HEIGHT_PERCENT = 0.055f; // 170 / 3100
    private static final float CRYSTAL_WIDTH_SCREEN_PRECENT = 0.1484375f;
    private static final float CRYSTAL_HEIGHT_TO_WIDTH_RATIO = 0.947368f; // 36 / 38
    private static final float BUTTON_RESOURCE_DESIGN_WIDTH_RATIO = 0.6f;
    private static final float BUTTON_RESOURCE_WIDTH_HEIGHT_RATIO = 2.907f;
    private static final float TEXT_HEIGHT_PERCENT = 0.06f;
    private static final float BUTTON_TEXT_HEIGHT_PERCENT = 0.054f;
    private static final int MINIMUM_TEXT_SIZE_PX = 50;

    // CTOR
    public UnlockWorldsDialog(Context context) {
        super(context);
        init(context);
    }

    public UnlockWorldsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public UnlockWorldsDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    // PRIVATE METHODS
    private void init(Context context) {

        // Stored before adjustViewSize runs, because that method reads the screen size through
        // mContext.
        mContext = context;

        setOrientation(VERTICAL);

        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_unlock, this, true);

        mTextContainer = (ViewGroup) rootView.findViewById(R.id.dialog_unlock_text_container);

        mDialogLogo = (ImageView) rootView.findViewById(R.id.dialog_unlock_logo);

        mYouAreMissing = (TypefacedTextView) rootView.findViewById(R.id.dialog_unlock_crystals_you_are);

        mMissingCrystals = (TypefacedTextView) rootView.findViewById(R.id.dialog_unlock_crystals_missing);

        mToUnlockWorld = (TypefacedTextView) rootView.findViewById(R.id.dialog_unlock_crystals_to_unlcok);

        mPurchaseUnlock = (TypefacedButton) rootView.findViewById(R.id.dialog_unlock_purchase);
        // Clicks made before setBillingEventsListener, or after it is given null, are ignored.
        mPurchaseUnlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPurchaseUnlockClickListener();
                }
            }
        });

        adjustViewSize();

    }

    /**
     * Shows the number as plain decimal text, so 12 becomes "12". The value is not checked, so
     * zero or a negative count is shown as given.
     */
    public void setMissingCrystals(int crystals) {
        mMissingCrystals.setText(String.valueOf(crystals));
    }

    /**
     * Sizes views as fractions of the screen, truncating to ints. For example, on a 1080x1920
     * screen the logo is 928x590 with a 97 top margin and a 28 bottom margin (29% of the top
     * margin). The button is 648 wide and 648 / 2.907 = 222 high, with a 105 bottom margin and a
     * 31 top margin (30% of the bottom margin).
     */
    private void adjustViewSize() {

        Point screenSize = Globals.from(mContext).getScreenSize();

        // Logo
        LinearLayout.LayoutParams paramsLogo = (LayoutParams) mDialogLogo.getLayoutParams();
        // The logo and button casts need a LinearLayout parent, or a ClassCastException is thrown.
        paramsLogo.width = (int) (screenSize.x * LOGO_WIDTH_SCREEN_PRECENT);
        paramsLogo.height = (int) (paramsLogo.width * LOGO_HEIGHT_TO_WIDTH_RATIO);
        paramsLogo.topMargin = (int) (screenSize.y * MARGIN_TOP_HEIGHT_PERCENT);
        paramsLogo.bottomMargin = (int) (paramsLogo.topMargin * 0.29f);

        // Button
        LinearLayout.LayoutParams paramsButton = (LayoutParams) mPurchaseUnlock.getLayoutParams();
        paramsButton.width = (int) (screenSize.x * BUTTON_RESOURCE_DESIGN_WIDTH_RATIO);
        paramsButton.height = (int) (paramsButton.width / BUTTON_RESOURCE_WIDTH_HEIGHT_RATIO);
        paramsButton.bottomMargin = (int) (screenSize.y * MARGIN_BOTTOM_HEIGHT_PERCENT);
        paramsButton.topMargin = (int) (paramsButton.bottomMargin * 0.3f);
        // The button text size is cut to whole pixels before use, so 1920 * 0.054 = 103.68 becomes
        // 103.
        mPurchaseUnlock.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (screenSize.y * BUTTON_TEXT_HEIGHT_PERCENT));

        ViewGroup.LayoutParams paramsTextContainer = mTextContainer.getLayoutParams();
        paramsTextContainer.width = (int) (screenSize.x * 0.7f);
        // The three text lines share one size with a floor. A 1920-high screen gives 115, but an
        // 800-high screen gives 48, which is raised to MINIMUM_TEXT_SIZE_PX, 50.
        int textSizeInPx = Math.max((int) (screenSize.y * TEXT_HEIGHT_PERCENT), MINIMUM_TEXT_SIZE_PX);
        mYouAreMissing.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
        mMissingCrystals.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
        mToUnlockWorld.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
    }

    // PUBLIC METHODS
    @Override
    public void setParent(DialogBaseView parent) {

    }

    /**
     * Replaces any earlier listener; the purchase click reads this field each time it fires.
     */
    public void setBillingEventsListener(IBillingEvents listener) {
        mListener = listener;
    }

    @Override
    public void onCloseDialog() {

    }

    @Override
    public void onUpdateContent() {

    }
}
