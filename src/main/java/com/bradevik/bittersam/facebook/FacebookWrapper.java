/*
 * Wraps the Facebook SDK session for the main activity. The owning activity forwards its lifecycle
 * calls here so that UiLifecycleHelper can track the session and app activation. Interactive
 * features go through ensureLogin, which reuses an open active session or opens one for reading,
 * then reports success or failure; login and the app-request dialog are built on it. Analytics
 * calls log purchase and achievement events through the helper's AppEventsLogger.
 * postOpenGraphWorldUnlock publishes an unlock story on a background thread, but only when the
 * session already holds publish permission.
 */
package com.bradevik.bittersam.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.WebDialog;
import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.data.World;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.ui.activity.MainActivity;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookWrapper {

	/**
	 * Result callback for user-facing requests: login and the app-request dialog.
	 */
	public interface FacebookRequestResponce {
		void onRequestSuccess();

		void onRequestFailure();
	}

	public interface LoginResponce {
		void onLoginSuccess();

		void onLoginFailure();
	}

	private Activity mMainActivity = null;

	/**
	 * statusCallback is set by its field initializer before this body runs, so the helper receives
	 * a non-null callback.
	 */
	public FacebookWrapper(MainActivity mainActivity, Bundle savedInstanceState) {
		mMainActivity = mainActivity;
		uiHelper = new UiLifecycleHelper(mainActivity, statusCallback);
		uiHelper.onCreate(savedInstanceState);
	}

	public void onResume() {
		isResumed = true;
		if (uiHelper != null) {
			uiHelper.onResume();
		}
		// Marks the app as active for the Facebook event logger each time the activity resumes.
		AppEventsLogger.activateApp(mMainActivity);
	}

	public void onPause() {
		isResumed = false;
		if (uiHelper != null) {
			uiHelper.onPause();
		}
	}

	/********************* onActivityResult ********************/
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (uiHelper != null) {
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onDestroy() {
		if (uiHelper != null) {
			uiHelper.onDestroy();
		}
		// Releases the activity; ensureLogin and the dialogs use it, so they must not be called
		// after this.
		mMainActivity = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		if (uiHelper != null) {
			uiHelper.onSaveInstanceState(outState);
		}
	}

	/********************** uiHelper ********************/
	private UiLifecycleHelper uiHelper = null;
	private boolean isResumed = false;
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/************************ Public ***************************/
	public static String getAccessToken() {
		// Returns an empty string when there is no active session, otherwise the token the session
		// holds.
		final Session session = Session.getActiveSession();
		if (session == null) {
			return "";
		}

		return session.getAccessToken();
	}

	public static boolean isLoggedIn() {
		// True only when an active session exists and is open; a session that is not open counts
		// as logged out.
		final Session session = Session.getActiveSession();
		if (session == null) {
			return false;
		}
		if (session.isOpened()) {
			return true;
		} else {
			return false;
		}
	}

	private void onSessionStateChange(Session session, final SessionState state, final Exception exception) {

	}

	/**
	 * Maps the login outcome onto the request callback; a null callback is allowed, and then only
	 * the login takes place.
	 */
	public void login(final FacebookRequestResponce facebookRequestResponce) {
		ensureLogin(new LoginResponce() {

			@Override
			public void onLoginSuccess() {
				L.d(FacebookWrapper.class, "login - onLoginSuccess");
				if (facebookRequestResponce != null)
					facebookRequestResponce.onRequestSuccess();
			}

			@Override
			public void onLoginFailure() {
				L.d(FacebookWrapper.class, "login - onLoginFailure");
				if (facebookRequestResponce != null)
					facebookRequestResponce.onRequestFailure();
			}
		});
	}

	public void onAppRequestClick(final FacebookRequestResponce facebookRequestResponce) {
		// A login failure is only logged and the callback is not called. On success the dialog
		// reports back through the callback without a null check, so callers must pass one.
		ensureLogin(new LoginResponce() {

			@Override
			public void onLoginSuccess() {
				L.d(FacebookWrapper.class, "ensureLogin - onLoginSuccess");
				final Bundle params = new Bundle();
				params.putString("message", "Check out Bitter Sam!");
				showDialogWithoutNotificationBar(facebookRequestResponce, "apprequests", params);
			}

			@Override
			public void onLoginFailure() {
				L.d(FacebookWrapper.class, "ensureLogin - onLoginFailure");
			}
		});
	}

	private void ensureLogin(final LoginResponce loginResponce) {
		// A missing or closed session is replaced by a new one built for the activity and made
		// active, so the steps below always work on a session that is not closed.
		Session currentSession = Session.getActiveSession();
		if (currentSession == null || currentSession.isClosed()) {
			final Session session = new Session.Builder(mMainActivity).build();
			Session.setActiveSession(session);
			currentSession = session;
		}

		// An already open session reports success at once, on the calling thread, without showing
		// any login UI.
		if (currentSession.isOpened()) {
			loginResponce.onLoginSuccess();
		} else {
			final Session.OpenRequest openRequest = new Session.OpenRequest(mMainActivity);
			// Tries single sign-on first and falls back to a web login, asking only for the read
			// permissions from Configs.
			openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			openRequest.setPermissions(Configs.FACEBOOK_READ_PERMISSIONS);
			openRequest.setCallback(new Session.StatusCallback() {
				@Override
				public void call(final Session session, final SessionState state, final Exception exception) {
					// OPENING is an intermediate state and is only logged. The first later callback
					// reports success if the session is open, and failure otherwise, and removes
					// this callback, so later state changes no longer reach the finished caller.
					if (!state.equals(SessionState.OPENING))
						session.removeCallback(this);
					if (state.equals(SessionState.OPENING))
						L.d(FacebookWrapper.class, "SessionState.OPENING");
					else if (session.isOpened()) {
						loginResponce.onLoginSuccess();
					} else {
						loginResponce.onLoginFailure();
					}
				}
			});

			currentSession.openForRead(openRequest);
		}
	}

	private void showDialogWithoutNotificationBar(final FacebookRequestResponce facebookRequestResponce,
			final String action, final Bundle params) {
		final WebDialog dialog = (new WebDialog.Builder(mMainActivity, Session.getActiveSession(), action, params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(final Bundle values, final FacebookException error) {
						// A cancelled dialog counts as success; only other errors report failure.
						if (error != null && !(error instanceof FacebookOperationCanceledException)) {
							facebookRequestResponce.onRequestFailure();
						} else
							facebookRequestResponce.onRequestSuccess();
					}
				}).build();
		final Window dialogWindow = dialog.getWindow();
		// The fullscreen flag on the dialog window hides the status bar while the dialog is shown.
		dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
	}

	public void logInAppWorldUnlock(final int lastWorldID, int lastLevelID) {
		if (uiHelper != null) {
			final AppEventsLogger logger = uiHelper.getAppEventsLogger();
			// Logs a purchase of the configured world-unlock price in US dollars.
			logger.logPurchase(BigDecimal.valueOf(Configs.getIAPWorldUnlockPrice()), Currency.getInstance("USD"));
		}
	}

	public void logWorldUnlock(int lastWorldID) {
		if (uiHelper != null) {
			final AppEventsLogger logger = uiHelper.getAppEventsLogger();
			final Bundle parameters = new Bundle();
			// The world id is sent as a decimal string; for example, 3 becomes "3".
			parameters.putString("fb_level", String.valueOf(lastWorldID));
			logger.logEvent("fb_mobile_achievement_unlocked", parameters);
		}
	}

	/**
	 * Typed views of Open Graph data; GraphObject.Factory supplies implementations whose accessors
	 * read and write the underlying JSON properties.
	 */
	private interface WorldGraphObject extends OpenGraphObject {
		String getId();

		void setId(String id);

		String getUrl();

		void setUrl(String url);
	}

	private interface UnlockAction extends OpenGraphAction {
		WorldGraphObject getWorld();

		void setWorld(WorldGraphObject world);
	}

	public void postOpenGraphWorldUnlock(final World worldDB) {
		final Session session = Session.getActiveSession();
		// Posting needs publish_actions in a session that is not closed; otherwise nothing is sent
		// and only a log line is written.
		if (session != null && !session.isClosed() && session.getPermissions().contains("publish_actions")) {
			final AsyncTask<Void, Void, Response> task = new AsyncTask<Void, Void, Response>() {
				@Override
				protected Response doInBackground(final Void... voids) {
					// Runs off the main thread because executeAndWait blocks until the Graph
					// response arrives.
					final UnlockAction unlockAction = GraphObject.Factory.create(UnlockAction.class);
					final WorldGraphObject worldGO = GraphObject.Factory.create(WorldGraphObject.class);
					// The story URL carries the world id plus one, so world id 0 is sent as 1.
					worldGO.setUrl("http://game-api.example/api/v1/facebook/story?world="
							+ (worldDB.getWorldId() + 1));
					unlockAction.setWorld(worldGO);
					// Posts the action to the user's unlock path, using the session that is active
					// when the task runs rather than the one checked above.
					Request request = new Request(Session.getActiveSession(), "me/bittersam:unlock", null,
							HttpMethod.POST);
					request.setGraphObject(unlockAction);

					return request.executeAndWait();
				}

				@Override
				protected void onPostExecute(final Response response) {
				}
			};
			task.execute();
		} else {
			L.d(FacebookWrapper.class, "session not available, aborting graph post");
		}
	}

}
