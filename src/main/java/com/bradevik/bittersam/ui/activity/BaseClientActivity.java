package com.bradevik.bittersam.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.google.android.gms.games.GamesClient;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.network.requestmanager.Request;
import com.bradevik.bittersam.network.requestmanager.RequestManager;
import com.bradevik.bittersam.network.requestmanager.implementation.BitterSamRequestManager;

import java.util.ArrayList;

/**
 * Base of the game's activity: holds the game-server request manager with the requests the
 * activity tracks, and the Play Games sign-in, whose outcome reaches the subclass through
 * onSignInSucceeded / onSignInFailed.
 */
public abstract class BaseClientActivity extends Activity {

	protected RequestManager mRequestManager = null;
	protected ArrayList<Request> mRequestList = new ArrayList<Request>();

	private GamesClient mGamesClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRequestManager = BitterSamRequestManager.from(this);
		mGamesClient = new GamesClient(this);
	}

	public GamesClient getGamesClient() {
		return mGamesClient;
	}

	public boolean isSignedIn() {
		return mGamesClient != null && mGamesClient.isConnected();
	}

	/**
	 * Starts the sign-in the player asked for; the result is reported through the callbacks.
	 */
	public void beginUserInitiatedSignIn() {
		L.d(BaseClientActivity.class, "beginUserInitiatedSignIn");
		mGamesClient.connect();
		if (mGamesClient.isConnected()) {
			onSignInSucceeded();
		} else {
			onSignInFailed();
		}
	}

	public void signOut() {
		L.d(BaseClientActivity.class, "signOut");
		mGamesClient.disconnect();
	}

	public void showAlert(String message) {
		new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();
}
