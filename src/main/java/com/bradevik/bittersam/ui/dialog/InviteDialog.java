/*
 * Builds the invite popup content: a vertical list with a logo, a title and buttons for inviting
 * by email, Facebook and SMS. The constructor inflates the layout, binds each button container to
 * its handler and then scales every part from the screen size. Email and SMS build and start
 * system intents themselves, while Facebook is handed to a click listener that DialogBaseView
 * supplies when it shows this dialog. Each invite action that gets through sends an analytics
 * event carrying the current level and world.
 */
package com.bradevik.bittersam.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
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
import com.bradevik.bittersam.analytics.AnalyticsManager;

/**
 * NewApi is suppressed for the default SMS package lookup, which handleSmsInvite guards with an
 * SDK_INT check.
 */
@SuppressLint("NewApi")
public class InviteDialog extends LinearLayout implements DialogBaseView.DialogEvents {

	// General const
	private static final float GENERAL_MARGIN_STEP = 0.01f;

	// Logo const
	private static final float LOGO_WIDTH_SCREEN_PRECENT = 0.859375f;
	private static final float LOGO_HEIGHT_TO_WIDTH_RATIO = 0.7272727f;

	// Design ratio of the invite buttons
	private static final float BUTTON_RESOURCE_WIDTH_HEIGHT_RATIO = 3.545f;
	private static final float BUTTON_RESOURCE_DESIGN_WIDTH_RATIO = 0.62f;
	private static final float MARGIN_BOTTOM_PERCENT = 0.02f;
	private static final float BUTTON_ICON_WIDTH_PERCENT = 0.105468f;
	private static final float BUTTON_ICON_MARGIN_LEFT_WIDTH_RATIO = 0.03f;

	// Context
	private Context mContext = null;

	// Holders
	private LinearLayout mButtonContainer = null;
	private ImageView mDialogLogo = null;
	private TextView mTitle = null;
	private TextView mFbText = null;
	private TextView mEmailText = null;
	private TextView mSmsText = null;
	private ImageView mFbIcon = null;
	private ImageView mEmailIcon = null;
	private ImageView mSmsIcon = null;
	private ViewGroup mFbContainer = null;
	private ViewGroup mEmailContainer = null;
	private ViewGroup mSmsContainer = null;
	/**
	 * Shown only on devices with telephony; adjustViewSize switches the container weight sum
	 * together with its visibility.
	 */
	private ViewGroup mSmsSegment = null;

	// Design height of the texts in percents
	private static final float TITLE_HEIGHT_PERCENT = 0.065f;
	private static final float TEXT_HEIGHT_PERCENT = 0.052f;

	// Listeners
	private View.OnClickListener mFacebookAppRequestOnClickListener = null;

	public InviteDialog(Context context) {
		super(context);

		init(context);
	}

