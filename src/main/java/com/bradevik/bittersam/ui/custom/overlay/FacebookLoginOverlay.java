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

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.analytics.AnalyticsManager;
import com.bradevik.bittersam.media.sound.FxPlayer;
import com.bradevik.bittersam.ui.custom.view.TypefacedButton;

/**
 * Login prompt overlay; every size is a fraction of the screen size, so it scales to any
 * resolution.
 */
public class FacebookLoginOverlay extends AbstractActiveOverlay {

	private ViewGroup mContainer = null;
	private ImageButton mLoginButton = null;
	private TypefacedButton mNoThanksButton = null;
	private FacebookLoginScreenEvent mListener = null;
	
	private static final float CONTAINER_MARGIN_BOTTOM_HEIGHT_PERCENT = 0.04f;
	private static final float BUTTON_LOGIN_WIDTH_PERCENT = 0.765625f;
	private static final float BUTTON_LOGIN_HEIGHT_TO_WIDTH_RATIO = 0.31632653f;
	private static final float BUTTON_NO_THANKS_WIDTH_PERCENT = 0.40f;
	private static final float BUTTON_NO_THANKS_HEIGHT_TO_WIDTH_RATIO = 0.34391534f;
	private static final float SMALL_TEXT_HEIGHT_PERCENT = 0.04f;
	
	public interface FacebookLoginScreenEvent {
		public abstract void onLogin();
	}
	
	public FacebookLoginOverlay(Context context) {
		super(context);
		init(context);
	}
	
	public FacebookLoginOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FacebookLoginOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		// attachToRoot is true, so rootView is this overlay and the lookups below search its
		// inflated children.
		View rootView = LayoutInflater.from(context).inflate(R.layout.overlay_facebook_login, this, true);
		mContainer = (ViewGroup) rootView.findViewById(R.id.overlay_facebook_login_container);
		mLoginButton = (ImageButton) rootView.findViewById(R.id.overlay_facebook_login_button);
		mNoThanksButton = (TypefacedButton) rootView.findViewById(R.id.overlay_facebook_login_no_thanks);

		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no listener set, tapping login does nothing and the overlay stays open.
				if(mListener != null) {
					mListener.onLogin();
				}
			}
		});
		
		mNoThanksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Declining reports a false result, plays the click sound, then closes the
				// overlay.
				AnalyticsManager.sendLoginPromptResultEvent(false);
				Globals.from(getContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK2);
				close();
			}
		});
		
		// Runs in the constructor, so the entry event fires when the overlay is built.
		adjustViewSize();
		AnalyticsManager.sendEnteredLoginPromptEvent();
	}
	
	/**
	 * Example on 720x1280: login 551x174, no-thanks 288x99, bottom margin 51 px, text 51 px.
	 */
	private void adjustViewSize() {
		Point screenSize = PersistentData.from(getContext()).getScreenSize();
		int screenH = screenSize.y;
		
		// This cast needs the container's parent in the layout to be a FrameLayout.
		FrameLayout.LayoutParams paramsContainer = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
		paramsContainer.bottomMargin = (int) (CONTAINER_MARGIN_BOTTOM_HEIGHT_PERCENT * screenH);

		ViewGroup.LayoutParams paramsLogin = mLoginButton.getLayoutParams();
		paramsLogin.width = (int) (BUTTON_LOGIN_WIDTH_PERCENT * screenSize.x);
		paramsLogin.height = (int) (paramsLogin.width * BUTTON_LOGIN_HEIGHT_TO_WIDTH_RATIO);
		
		ViewGroup.LayoutParams paramsNoThanks = mNoThanksButton.getLayoutParams();
		paramsNoThanks.width = (int) (BUTTON_NO_THANKS_WIDTH_PERCENT * screenSize.x);
		paramsNoThanks.height = (int) (paramsNoThanks.width * BUTTON_NO_THANKS_HEIGHT_TO_WIDTH_RATIO);
		
		// Text size is in raw pixels from screen height, so it tracks the button sizes rather than
		// the user's font scale.
		mNoThanksButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (SMALL_TEXT_HEIGHT_PERCENT * screenH));
	}
	
	@Override
	public void startTimer() {
	}
	
	public void setFacebookLoginScreenEventListener(FacebookLoginScreenEvent listener) {
		mListener = listener;
	}

}