	public InviteDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public InviteDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context) {
		mContext = context;

		setOrientation(LinearLayout.VERTICAL);

		// Attaching to this makes the inflated rows children of this LinearLayout, so the
		// findViewById calls below search them directly.
		LayoutInflater.from(context).inflate(R.layout.dialog_invite, this,
				true);

		mButtonContainer = (LinearLayout) findViewById(R.id.dialog_invite_container);
		mDialogLogo = (ImageView) findViewById(R.id.dialog_invite_logo);
		mTitle = (TextView) findViewById(R.id.dialog_invite_title);
		mFbText = (TextView) findViewById(R.id.dialog_invite_fb_text);
		mEmailText = (TextView) findViewById(R.id.dialog_invite_email_text);
		mSmsText = (TextView) findViewById(R.id.dialog_invite_sms_text);
		mFbIcon = (ImageView) findViewById(R.id.dialog_invite_fb_icon);
		mEmailIcon = (ImageView) findViewById(R.id.dialog_invite_email_icon);
		mSmsIcon = (ImageView) findViewById(R.id.dialog_invite_sms_icon);
		mFbContainer = (ViewGroup) findViewById(R.id.dialog_invite_fb_container);
		mEmailContainer = (ViewGroup) findViewById(R.id.dialog_invite_email_container);
		mSmsContainer = (ViewGroup) findViewById(R.id.dialog_invite_sms_container);
		mSmsSegment = (ViewGroup) findViewById(R.id.dialog_invite_sms_segment);

		// Each button is a whole container, so a tap on its icon or text also triggers the
		// handler.
		mEmailContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleEmailInvite();
			}
		});

		mFbContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleFacebookAppRequest(v);
			}
		});

		mSmsContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSmsInvite();
			}
		});

		// Sizing runs last because it writes to the layout params of every holder found above.
		adjustViewSize();
	}

	/**
	 * All sizes derive from the screen. For 640x1136: margin step 6, button container 396 wide,
	 * each button 111 tall (396 / 3.545), icons 67 square with a 19 px left margin, title text
	 * about 73.8 px and button text about 59.1 px.
	 */
	private void adjustViewSize() {
		Point screenSize = Globals.from(mContext).getScreenSize();

		// Margin
		int generalMarginStep = (int) (screenSize.x * GENERAL_MARGIN_STEP);

		// Buttons container
		LinearLayout.LayoutParams paramsContainer = (LinearLayout.LayoutParams) mButtonContainer
				.getLayoutParams();
		paramsContainer.width = (int) (screenSize.x * BUTTON_RESOURCE_DESIGN_WIDTH_RATIO);
		paramsContainer.bottomMargin = (int) (screenSize.y * MARGIN_BOTTOM_PERCENT);

		// With telephony a fourth row appears, and the container gets a negative top margin of 0.7
		// of the bottom margin: 1136 * 0.02 = 22, giving -15.
		if (Globals.from(mContext).hasTelephony()) {
			paramsContainer.topMargin = (int) (paramsContainer.bottomMargin * -0.7f);
		}

		// Dialog logo
		ViewGroup.LayoutParams paramsLogo = mDialogLogo.getLayoutParams();
		// 640 * 0.859375 gives a logo 550 wide, with the height following from the fixed ratio.
		paramsLogo.width = (int) (screenSize.x * LOGO_WIDTH_SCREEN_PRECENT);
		paramsLogo.height = (int) (paramsLogo.width * LOGO_HEIGHT_TO_WIDTH_RATIO);

		// Title string
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y
				* TITLE_HEIGHT_PERCENT);

		// Facebook button
		ViewGroup.LayoutParams paramsFb = mFbContainer.getLayoutParams();
		paramsFb.width = paramsContainer.width;
		paramsFb.height = (int) (paramsFb.width / BUTTON_RESOURCE_WIDTH_HEIGHT_RATIO);
		mFbText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y
				* TEXT_HEIGHT_PERCENT);

		LinearLayout.LayoutParams paramsFbIcon = (LinearLayout.LayoutParams) mFbIcon
				.getLayoutParams();
		paramsFbIcon.width = (int) (screenSize.x * BUTTON_ICON_WIDTH_PERCENT);
		paramsFbIcon.height = paramsFbIcon.width;
		paramsFbIcon.leftMargin = (int) (screenSize.x * BUTTON_ICON_MARGIN_LEFT_WIDTH_RATIO);
		// Right padding of nine margin steps (54 px at width 640) and bottom padding of 11 percent
		// of the icon height (7 px for a 67 px icon).
		mFbContainer.setPadding(0, 0, generalMarginStep * 9,
				(int) (paramsFbIcon.height * 0.11f));

		// Email button
		ViewGroup.LayoutParams paramsEmail = mEmailContainer.getLayoutParams();
		paramsEmail.width = paramsContainer.width;
		paramsEmail.height = (int) (paramsEmail.width / BUTTON_RESOURCE_WIDTH_HEIGHT_RATIO);
		mEmailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y
				* TEXT_HEIGHT_PERCENT);
		mEmailText.setPadding(0, generalMarginStep, 0, 0);

		LinearLayout.LayoutParams paramsEmailIcon = (LinearLayout.LayoutParams) mEmailIcon
				.getLayoutParams();
		paramsEmailIcon.width = (int) (screenSize.x * BUTTON_ICON_WIDTH_PERCENT);
		paramsEmailIcon.height = paramsEmailIcon.width;
		paramsEmailIcon.leftMargin = (int) (screenSize.x * BUTTON_ICON_MARGIN_LEFT_WIDTH_RATIO);
		mEmailContainer.setPadding(0, 0, generalMarginStep * 9,
				(int) (paramsEmailIcon.height * 0.11f));

		// SMS button
		ViewGroup.LayoutParams paramsSms = mSmsContainer.getLayoutParams();
		paramsSms.width = paramsContainer.width;
		paramsSms.height = (int) (paramsSms.width / BUTTON_RESOURCE_WIDTH_HEIGHT_RATIO);
		mSmsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize.y
				* TEXT_HEIGHT_PERCENT);
		mSmsText.setPadding(0, generalMarginStep, 0, 0);

		LinearLayout.LayoutParams paramsSmsIcon = (LinearLayout.LayoutParams) mSmsIcon
				.getLayoutParams();
		paramsSmsIcon.width = (int) (screenSize.x * BUTTON_ICON_WIDTH_PERCENT);
		paramsSmsIcon.height = paramsSmsIcon.width;
		paramsSmsIcon.leftMargin = (int) (screenSize.x * BUTTON_ICON_MARGIN_LEFT_WIDTH_RATIO);
		// The SMS row uses six steps of right padding instead of nine, 36 px at width 640.
		mSmsContainer.setPadding(0, 0, generalMarginStep * 6,
				(int) (paramsSmsIcon.height * 0.11f));

		// The SMS row and the weight sum change together: visible with 4, gone with 3.
		if (Globals.from(mContext).hasTelephony()) {
			mSmsSegment.setVisibility(View.VISIBLE);
			mButtonContainer.setWeightSum(4.0f);
		} else {
			mSmsSegment.setVisibility(View.GONE);
			mButtonContainer.setWeightSum(3.0f);
		}
	}

	private void handleEmailInvite() {

		// ACTION_SENDTO wrapped in a chooser titled by the send_email string lets the user pick a
		// mail app.
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.putExtra(
				Intent.EXTRA_SUBJECT,
				mContext.getString(R.string.invite_text_title));
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				mContext.getString(R.string.invite_text_email));
		sendIntent.setType("text/plain");
		// setData clears the type set on the line above, so the intent ends up with only the
		// mailto: scheme for ACTION_SENDTO to match.
		sendIntent.setData(Uri.parse("mailto:"));

		mContext.startActivity(Intent.createChooser(sendIntent,
				mContext.getString(R.string.send_email)));

		// invite via mail analytics
		AnalyticsManager.sendShareWithMailEvent(
				Globals.from(getContext()).getCurrentLevel(),
				Globals.from(getContext()).getCurrentWorld());
	}

	/**
	 * Does nothing, and records no analytics, until DialogBaseView has passed a listener in
	 * showDialog.
	 */
	private void handleFacebookAppRequest(View v) {

		if (mFacebookAppRequestOnClickListener != null) {
			mFacebookAppRequestOnClickListener.onClick(v);

			// invite via facebook analytics
			AnalyticsManager.sendShareWithFacebookEvent(
					Globals.from(getContext()).getCurrentLevel(),
					Globals.from(getContext()).getCurrentWorld());
		}
	}

	/**
	 * From KitKat a plain-text ACTION_SEND is built and, when a default SMS app exists, restricted
	 * to that package; otherwise any app accepting text/plain may take it. Older versions open an
	 * sms: URI with the body in the sms_body extra. Both paths send the email invite text.
	 */
	private void handleSmsInvite() {
		Intent intent;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mContext);
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					mContext.getString(R.string.invite_text_email));

			if (defaultSmsApp != null) {

				intent.setPackage(defaultSmsApp);
			}

			// startActivity throws ActivityNotFoundException when nothing matches, and the
			// analytics call below is then never reached.
			this.mContext.startActivity(intent);

		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("sms:"));
			intent.putExtra("sms_body",
					mContext.getString(R.string.invite_text_email));

			this.mContext.startActivity(intent);
		}

		// invite via sms analytics
		AnalyticsManager.sendShareWithSmsEvent(
				Globals.from(getContext()).getCurrentLevel(),
				Globals.from(getContext()).getCurrentWorld());
	}

	// Setters
	public void setFacebookAppRequestOnClickListener(View.OnClickListener l) {
		// DialogBaseView.showDialog calls this right after the factory builds the view.
		mFacebookAppRequestOnClickListener = l;
	}

	/**
	 * Invite content has nothing to refresh, release or keep a parent reference for, so the three
	 * DialogEvents callbacks are left empty and the host's notifications have no effect here.
	 */
	@Override
	public void onUpdateContent() {
	}

	@Override
	public void onCloseDialog() {
	}

	@Override
	public void setParent(DialogBaseView parent) {
	}
}
